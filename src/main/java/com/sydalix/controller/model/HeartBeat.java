/*
 * Polls a camera for heartbeat status once a second and turns each reply into app-wide broadcasts.
 * startHeartBeat sets Running and queues a HEART_BEAT message. The Handler then asks
 * CameraControlManage for a heartbeat and requeues itself every 1000 ms while Running holds.
 * Replies arrive through mCameraDataCallBack, which copies the JSON into the shared HeartBeatData
 * and derives the battery state. It then compares record time, photo count and lapse count with
 * cached copies and broadcasts only what changed. Unless Util.START_GET_SHOOT_STATE is set, it
 * also derives the video and time-lapse shoot state from the reported Record and Photo strings.
 */
package com.sydalix.controller.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.HeartBeatData;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;

import org.json.JSONObject;

/**
 * 心跳数据获取
 * 
 *
 */
public class HeartBeat implements Constans {
	/**
	 * Message what-code for the polling loop; stopHeartBeat removes messages by this same code.
	 */
	private static final int HEART_BEAT = 1;
	private static HeartBeat instance = null;
	CameraControlManage mManage = null;

	private HeartBeatData mHeartBeatData = null;
	private boolean Running = false;

	private GlobalSettings mGlobalSetting = null;
	private Context mContext = null;

	/**
	 * Last values seen by monitorDataChanges, kept apart from mHeartBeatData so each reply is
	 * compared with the previous one; the getters at the end return these cached copies.
	 */
	private int RecordTime = 0;
	private int PhotoCount = 0;
	private int LapseCount = 0;

	private HeartBeat(Context context) {
		this.mContext = context;
		// mCameraDataCallBack is a field initializer, which runs before this constructor body, so
		// the callback is already set when it is handed over here.
		mManage = new CameraControlManage(context, mCameraDataCallBack, HEARTBEAT_GROUP_CMD);
		mHeartBeatData = new HeartBeatData();
		mGlobalSetting = GlobalSettings.getInstance();
	}

	/**
	 * Only the first call's context is kept; later calls ignore their argument and return the same
	 * instance.
	 */
	public static HeartBeat getInstance(Context context) {
		if (instance == null) {
			synchronized (HeartBeat.class) {
				if (instance == null) {
					instance = new HeartBeat(context);
				}
			}
		}
		return instance;
	}

	public HeartBeatData getHeartBeatData() {
		return mHeartBeatData;
	}

	public void setHeartBeatData(HeartBeatData mHeartBeatData) {
		this.mHeartBeatData = mHeartBeatData;
	}

	/**
	 * A queued HEART_BEAT message is not removed here. It still runs, but setHeartBeat skips the
	 * null manager and, with Running false, nothing is requeued. Because the caches drop to 0, the
	 * next nonzero values broadcast again.
	 */
	public void resetHeartBeat() {
		mManage = null;
		Running = false;
		RecordTime = 0;
		PhotoCount = 0;
		LapseCount = 0;
	}

	private void monitorDataChanges() {
		// Each counter broadcasts once per change: if PhotoCount reads 0, 3, 3, 4 over four
		// replies, broadcasts go out on the second and fourth only.
		if (RecordTime != mHeartBeatData.RecordTime) {
			RecordTime = mHeartBeatData.RecordTime;
			mContext.sendBroadcast(new Intent("recording_time_action"));
		}
		if (PhotoCount != mHeartBeatData.PhotoCount) {
			PhotoCount = mHeartBeatData.PhotoCount;
			mContext
					.sendBroadcast(new Intent("statistical_photos_number_action"));
		}
		if (LapseCount != mHeartBeatData.LapseCount) {
			LapseCount = mHeartBeatData.LapseCount;
			mContext.sendBroadcast(new Intent("lapse_photo_count_action"));
		}

		if (!Util.START_GET_SHOOT_STATE) {// 开始获取状态后 不再通过心跳来获取录影录像状态
			setShootState();
		}

	}

	private void setShootState() {
		setRecordState();
		setPhotoState();
	}

	/**
	 * 设置录影状态
	 */
	private void setRecordState() {
		// Only Running and Idle change anything; any other Record string leaves the state alone.
		// GlobalSettings is never written here; the new video shoot state (2 or 0) is only
		// broadcast.
		boolean bChangeState = false;
		int ShootState = 0;
		if (mHeartBeatData.mBusinussState.Record == null) {
			return;
		}
		if (mHeartBeatData.mBusinussState.Record.equals("Running")) {// 录影
			if (mGlobalSetting.getCameraMode() != CAMERA_MODE_VIDEO) {
				bChangeState = true;
				ShootState = 2;
				// Entering video from another mode also requests the current resolution; the
				// branch for a video mode that is already set skips this.
				sendGetResolution();

			} else {
				if (mGlobalSetting.getShootState() != 2) {
					bChangeState = true;
					ShootState = 2;

				}
			}

		} else if (mHeartBeatData.mBusinussState.Record.equals("Idle")) {
			if (mGlobalSetting.getCameraMode() == CAMERA_MODE_VIDEO
					&& mGlobalSetting.getShootState() == 2) {
				// Idle sends 0 only while the app still shows video mode with state 2, so repeated
				// Idle replies send nothing.
				ShootState = 0;
				bChangeState = true;
			}
		}

		if (bChangeState) {
			Intent i = new Intent("change_shoot_mode_action");
			i.putExtra("camera_mode", CAMERA_MODE_VIDEO);
			i.putExtra("shoot_state", ShootState);
			mContext.sendBroadcast(i);
		}
	}

	/**
	 * 设置拍照状态
	 */
	private void setPhotoState() {
		// Works like setRecordState for time-lapse mode, but the active string it watches is Pause
		// rather than Running.
		int ShootState = 0;
		boolean bChangeState = false;
		if (mHeartBeatData.mBusinussState.Photo == null) {
			return;
		}
		if (mHeartBeatData.mBusinussState.Photo.equals("Pause")) {
			if (mGlobalSetting.getCameraMode() != CAMERA_MODE_TIME_LAPSE) {
				bChangeState = true;
				ShootState = 2;
			} else if (mGlobalSetting.getCameraMode() == CAMERA_MODE_TIME_LAPSE
					&& mGlobalSetting.getShootState() != 2) {

				bChangeState = true;
				ShootState = 2;
			}

		} else if (mHeartBeatData.mBusinussState.Photo.equals("Idle")) {
			if (mGlobalSetting.getCameraMode() == CAMERA_MODE_TIME_LAPSE
					&& mGlobalSetting.getShootState() == 2) {
				bChangeState = true;
				ShootState = 0;
			}
		}

		if (bChangeState) {
			Intent i = new Intent("change_shoot_mode_action");
			i.putExtra("camera_mode", CAMERA_MODE_TIME_LAPSE);
			i.putExtra("shoot_state", ShootState);
			mContext.sendBroadcast(i);
		}

	}

	/**
	 * 发送获取当前分辨率的广播
	 */
	private void sendGetResolution() {
		// 重置临时分辨率
		GlobalSettings.getInstance().setTemporaryResolution(-1);
		Intent i = new Intent("retrieves_resolution_action");
		mContext.sendBroadcast(i);

	}

	/**
	 * 根据心跳数据更新电量显示状态
	 */
	private void setBatteryState() {
		// Precedence is Status CHARGING first, then Plug IN (stored as 6), then Electricity. Only
		// the exact values 40, 60, 80 and 100 map to their constants. Any other value, such as 0,
		// 20 or 55, stores 1. Exactly 20 also shows the low-power toast on every reply that
		// reports it.
		int PowerState;
		if (mHeartBeatData.Status.equals("CHARGING")) {// 充电中
			PowerState = CHARGING;
		} else if (mHeartBeatData.Plug.equals("IN")) {// 外接电源
			PowerState = 6;
		} else {
			switch (mHeartBeatData.Electricity) {
			case 40:
				PowerState = BATTERY_40;
				break;
			case 60:
				PowerState = BATTERY_60;
				break;
			case 80:
				PowerState = BATTERY_80;
				break;
			case 100:
				PowerState = BATTERY_100;
				break;
			default:
				if (mHeartBeatData.Electricity == 20) {
					Util.showToast(R.string.low_power_prompt);
				}

				PowerState = 1;
				break;
			}
		}
		// Power broadcasts go out only when the derived state differs from GlobalSettings, so
		// steady readings send nothing.
		if (PowerState != mGlobalSetting.getPowerState()) {
			mGlobalSetting.setPowerState(PowerState);
			mContext.sendBroadcast(new Intent("power_display_action"));
		}
	}

	private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {

		@Override
		public void DataCallBack(int cmdType, int retCode, JSONObject result) {
			// When result is null the fields keep their previous values, yet the battery and
			// change checks below still run on that old data.
			if (result != null) {
				mHeartBeatData.code = result.optInt("code");
				mHeartBeatData.msg = result.optString("msg");
				mHeartBeatData.BusinussMode = result
						.optString("BusinussMode");

				JSONObject jsonBusinussState = result
						.optJSONObject("BusinussState");
				// A reply without BusinussState leaves Photo, Record and Preview as they were;
				// inside a present object, optString gives an empty string, not null, for a
				// missing key.
				if (jsonBusinussState != null) {
					mHeartBeatData.mBusinussState.Photo = jsonBusinussState
							.optString("Photo");
					mHeartBeatData.mBusinussState.Record = jsonBusinussState
							.optString("Record");
					mHeartBeatData.mBusinussState.Preview = jsonBusinussState
							.optString("Preview");
				}

				JSONObject jsonBusinussSubMode = result
						.optJSONObject("BusinussSubMode");
				// The sub-mode is read from a key of the same name nested inside the
				// BusinussSubMode object.
				if (jsonBusinussSubMode != null) {
					mHeartBeatData.mBusinussState.BusinussSubMode = jsonBusinussSubMode
							.optString("BusinussSubMode");

				}

				mHeartBeatData.Plug = result.optString("Plug");
				mHeartBeatData.Status = result.optString("Status");
				mHeartBeatData.Electricity = result.optInt("Electricity");

				mHeartBeatData.SysTime = result.optString("SysTime");
				mHeartBeatData.PhotoCount = result.optInt("PhotoCount");
				mHeartBeatData.LapseCount = result.optInt("LapseCount");

				// Integer division truncates: a reported 65400 becomes 65.
				mHeartBeatData.RecordTime = result.optInt("RecordTime") / 1000;

			}

			// The battery check runs first, so within one reply power_display_action precedes the
			// counter and shoot-state broadcasts.
			setBatteryState();
			monitorDataChanges();

		}
	};

	public void setHeartBeat() {
		// Does nothing while mManage is null, as after resetHeartBeat until startHeartBeat
		// rebuilds it.
		if (mManage != null) {
			mManage.setHeartBeat();
		}
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs the singleton, so that thread
	 * needs a Looper and every tick runs on it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HEART_BEAT:
				setHeartBeat();
				// Running is checked after each request, so the loop ends on the first tick after
				// Running turns false.
				if (Running) {
					LogU.d("=abcd=======Running===");
					mHandler.sendEmptyMessageDelayed(HEART_BEAT, 1000L);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 开始心跳
	 */
	public void startHeartBeat() {
		LogU.d("=abcd=======startHeartBeat===");
		// Rebuilds the manager that resetHeartBeat dropped.
		if (mManage == null) {
			mManage = new CameraControlManage(mContext, mCameraDataCallBack, HEARTBEAT_GROUP_CMD);
		}
		if (!Running) {
			Running = true;
			// When Util.COLOSE is set, Running still becomes true but nothing is queued. Later
			// calls then do nothing until stopHeartBeat or resetHeartBeat clears Running.
			if (!Util.COLOSE) {
				mHandler.sendEmptyMessage(HEART_BEAT);
			}
		}
	}

	/**
	 * 停止心跳
	 */
	public void stopHeartBeat() {
		LogU.d("=abcd====stopHeartBeat=====");
		if (Running) {
			Running = false;
			// Queued ticks are removed only when Running was true.
			if (mHandler.hasMessages(HEART_BEAT)) {
				mHandler.removeMessages(HEART_BEAT);
			}
		}
	}

	/**
	 * 获取录影时间
	 * 
	 * @return
	 */
	public int getRecordTime() {
		return RecordTime;
	}

	/**
	 * 拍照数量
	 * 
	 * @return
	 */
	public int getPhotoCount() {
		return PhotoCount;
	}

	/**
	 * 延时拍摄数据
	 * 
	 * @return
	 */
	public int getLapseCount() {
		return LapseCount;
	}
}
