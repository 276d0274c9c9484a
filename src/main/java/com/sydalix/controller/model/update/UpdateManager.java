/*
 * Downloads a file from a URL into the app cache directory on a worker thread and reports progress
 * and the outcome through updateCallBack. The worker posts DOWN_UPDATE, DOWN_OVER or DOWN_FAIL to
 * a Handler. The Handler computes percentages and, on completion, acts according to
 * mCurUpdateMode. Callers set the URL, mode and callback before calling downloadFile. stopDownLoad
 * sets a volatile flag that ends the read loop and suppresses the completion step.
 */
package com.sydalix.controller.model.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.R;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载UpdateApk 升级APK 和升级固件
 * 
 */
public class UpdateManager {
	private static final int DOWN_UPDATE = 1;        // 下载中
	private static final int DOWN_OVER = 2;          // 下载完成
	private static final int DOWN_FAIL = 3;          //下載失敗
	public static final int UPDATE_APK = 1;          // 升级手机app
	public static final int UPDATE_FIRMWARE = 2;     //升级固件
	public static final int DOWNLOAD_FIRMWARE = 3;   //下载固件
	private int mCurUpdateMode = UPDATE_APK;

	private Context mContext;
	private String mDownLoadUrl = "";             //下载地址
	private String mDownLoadFileName = "";
	private String mSavePath;
	private String mSaveFileName;
	private volatile boolean interceptFlag = false;        //是否停止下载 ,true为停止
	private updateCallBack mCallBack = null;
	private long mDatatotalSize = 0;             // 总大小
	private long mCurSize = 0;                   // 当前下载总量
	private int progress;                   
	private int mCurprogress = 0;                 //当前进度
	private Thread downLoadThread;                //下载的线程

	/**
	 * Created with the no-argument Handler constructor, so messages run on the Looper of the
	 * thread that builds this object, not on the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				if (mCallBack != null) {
					// Example: 512 of 2048 bytes gives 25. A value is passed on only when it
					// rises, so repeated or equal percentages are dropped.
					progress = (int) (((float) mCurSize / mDatatotalSize) * 100);
					if (progress > mCurprogress) {
						mCurprogress = progress;
						mCallBack.updatePrograss(mCurprogress);
					}
				}
				break;
			case DOWN_OVER:
				System.out.println("Download updateApk finished!");
				// Checked again here because stopDownLoad may run after the worker posts DOWN_OVER
				// but before the message is handled.
				if (!interceptFlag) {
					UpdateFile();
				}
				break;
			case DOWN_FAIL:
				mCallBack.updateFailure(Util
						.getStringById(R.string.download_faile_content));
				break;
			default:
				break;
			}
		};
	};

	// 外部回调函数
	public interface updateCallBack {
		public abstract void updatePrograss(int prograss);     // 显示升级进度
		
		public abstract void updateFailure(String updateFailureMessge); // 升级失败
		
		public abstract void updatecomplete();                 // 完成升级
	}

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void setCallBack(updateCallBack callback) {
		mCallBack = callback;
	}

	public int getCurUpdateMode() {
		return mCurUpdateMode;
	}

	public void setCurUpdateMode(int mode) {
		mCurUpdateMode = mode;
	}

	public void setDownLoadUrl(String downloadUrl) {
		mDownLoadUrl = downloadUrl;
	}

	public void downloadFile(String FileName) {
		mDownLoadFileName = FileName;
		downLoadThread = new Thread(mdownApkRunnable);
		// Resetting the counters lets the rise-only progress check report from zero for a new
		// download.
		mCurSize = 0;
		mCurprogress = 0;
		downLoadThread.start();
	}

	public void stopDownLoad() {
		interceptFlag = true;
		if (downLoadThread != null && downLoadThread.isAlive()) {
			downLoadThread.interrupt();
		}
	}

	/**
	 * 下载文件
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(mDownLoadUrl);
				// 根据URL创建一个新的HttpURLConnection对象
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000);
				conn.connect();
				// 获取文件大小
				int length = conn.getContentLength();
				if (mCurUpdateMode == UPDATE_FIRMWARE) {
					// Firmware mode doubles the total, so a complete download reports at most 50
					// percent.
					mDatatotalSize = length * 2;
				} else {
					mDatatotalSize = length;
				}
				// 创建输入流
				InputStream is = conn.getInputStream();

				mSavePath = FileManager.getInstance().getCacheDir();
				File file = new File(mSavePath);
				// 判断文件目录是否存在
				if (!file.exists()) {
					file.mkdir();
				}
				mSaveFileName = mSavePath + mDownLoadFileName;
				File ApkFile = new File(mSaveFileName);
				fos = new FileOutputStream(ApkFile);

				byte buf[] = new byte[1024];
				// Each read posts a progress message. A read of zero or less ends the file and
				// posts DOWN_OVER, while stopping through interceptFlag exits the loop without
				// posting it.
				do {
					int numread = is.read(buf);
					if (numread > 0) {
						mCurSize += numread;
					}
					System.out.println("count:" + mCurSize + " length: "
							+ length);
					// 发送下载状态
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						// 发送下载完成状态
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// interceptFlag为true时停止下载
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				mHandler.sendEmptyMessage(DOWN_FAIL);
				e.printStackTrace();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(DOWN_FAIL);
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

		}
	};

	/**
	 * 执行文件更新
	 * 
	 */
	private void UpdateFile() {
		// UPDATE_FIRMWARE has no case here, so finishing a download in that mode triggers no
		// further step.
		switch (mCurUpdateMode) {
		case UPDATE_APK:
			installApk();
			break;
		case DOWNLOAD_FIRMWARE:
		  	mCallBack.updatecomplete();
			break;
		}
	}

	/**
	 * 安装更新APK文件
	 * 
	 */
	private void installApk() {
		File apkfile = new File(mSaveFileName);
		// If the file is missing, this returns without any callback.
		if (!apkfile.exists()) {
			return;
		} else {
			if (mCallBack != null) {
				mCallBack.updatecomplete();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The intent opens the saved file with the package-archive type so that the system
			// installer handles it.
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);
		}
	}
}
