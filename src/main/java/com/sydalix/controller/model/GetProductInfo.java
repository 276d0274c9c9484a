/*
 * Caches camera details (firmware version, MAC, serial number, SD capacity per camera) in one
 * process-wide instance, filled from asynchronous replies to mCallBack. startGetProductInfo
 * requests version and MAC once and, unless Util.COLOSE is set, starts a Handler loop that asks
 * for SD capacity about every 10 seconds while Running is true. Each round queues an
 * action_refresh_sd_state broadcast 2 seconds later. resetGetProductinfo stops the loop, drops the
 * manager and clears the cache.
 */
package com.sydalix.controller.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.model.bean.camera.setting.SD;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取相机产品具体信息，包括版本。储存卡容量等
 * 
 * 
 */
public class GetProductInfo {

	private static GetProductInfo instance = null;
	private static final int MSG_GET_PRODUCT_INFO = 101;
	private static final int TIME_INTERVAL = 10000;
	private static final int GET_REFRESH_PREVIEW = 102;
	private boolean Running = true;
	private CameraControlManage mManager = null;
	private Context mContext = null;
	private Map<Integer, SD> mSDCapacityList = null;
	// 相机固件版本号
	private String UpdateVer = null;
	private String NetworkProtocolVer = null;
	private String MAC = null;
	private String SN = null;
	private String UpdateVersionName = null;
	private int UpdateVersionCode = 0;

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
	 * polls and broadcasts run on that thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_PRODUCT_INFO:
				getSDInfo();
				// The loop requeues itself only while Running, so clearing the flag ends polling
				// after the current round.
				if (Running) {
					mHandler.sendEmptyMessageDelayed(MSG_GET_PRODUCT_INFO, TIME_INTERVAL);
				}
				break;
			case GET_REFRESH_PREVIEW:
				mContext.sendBroadcast(new Intent("action_refresh_sd_state"));
				break;
			}

		};
	};

	private GetProductInfo(Context context) {
		mContext = context;
		mManager = new CameraControlManage(context, mCallBack, Constans.PRODUCTINFO_GROUP_CMD);
		mSDCapacityList = new HashMap<Integer, SD>();
	}

	/**
	 * Lazy singleton without locking; the first caller's context is kept for the instance's whole
	 * life, and later ones are ignored.
	 */
	public static GetProductInfo getInstance(Context context) {
		if (instance == null) {
			instance = new GetProductInfo(context);
		}
		return instance;
	}

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String strMAC) {
		MAC = strMAC;
	}

	private void getSDInfo() {
		// 2: bluetooth
		if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
			// Over Bluetooth a single request with index 0 replaces the per-camera requests.
			mManager.sendGetSDCapacity(0);
			mHandler.sendEmptyMessageDelayed(GET_REFRESH_PREVIEW, 2000);
		} else {
			// Wi-Fi asks cameras 1 to 6 on a worker thread, 200 ms apart, off the Handler thread.
			// It never checks Running, so once started it sends all six requests and its refresh.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < 6; i++) {
						// Read once: resetGetProductinfo may drop the manager from the main thread.
						CameraControlManage manager = mManager;
						if (manager != null) {
							manager.sendGetSDCapacity(i + 1);
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mHandler.sendEmptyMessageDelayed(GET_REFRESH_PREVIEW, 2000);
				}
			});
			thread.start();
		}
	}

	public String getUpdateVersionName() {
		return UpdateVersionName;
	}

	/**
	 * get UpdateVersion of camera
	 * 
	 * @return
	 */
	public String getUpdateVersion() {
		return UpdateVer;
	}

	public void setUpdateVersion(String UpdateVersion) {
		UpdateVer = UpdateVersion;
	}

	public int getUpdateVersionCode() {
		return UpdateVersionCode;
	}

	// 相机回调
	private CameraDataCallBack mCallBack = new CameraDataCallBack() {

		@Override
		public void DataCallBack(int cmdType, int retCode, JSONObject result) {
			switch (cmdType) {
			// SD capacity of cameras 1..6
			case Constans.GET_CAMERA_1_SD:
			case Constans.GET_CAMERA_2_SD:
			case Constans.GET_CAMERA_3_SD:
			case Constans.GET_CAMERA_4_SD:
			case Constans.GET_CAMERA_5_SD:
			case Constans.GET_CAMERA_6_SD:
				// Ids come from the offset to GET_CAMERA_1_SD, so the six constants must be
				// consecutive: GET_CAMERA_1_SD + 2 gives camera 3.
				parseSDInfo(result, (cmdType - Constans.GET_CAMERA_1_SD) + 1);
				break;
			// version info
			case Constans.GET_VERSION_INFO:
				UpdateVer = result.optString("UpdateVer");
				NetworkProtocolVer = result.optString("NetworkProtocol");
				if (UpdateVer != null) {
					int length = UpdateVer.length();
					// Only values longer than 5 characters are split. The first 4 become the name
					// and the rest is parsed as the code, so 9 characters give a 4-character name
					// and a code from the last 5; a non-numeric rest keeps the previous code.
					if (length > 5) {
						UpdateVersionName = UpdateVer.substring(0, 4);
						try {
							UpdateVersionCode = Integer.parseInt(UpdateVer.substring(4, length));
						} catch (Exception e) {
						}
					}
				}
				break;
			// MAC address
			case Constans.GET_MAC:
				parseMACInfo(result);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rebuilds the manager after a reset; version and MAC are requested on every call.
	 */
	public void startGetProductInfo() {
		if (mManager == null) {
			mManager = new CameraControlManage(mContext, mCallBack, Constans.PRODUCTINFO_GROUP_CMD);
		}
		mManager.sendGetVersionInfo(1);
		Running = true;
		mManager.sendGetMac();
		if (!Util.COLOSE) {
			mHandler.sendEmptyMessage(MSG_GET_PRODUCT_INFO);
		}
	}

	public void stopGetProductInfo() {
		Running = false;
		if (mHandler.hasMessages(MSG_GET_PRODUCT_INFO)) {
			mHandler.removeMessages(MSG_GET_PRODUCT_INFO);
		}
	}

	private void parseSDInfo(JSONObject result, int CameraId) {
		JSONObject SDInfo;
		try {
			// getJSONObject throws if SD is missing, so such a reply is only logged and leaves the
			// cache as it was.
			SDInfo = result.getJSONObject("SD");

			if (SDInfo != null) {
				// Existing entries are updated in place, so SD objects already handed out see the
				// new sizes; missing keys become 0 through optInt.
				if (mSDCapacityList.containsKey(CameraId)) {
					mSDCapacityList.get(CameraId).SdFreeSize = SDInfo.optInt("SdFreeSize");
					mSDCapacityList.get(CameraId).SdTotalSize = SDInfo.optInt("SdTotalSize");
					mSDCapacityList.get(CameraId).SdUseSize = SDInfo.optInt("SdUseSize");
				} else {
					SD sd = new SD();
					sd.SdTotalSize = SDInfo.optInt("SdTotalSize");
					sd.SdUseSize = SDInfo.optInt("SdUseSize");
					sd.SdFreeSize = SDInfo.optInt("SdFreeSize");
					mSDCapacityList.put(CameraId, sd);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseMACInfo(JSONObject result) {
		JSONObject DeviceInfo = null;
		try {
			DeviceInfo = result.getJSONObject("DeviceInfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (DeviceInfo != null) {
			MAC = DeviceInfo.optString("MAC");
		}
	}

	/**
	 * 清除所有相机信息
	 * 
	 */
	public void resetGetProductinfo() {
		// Polling stops with the manager; startGetProductInfo rebuilds both.
		stopGetProductInfo();
		mManager = null;
		// clear empties the same map object that getSDCapacityList returns live, so earlier
		// callers see it empty too.
		this.mSDCapacityList.clear();
		UpdateVer = null;
		MAC = null;
		SN = null;
		UpdateVersionName = null;
		UpdateVersionCode = 0;
	}

	public String getSN() {
		return SN;
	}

	public void setSN(String SN) {
		// SN must not be null. A serial starting with Y2 sets the global camera type to OBSIDIANR,
		// and anything else sets it to OBSIDIANS.
		if (SN.startsWith("Y2")) {
			CameraManager.CameraType = CameraManager.OBSIDIANR;
		} else {
			CameraManager.CameraType = CameraManager.OBSIDIANS;
		}
		this.SN = SN;
	}

	public Map<Integer, SD> getSDCapacityList() {
		if (mSDCapacityList == null) {
			mSDCapacityList = new HashMap<Integer, SD>();
		}
		return mSDCapacityList;
	}

}
