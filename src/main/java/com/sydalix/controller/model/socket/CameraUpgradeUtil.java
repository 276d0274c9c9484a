/*
 * Drives a camera firmware upgrade over a TCP text protocol and reports each stage to an
 * UpgradeViewCallBack. Construction connects at once. On connect, the transceiver receives the
 * callback, and two seconds later a greeting is sent from a worker thread. receiveData routes each
 * reply line, and sendFlag selects between two phases: querying and commanding the camera's update
 * state, and transferring the firmware file. The static Util.Updating flag is shared with that
 * logic and is set once a file transfer reports success, so a later IDLE reply does not send the
 * update command again.
 */
package com.sydalix.controller.model.socket;

import android.content.Context;
import android.os.Handler;

import com.sydalix.controller.R;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;

public class CameraUpgradeUtil {

	private static final String PREFIX_VERSION = "Y1A";
	private static final String CAMERA_IS_WORKING = "Camera is working";
	private static final String LOW_POWER = "low power";
	private static final String TRANSFER_FAILURE = "Receive CRC err";
	private static final String TRANSFER_SUCCESS = "Receive CRC OK";
	private static final String FILE_BEGIN = "File begin";
	private static final String FILE_END = "File end";
	private static final String SLAVE_DEVICE_MISS = "Slave device Miss";
	private static final String CONNECT_YAK_DEVICE = "connect yak device";
	private static final String GET_STATE = "Get state";
	// 状态
	private static final String IDLE = "IDLE";
	private static final String UPDATING = "updating";
	private static final String UPDATE_SUCCESS = "update success";
	private static final String UPDATE_ERR = "update err";
	private static final String UPDATE_CMD = "update";
	private static final String KANDAO_DEVICE = "kandao device";

	private UpgradeViewCallBack mView; // 升级界面或升级固件界面的监听接口
	private int mPort = 1901; // 连接端口
	private TcpClient mClient = null;
	private Context mContext = null;
	private Handler mHandler = null;
	/**
	 * True after the camera identifies itself, which routes replies to the state branch. It is
	 * cleared once the update command is sent, so the file-transfer replies that follow reach the
	 * other branch.
	 */
	private boolean sendFlag;
	private String mHostIP;
	private SocketTransceiver mTransceiver;
	private boolean mForcedUpdate = false;

	public CameraUpgradeUtil(Context context, String ip, int port,
			UpgradeViewCallBack callBack) {
		mView = callBack;
		mHostIP = ip;
		mPort = port;
		mContext = context;
		mHandler = new Handler();
		sendFlag = false;
		connectService();
	}

	public CameraUpgradeUtil(Context context, UpgradeViewCallBack callBack,
			boolean forcedUpdate) {
		this(context, CameraManager.getLen1Ip(), 1901, callBack);
		// This is set after this(...) has already started connecting. It is read only when an "OK"
		// reply leads to sendFile.
		mForcedUpdate = forcedUpdate;
	}

	/**
	 * Creates the client once and reuses it. A second call connects the same client again to the
	 * stored host and port.
	 */
	public void connectService() {
		if (mClient == null) {
			mClient = new TcpClient() {

				@Override
				public void onReceive(SocketTransceiver transceiver,
						String string) {
					receiveData(transceiver, string);
				}

				@Override
				public void onDisconnect(SocketTransceiver transceiver) {
					LogU.d("=====onDisconnect=======");
				}

				@Override
				public void onConnect(SocketTransceiver transceiver) {
					LogU.d("=====onConnect=======");
					// Stored here because sendMsg, posted below, sends through it.
					mTransceiver = transceiver;
					mTransceiver.setUpdateCallback(mView);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							sendMsg();
						}
					}, 2000L);
				}

				@Override
				public void onConnectFailed() {
					LogU.d("=====onConnectFailed=======");
				}
			};
		}
		mClient.connect(mHostIP, mPort);
	}

	/**
	 * 收到 kandao device 后，马上发送 Get state 查询相机状态
	 * 
	 */
	private void receiveData(SocketTransceiver transceiver, String revData) {
		LogU.d("update===revData==" + revData);

		// The identifying reply also falls into the sendFlag branch below but matches none of its
		// cases, so only Get state is sent.
		if (revData.equals(KANDAO_DEVICE)) {
			sendFlag = true;
			transceiver.send(GET_STATE);
		}
		
		if (sendFlag) {
			if (revData.equals(UPDATING)) {
				mView.updating();
			} else if (revData.equals(UPDATE_SUCCESS)) {
				transceiver.stop();
				mView.updateCompleteState(true);
			} else if (revData.equals(UPDATE_ERR)) {
				transceiver.stop();
				// A retry sends the pack again: "update" goes out on IDLE only while this is clear.
				Util.Updating = false;
				mView.updateCompleteState(false);
			} else if (revData.equals(IDLE) && (!Util.Updating)) {
				sendFlag = false;
				transceiver.send(UPDATE_CMD);
			}

		} else {
			
			// 准备发送文件
			if (revData.startsWith(PREFIX_VERSION)) {
				transceiver.send(FILE_BEGIN);
			}
			// 发送文件
			if (revData.equals("OK")) {
				transceiver.sendFile(mForcedUpdate);
			}
			// Transfer success reports completion to the view but leaves the connection open,
			// unlike the failure replies below, which stop the transceiver.
			if (revData.equals(TRANSFER_SUCCESS)) {
				mView.updatecomplete();
				Util.Updating = true;
			}
			// 文件传输失败
			if (revData.equals(TRANSFER_FAILURE)) {
				mView.updateFailure(Util
						.getStringById(R.string.update_exception_warning));
				transceiver.stop();
			}
			// 电量低
			if (revData.equals(LOW_POWER)) {
				mView.updateFailure(Util
						.getStringById(R.string.battery_low_warning));
				transceiver.stop();
			}
			// 相机在工作
			if (revData.equals(CAMERA_IS_WORKING)) {
				mView.updateFailure(Util
						.getStringById(R.string.camera_shooting_warning));
				transceiver.stop();
			}

			// 从设备丢失
			if (revData.equals(SLAVE_DEVICE_MISS)) {
				mView.updateFailure(Util
						.getStringById(R.string.slave_device_miss));
				transceiver.stop();
			}

		}
	}

	/**
	 * Sends on a new thread rather than on the Handler thread that posts this. It relies on
	 * onConnect having stored mTransceiver.
	 */
	public void sendMsg() {
		new Thread(new Runnable() {
			public void run() {
				mTransceiver.send(CONNECT_YAK_DEVICE);
			}
		}).start();
	}

	/**
	 * The constructor always calls connectService, which creates mClient when it is absent, so
	 * this works on any constructed instance.
	 */
	public void disconnect() {
		mClient.disconnect();
	}
}
