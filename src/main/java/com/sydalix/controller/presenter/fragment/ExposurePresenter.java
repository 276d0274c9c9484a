/*
 * Links an exposure settings screen to the camera. It builds picker lists for EV, ISO and shutter,
 * turns the shared Mpp settings snapshot into the picker indexes shown, and turns picked indexes
 * back into commands sent through CameraControlManage. Camera replies arrive in
 * mCameraDataCallBack: a successful set command schedules a one-shot parameter request through
 * mHandler, and a GET_MPP reply re-runs updateData, which reads the exposure mode and shutter
 * fields for the current camera mode and notifies the ExposureCallback. In Auto, I-Mode and S-Mode
 * over Wi-Fi, the handler also repeats the parameter request every three seconds until Manual mode
 * stops it.
 */
package com.sydalix.controller.presenter.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.fragment.ExposureCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExposurePresenter implements Constans {
	/**
	 * Handler message codes: the first re-queues itself while polling is on, the second fires once
	 * after a successful set command.
	 */
	private static final int GET_CAMERA_PARAMETER = 100;
	private static final int GET_SINGLE_CAMERA_PARAMETER = 101;

	/**
	 * Number of EV picker stops. getEvValue spreads them evenly over -2 to +2, so each step is one
	 * third of a stop.
	 */
	private final int mMarkCount = 13;
	/**
	 * Number of entries in shutter angle mode. sendSetShutterAngle maps entry i to (i+1)*30
	 * degrees, so the entries run from 30 to 360.
	 */
	private final int mShutterAngleCount = 12;

	private ExposureCallback mCallBack = null;
	private Context mContext = null;

	private List<Map<String, Object>> mEVData = null;// EV数据
	private List<Map<String, Object>> mIsoData = null;// ISO数据
	private List<Map<String, Object>> mShutterAngleData = null;// 快门数据

	/**
	 * Raw ISO strings from the resource array. getPositionFromISO matches camera reports against
	 * these, so initIsoData must run before updateData.
	 */
	private String[] mIsoValues = null;// ISO数据

	private CameraControlManage mManager = null;// 曝光数据管理类
	// 曝光变量
	private int mEvIndex = 0;
	private int mIsoIndex = 0;

	/**
	 * Indexes into the respective shutter lists. updateData fills each one only in its own camera
	 * mode, and getShutterAngle picks which one to return.
	 */
	private int mShutterAngle = 0;
	private int mPhotoExposureTime = 0;//照片模式的快门速度
	private int mLapseExposureTime = 0;//间隔拍摄的快门速度
	private int mMultiDngExposureTime = 0;

	private GlobalSettings mGlobalSetting = null;// 获取全局参数对象
	private Mpp mpp = null;
	/**
	 * Suppresses updateDataView on the first updateData call, which runs inside the constructor.
	 */
	private boolean mFirstLoad = true;;// 第一次获取参数

	private int mCurMode = EXPOSURE_AUTO;// 当前曝光模式

	/**
	 * True while the three-second polling loop is scheduled. Start and stop both check it, so the
	 * loop is never queued twice.
	 */
	private boolean Running = false;
	/**
	 * Shutter angle in degrees, derived by updateData from the video exposure fraction.
	 */
	private int mCurShutterAngle = 1;

	/**
	 * Defaults shown until an Auto-mode report supplies the camera's ISO range.
	 */
	private String mIsoMax = "3200";
	private String mIsoMin = "100";

	/**
	 * Both messages ask the view to request parameters. Only the polling message re-queues itself,
	 * and only while Running is still set.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_CAMERA_PARAMETER:
					if (mCallBack != null) {
						mCallBack.getCameraParameter();
					}
					if (Running) {
						// Removing before resending keeps at most one poll pending.
						mHandler.removeMessages(GET_CAMERA_PARAMETER);
						mHandler.sendEmptyMessageDelayed(GET_CAMERA_PARAMETER, 3000);
					}

					break;

				case GET_SINGLE_CAMERA_PARAMETER:
					if (mCallBack != null) {
						mCallBack.getCameraParameter();
					}
					break;
			}
		}

	};

	public ExposurePresenter(Context context, ExposureCallback callBack) {
		mCallBack = callBack;
		mContext = context;

		// mCameraDataCallBack is declared further down, but all field initializers run before this
		// constructor body. The manager therefore receives a live callback, and the shutter arrays
		// used by initData are already filled.
		mManager = new CameraControlManage(context, mCameraDataCallBack, EX_GROUP_CMD);

		mGlobalSetting = GlobalSettings.getInstance();
		mpp = mGlobalSetting.getMpp();
		initData();
	}

	/**
	 * 开始定时获取参数
	 */
	public void startGetCameraParameter() {
		// Polling starts only over Wi-Fi; in other communication modes, parameters are refreshed
		// only after set commands.
		if(mGlobalSetting.getCommunicationMode() == GlobalSettings.WIFI_MODE) {
			if (!Running) {
				Running = true;
				mHandler.removeMessages(GET_CAMERA_PARAMETER);
				mHandler.sendEmptyMessageDelayed(GET_CAMERA_PARAMETER, 3000);
			}
		}
	}


	/**
	 * 停止定时获取参数
	 */
	public void stopGetCameraParameter() {
		if (Running) {
			Running = false;
			mHandler.removeMessages(GET_CAMERA_PARAMETER);
		}
	}

	public void setISORange(String Min,String Max) {

		setSync();
		mManager.sendSetISORange(GlobalSettings.getInstance().getCameraIndex(),Min,Max);
	}


	/**
	 * 设置同步标志位
	 */
	private void setSync() {

		// Called before every send, so each command follows the global exposure sync state at the
		// moment it is sent.
		if (mGlobalSetting.getExposureState() == GlobalSettings.EXPOSURE_SYNC) {
			mManager.setSync(true);
		} else {
			mManager.setSync(false);
		}
	}
	public int getCurShutterAngle() {
		return mCurShutterAngle;
	}

	public void setCurShutterAngle(int mCurShutterAngle) {
		this.mCurShutterAngle = mCurShutterAngle;
	}

	/**
	 * 获取当前EV索引
	 * 
	 * @return
	 */
	public int getEvIndex() {
		return mEvIndex;
	}

	public int getCurMode() {
		return mCurMode;
	}

	/**
	 * Keeps the previous mode so refreshShutter can tell whether the shutter list must change.
	 */
	public void setCurMode(int mode) {
		int tmpMode = mCurMode;
		mCurMode = mode;
		refreshShutter(tmpMode);
	}

	/**
	 * 刷新快门数据
	 * @param Mode
	 */
	private void refreshShutter(int Mode) {
		// Only photo mode switches lists by exposure mode, so other camera modes keep their list.
		if (mGlobalSetting.getCameraMode() == CAMERA_MODE_PHOTO && Mode != mCurMode) {
			initShutter();
			return;
		}
	}

	/**
	 * Clears and refills an existing list rather than replacing it, so a reference already
	 * returned by getShutterAngleata stays current.
	 */
	private void initShutter() {
		if (mShutterAngleData == null) {
			mShutterAngleData = new ArrayList<Map<String, Object>>();
		} else {
			mShutterAngleData.clear();
		}

		String[] Shutter;

		// Photo with manual exposure uses the photo list and multi-DNG its own list. Every other
		// case, including photo in automatic modes and time-lapse, uses the lapse list.
		if (mGlobalSetting.getCameraMode() == CAMERA_MODE_PHOTO && mCurMode == EXPOSURE_MANUAL) {
			Shutter = mPhotoShutter;
		} else if(mGlobalSetting.getCameraMode() == CAMERA_MODE_MULTIDNG) {
			Shutter = mMultiDngShutter;
		}
		else {
			Shutter = mLapseShutter;
		}
		for (int i = 0; i < Shutter.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pickerview_value", Shutter[i]);
			map.put("pickerview_index", i);
			mShutterAngleData.add(map);
		}
	}

	public int getIsoIndex() {
		return mIsoIndex;
	}

	/**
	 * 获取当前快门角度index
	 * 
	 * @return 快门角度
	 */
	public int getShutterAngle() {
		// Stays 0 for any camera mode not listed below.
		int shutter = 0;
		switch (mGlobalSetting.getCameraMode()) {
		case CAMERA_MODE_TIME_LAPSE:
			shutter = mLapseExposureTime;
			break;
		case CAMERA_MODE_VIDEO:
			shutter = mShutterAngle;
			break;
		case CAMERA_MODE_PHOTO:
			// In photo mode only manual exposure uses the photo index; other exposure modes share
			// the lapse index, matching initShutter.
			if(mCurMode == EXPOSURE_MANUAL) {
				shutter = mPhotoExposureTime;
			}
			else {
				shutter = mLapseExposureTime;
			}
			break;
		case CAMERA_MODE_MULTIDNG:
			shutter = mMultiDngExposureTime;
			break;
		}
		LogU.d("shutter==mPhotoExposureTime="+mPhotoExposureTime+"=mLapseExposureTime="+mLapseExposureTime+"=mCurMode="+mCurMode);

		return shutter;
	}

	/**
	 * 设置外部快门控件显示值
	 * 
	 * @param Angle
	 */
	public void setExternalShutterAngle(int Angle) {

		// Converts degrees to the zero-based angle-mode index. 180 gives 6, then 5, which
		// sendSetShutterAngle maps back to 180; anything below 60 gives 0.
		mShutterAngle = Angle / 30;
		if (mShutterAngle > 0) {
			mShutterAngle--;
		}
	}

	public String getIsoMaxIndex() {
		return mIsoMax;
	}

	public String getIsoMinIndex() {
		return mIsoMin;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// ISO values must be loaded before updateData matches them. The shutter list depends on
		// camera mode and, in photo mode, on the exposure mode that getMode has just read.
		initEVData();
		initIsoData();
		getMode();
		if (mGlobalSetting.getCameraMode() == CAMERA_MODE_VIDEO) {
			initShutterAngleData();
		} else {
			initShutter();
		}
		updateData();
	}

	/**
	 * 获取EV数据
	 * 
	 * @return 数据
	 */
	public List<Map<String, Object>> getEVData() {
		if (mEVData == null) {
			initEVData();
		}
		return mEVData;
	}

	/**
	 * 初始化EV数据
	 */
	private void initEVData() {
		// Each entry pairs display text with its index, the same shape the ISO and shutter lists
		// use.
		mEVData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mMarkCount; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pickerview_value", getEvValueString(i));
			map.put("pickerview_index", i);
			mEVData.add(map);
		}
	}

	/**
	 * 前台
	 * 
	 * @param seekvalue
	 * @return
	 */
	private String getEvValueString(int seekvalue) {
		DecimalFormat decimalFormat = new DecimalFormat("0.0");// 保留1位小数,不足时以0补足
		// The "0.0" pattern keeps one decimal and then ".0" is dropped. Index 3 gives -1.0, shown
		// as "-1"; index 1 gives -1.666, shown as "-1.7"; index 6 gives "0".
		return decimalFormat.format(getEvValue(seekvalue)).replace(".0", "");
	}

	/**
	 * 后台
	 * 
	 * @param seekvalue
	 * @return
	 */
	private float getEvValue(int seekvalue) {
		// Linear map of indexes 0 to 12 onto -2 to +2: index 0 is -2, 6 is 0, 9 is 1 and 12 is 2.
		return ((float) seekvalue / (mMarkCount - 1)) * 4.0f - 2.0f;
	}

	/**
	 * 获取ISO数据
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getIsoData() {
		if (mIsoData == null) {
			initIsoData();
		}
		return mIsoData;
	}

	/**
	 * 初始化ISO数据
	 */
	private void initIsoData() {
		mIsoValues = Util.getStringArrayById(R.array.ios_array);
		mIsoData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mIsoValues.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pickerview_value", Util.getIsoValue(i));
			map.put("pickerview_index", i);
			mIsoData.add(map);
		}
	}

	/**
	 * 获取快门数据
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getShutterAngleata() {
		if (mShutterAngleData == null) {
			initShutterAngleData();
		}
		return mShutterAngleData;
	}

	private void initShutterAngleData() {
		mShutterAngleData = new ArrayList<Map<String, Object>>();
		// Angle mode lists 12 angle labels. Otherwise the list holds fraction strings from
		// Util.getVideoShutter, whose positions sendSetShutterAngle parses directly.
		if (GlobalSettings.getInstance().getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE) {
			for (int i = 0; i < mShutterAngleCount; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pickerview_value", Util.getShutterAngle(i));
				map.put("pickerview_index", i);
				mShutterAngleData.add(map);
			}
		} else {
			String[] Shutter = Util.getVideoShutter();
			for (int i = 0; i < Shutter.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pickerview_value", Shutter[i]);
				map.put("pickerview_index", i);
				mShutterAngleData.add(map);
			}
		}
	}

	/**
	 * 根据EV获取 Spinner位置
	 * 
	 * @param ev
	 * @return
	 */
	private int getPositionFromEv(float ev) {
		// Values outside the range fall back to index 0, which is -2 EV.
		if (ev > 2 || ev < -2) {
			return 0;
		}
		// Scaling by 13/4 and truncating finds the index, and the 0.01 nudge toward zero keeps +2
		// at 12 rather than 13. For example, -1 becomes 1.01, then 3.28, giving 3; +2 becomes
		// 3.99, then 12.96, giving 12.
		if (ev < 0) {
			ev = (float) (ev + 0.01);
		} else {
			ev = (float) (ev - 0.01);
		}
		ev += 2;
		return (int) (ev / 4.0f * mMarkCount);
	}

	/**
	 * 根据ISO获取 Spinner位置
	 * 
	 * @param iso
	 * @return
	 */
	private int getPositionFromISO(String iso) {
		int position = 0;
		if (iso == null) {
			return position;
		}

		// Exact string match against mIsoValues; a null or unmatched value gives 0.
		for (int i = 0; i < mIsoValues.length; i++) {
			if (iso.equals(mIsoValues[i])) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * 根据快门获取 Spinner位置
	 * 
	 * @param ExposureTime
	 * @return
	 */
	private int getPositionFromExposureTime(float ExposureTime) {
		// Rounds the angle to the nearest 30 degrees and makes it zero-based: 180 gives 195/30 - 1
		// = 5.
		return (Util.getAngleFromExposureTime(ExposureTime) + 15) / 30 - 1;
	}

	/**
	 * 发送设置 ISO 命令
	 * 
	 * @param position
	 */
	public void sendSetIso(int position,boolean sync) {
		setSync();
		mManager.sendSetIso(GlobalSettings.getInstance().getCameraIndex(), mCurMode, Util.getIsoValue(position),sync);
	}

	/**
	 * 发送设置 快门 命令
	 *
	 *
	 * @param Angle
	 */
	public void sendSetSpecificAngle(int Angle) {
		setSync();
		int Numerator = Angle;
		// The fraction angle/(fps*360) is the exposure time in seconds: 180 degrees at 30 fps
		// gives 180/10800 = 1/60 s. This command is always sent without sync.
		int Denominator = CameraControlManage.mFps * 360;
		mManager.sendSetShutterAngle(GlobalSettings.getInstance().getCameraIndex(), mCurMode,Numerator, Denominator, false);
	}
	/**
	 * 发送设置 快门 命令
	 * 
	 * @param position
	 */
	public void sendSetShutterAngle(int position,boolean sync) {
		setSync();
		if (mGlobalSetting.getCameraMode() == CAMERA_MODE_VIDEO) {
			int Numerator;
			int Denominator;
			if (mGlobalSetting.getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE) {
				// Position 5 gives 180 degrees, sent as a fraction of fps*360 as in
				// sendSetSpecificAngle.
				Numerator = (position + 1) * 30;
				Denominator = CameraControlManage.mFps * 360;
			} else {
				// Indexes the same video shutter strings shown by initShutterAngleData and parses
				// the chosen one into numerator and denominator.
				int[] Score = Util.getScore(Util.getVideoShutter()[position]);
				Numerator = Score[0];
				Denominator = Score[1];
			}
			mManager.sendSetShutterAngle(GlobalSettings.getInstance().getCameraIndex(), mCurMode,Numerator, Denominator, sync);
		} else if(mGlobalSetting.getCameraMode() == CAMERA_MODE_PHOTO && mCurMode == EXPOSURE_MANUAL) {
			int[] Score = Util.getScore(Util.getPhotoShutter()[position]);
			int Numerator = Score[0];
			int Denominator = Score[1];

			// A denominator that is not positive sends nothing.
			if(Denominator > 0) {
                int CameraIndex;
                // 曝光时间超过0.5秒时使用相机1
                if(((float)Numerator / (float)Denominator) > 0.5) {
                    // Exposures longer than half a second, such as 1/1 s, go to camera 1. That
                    // choice is stored globally, so later sends also target camera 1.
                    CameraIndex = 1;
                    GlobalSettings.getInstance().setCameraIndex(1);
                    ISP mIsp = null;
                    // Over Bluetooth, if ISP 0 reports a mode other than Manual, sendSetISPMode(0,
                    // 0) goes out first, addressed to the camera index just set to 1.
                    if(mGlobalSetting.getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
                        if(mGlobalSetting.getISPList().containsKey(0)){
                            mIsp = mGlobalSetting.getISPList().get(0);
                            if(!mIsp.mExposure.Mode.equals("Manual")){
                                sendSetISPMode(0, 0);
                            }
                        }
                    }
                }
                else {
                    CameraIndex = GlobalSettings.getInstance().getCameraIndex();
                }
                mManager.sendSetPhotoExposureTime(CameraIndex, mCurMode, Numerator, Denominator, sync);
            }
		}
		else {
			// Photo in automatic modes, time-lapse and multi-DNG all read the position from the
			// lapse shutter list; only the command sent differs.
			int[] Score = Util.getScore(Util.getLapseShutter()[position]);
			int Numerator = Score[0];
			int Denominator = Score[1];
			if(mGlobalSetting.getCameraMode() == CAMERA_MODE_MULTIDNG) {
				mManager.sendSetMultiDngExposureTime(GlobalSettings.getInstance().getCameraIndex(), mCurMode, Numerator, Denominator, sync);
			}
			else {
				mManager.sendSetLapseExposureTime(GlobalSettings.getInstance().getCameraIndex(), mCurMode, Numerator, Denominator, sync);
			}
		}
	}
	
	public void sendSetISPMode(int ISPMode,int mode) {
		setSync();
		mManager.sendSetISPMode(mGlobalSetting.getCameraIndex(), ISPMode, mode);
	}

	/**
	 * 发送设置 Ev 命令
	 * 
	 * @param position
	 */
	public void sendSetEv(int position,boolean sync) {
		float ev = getEvValue(position);
		setSync();
		mManager.sendSetEv(GlobalSettings.getInstance().getCameraIndex(), ev, mCurMode,sync);
	}

	/**
	 * 更新界面UI
	 */
	public void updateData() {
		// Re-reads the snapshot from GlobalSettings; nothing changes while it is null.
		mpp = mGlobalSetting.getMpp();
		if (mpp != null) {
			getMode();// 获取曝光模式
			// getMode runs first so the photo branch below sees the current exposure mode.
			mEvIndex = getPositionFromEv(mpp.mISP.mExposure.EvVal);// ev
			mIsoIndex = getPositionFromISO(mpp.mISP.mExposure.ISO);// ISO
			switch (mGlobalSetting.getCameraMode()) {
			case CAMERA_MODE_TIME_LAPSE:
				 mLapseExposureTime =
				Util.getShutterIndex(Util.LapseExposureTimeMode, mpp.mISP.mExposure.LapseExposureTimeNumerator,
				mpp.mISP.mExposure.LapseExposureTimeDenominator);
				break;

			case CAMERA_MODE_VIDEO:
				int Numerator = mpp.mISP.mExposure.ExposureTimeNumerator;
				int Denominator = mpp.mISP.mExposure.ExposureTimeDenominator;
				mCurShutterAngle = Util.getShutterAngle(Numerator, Denominator);
				mShutterAngle = Util.getShutterIndex(Util.ExposureTimeMode, Numerator, Denominator);
				break;
			case CAMERA_MODE_PHOTO:
				if(mCurMode == EXPOSURE_MANUAL) {
					mPhotoExposureTime = Util.getShutterIndex(Util.PhotoExposureTimeMode, mpp.mISP.mExposure.PhotoExposureTimeNumerator,
							mpp.mISP.mExposure.PhotoExposureTimeDenominator);
					// A photo shutter index beyond LONG_EXPOSURE_CRITICAL asks the view to set
					// parameter sync.
					if (mPhotoExposureTime > LONG_EXPOSURE_CRITICAL) {
						mCallBack.setParameterSycn();
					}
				}
				else {
					mLapseExposureTime =
					Util.getShutterIndex(Util.LapseExposureTimeMode, mpp.mISP.mExposure.LapseExposureTimeNumerator,
					mpp.mISP.mExposure.LapseExposureTimeDenominator);
				}
				break;
				case CAMERA_MODE_MULTIDNG:
					mMultiDngExposureTime =
							Util.getShutterIndex(Util.MultiDngExposureTimeMode, mpp.mISP.mExposure.MultiDngExposureTimeNumerator,
									mpp.mISP.mExposure.MultiDngExposureTimeDenominator);
					break;
			}

			// The constructor's call leaves the view untouched; refreshes are reported from the
			// second call on.
			if (!mFirstLoad) {
				mCallBack.updateDataView();
			}
			mFirstLoad = false;
		}
	}

	public int getMode() {
		// Reads mpp without a null check, so a snapshot must already be loaded.
		String ModeLabel = mpp.mISP.mExposure.Mode;
		int tmpMode = mCurMode;
		// Auto, I-Mode and S-Mode start polling and Manual stops it; a null or unknown label
		// leaves both mCurMode and polling unchanged.
		if (ModeLabel != null) {
			if (ModeLabel.equals("Auto")) {
				mCurMode = EXPOSURE_AUTO;
				startGetCameraParameter();
				if (mCallBack != null) {
					// Only Auto reports replace the default ISO range and push it to the view.
					mIsoMax = mpp.mISP.mExposure.ISO_Max;
					mIsoMin = mpp.mISP.mExposure.ISO_Min;
					mCallBack.setIsoRange(mIsoMin, mIsoMax);
				}
			} else if (ModeLabel.equals("Manual")) {
				mCurMode = EXPOSURE_MANUAL;
				stopGetCameraParameter();
			} else if (ModeLabel.equals("I-Mode")) {
				startGetCameraParameter();
				mCurMode = I_MODE;
			} else if (ModeLabel.equals("S-Mode")) {
				startGetCameraParameter();
				mCurMode = S_MODE;
			}
		}
		// The icon refresh and shutter-list check run on every call, comparing against the mode
		// held before this call.
		mCallBack.setParameterIcon();
		refreshShutter(tmpMode);
		return mCurMode;
	}

	// 回调函数，摄像机返回的数据处理
	private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {
		@Override
		public void DataCallBack(int cmdType, int retCode, JSONObject jsonObject) {
			switch (cmdType) {
				case SET_ISO:
				case SET_SHUTTER_ANGLE:
				case SET_EV:
				case SET_ISP_MODE:
				case SET_PHOTO_EXPOSURE_TIME:
				case SET_LAPSE_EXPOSURE_TIME:
				case SET_ISO_RANGE:
					// A code of 200 schedules one parameter request: immediately outside
					// Bluetooth, after 3500 ms over Bluetooth. Any pending request is replaced, so
					// a burst of successful sets yields a single request timed from the last one.
					if (retCode == 200) {
						int delayTime = 0;
						if (mGlobalSetting.getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
							delayTime = 3500;
						}
						if (mHandler.hasMessages(GET_SINGLE_CAMERA_PARAMETER)) {
							mHandler.removeMessages(GET_SINGLE_CAMERA_PARAMETER);
						}
						mHandler.sendEmptyMessageDelayed(GET_SINGLE_CAMERA_PARAMETER, delayTime);
					}

					break;
				case GET_MPP:
					// Checks the presenter's last snapshot; updateData then reloads it from
					// GlobalSettings.
					if (mpp != null) {
						mGlobalSetting.setSyncState();
						updateData();
					}
					break;
			}
		}
	};

	
	
	/**
	 * Shutter label arrays read once at construction. The indexes built by initShutter and
	 * returned by getShutterAngle refer to these lists.
	 */
	private String[] mLapseShutter = Util.getLapseShutter();
	private String[] mPhotoShutter = Util.getPhotoShutter();
	private String[] mMultiDngShutter = Util.getMultiDngShutter();
	
	}
