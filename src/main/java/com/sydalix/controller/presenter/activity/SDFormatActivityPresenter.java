/*
 * Manages SD card formatting for six cameras. It builds one row per camera from the stored
 * capacity map, tracks which rows the user selects, sends format commands and later reports which
 * cameras succeeded or failed. In Wi-Fi mode each selected camera gets its own command from a
 * worker thread, and each camera's state is queried after its reply. Otherwise one command carries
 * a bitmask of all selected cameras and one delayed state query follows. Replies come in through
 * mCameraDataCallBack, which writes "SUCCESS" into the matching row; a delayed message then reads
 * the rows in checkFormatSdResult to build the result text.
 */
package com.sydalix.controller.presenter.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.model.bean.camera.setting.SD;
import com.sydalix.controller.model.bean.camera.setting.SDFormatInfo;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.activity.SDFormatCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDFormatActivityPresenter implements Constans{
	private SDFormatCallBack mCallback = null;
	private Context mContext = null;
	private CameraControlManage mCameraControl = null;
	//所有相机的data
	private static List<SDFormatInfo> mListData = null;
	//被选中格式化的相机编号 [1-6]
	private static List<Integer> mListSelect = null;
	
	private final int CHECK_SD_FORMAT_STATE = 100;
	private final int GET_SD_FORMAT_STATE = 101;
	//通过延时，去判断是否格式化完成
	private final int CHECK_TIME = 20000;
	/**
	 * Shorter than CHECK_TIME so that state replies can arrive before the result check runs at 20
	 * s.
	 */
	private final int GET_TIME = 15000;
	
	/**
	 * Used only outside Wi-Fi mode, with bit (n - 1) for camera n; for example, cameras 1 and 3
	 * give binary 101 = 5.
	 */
	private int mFormatData = 0;
	
	
	/**
	 * Receives the delayed messages queued by startFormatSd; for the state query it passes the
	 * whole bitmask as the id.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage (Message msg) {
			switch (msg.what) {
			case CHECK_SD_FORMAT_STATE:
				checkFormatSdResult();
				break;
			case GET_SD_FORMAT_STATE:
				mCameraControl.GetFormatSdStateById(mFormatData);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * True means the select button offers "all" because some selectable row is still unselected;
	 * false means it offers "invert".
	 */
	private boolean bAll = true;
	
	public SDFormatActivityPresenter(Context context, SDFormatCallBack Callback) {
		mContext = context;
		mCallback = Callback;
		
		mCameraControl = new CameraControlManage(context, mCameraDataCallBack, FORMAT_SD_GROUP_CMD);
		initData();
		
	}
	/**
	 * Always rebuilds exactly six rows named with the camera string plus 1 to 6; cameras missing
	 * from the map keep a row with default values.
	 */
	public void initData() {
		//无论哪个界面进来，拿到的是6个sd卡的容量数据
			if (mListData == null) {
				mListData = new ArrayList<SDFormatInfo>();
			} else {
				mListData.clear();
			}
			if (mListSelect == null) {
				mListSelect = new ArrayList<Integer>();
			} else {
				mListSelect.clear();
			}
			
			//key表示相机编号 [1-6]
			Map<Integer, SD> mSDCapacityList = GetProductInfo.getInstance(mContext).getSDCapacityList();
				for (int i = 0; i < 6; i++) {
					SDFormatInfo SDData = new SDFormatInfo();
					SDData.SDName = Util.getStringById(R.string.str_cam) + (i + 1);
					if (mSDCapacityList != null && mSDCapacityList.containsKey(i + 1)) {
						SD sd = mSDCapacityList.get(i + 1);
						// In Wi-Fi mode both sizes are divided by 1024 before use, so a total of
						// 1024 gives 1, which is below 2 and makes the card unselectable. Other
						// modes compare the raw total.
						if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
							SDData.SdUseSize = sd.SdUseSize / 1024;
							if ((sd.SdTotalSize / 1024) < 2) {
								SDData.NonSelectState = true;
							}
						}else {
							SDData.SdUseSize = sd.SdUseSize;
							if (sd.SdTotalSize < 2) {
								SDData.NonSelectState = true;
							}
						}						
					}
					
					mListData.add(SDData);
				}
			
	}
	
	// 返回所选的sd卡的格式化状态及其序号
	private void checkBTFormatState(JSONObject object) {
		for(int i = 0; i < mListSelect.size(); i++) {
			try {
				// Keys are camera numbers 1 to 6 as strings, and the row index is that number
				// minus one.
				String strFormatState = object.getString(""+ String.valueOf(mListSelect.get(i) ) );
				if (strFormatState.equals("WORKING")) {
					removeCheck();
					mCallback.displayFormatErrorInfo(Util.getStringById(R.string.sd_working));
				} else if (strFormatState.equals("LOW POWER")) {
					removeCheck();
					mCallback.displayFormatErrorInfo(Util.getStringById(R.string.battery_low_warning));
				} else if (strFormatState.equals("SUCCESS")) {
					int index = mListSelect.get(i) - 1;
					if (index < mListData.size()) {
						mListData.get(index).FormatState = strFormatState;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void removeCheck() {
		if (mHandler.hasMessages(CHECK_SD_FORMAT_STATE)) {
			mHandler.removeMessages(CHECK_SD_FORMAT_STATE);
		}
	}
	
	public boolean isAll() {
		return bAll;
	}
	/**
	 * Deselecting a selectable row sets bAll to true. Selecting sets it to false, and the loop
	 * then sets it back to true if any selectable row is still unselected. Rows marked
	 * NonSelectState can still be toggled.
	 */
	public void setSelect(int Position) {		
		if (mListData.get(Position).SelectState) {
			mListData.get(Position).SelectState = false;
			if (mListData.get(Position).NonSelectState == false) {
				bAll = true;
			}
		} else {
			mListData.get(Position).SelectState = true;
			if (mListData.get(Position).NonSelectState == false) {
				bAll = false;
			} 		
			for(int i = 0; i < mListData.size(); i++) {
				if (mListData.get(i).SelectState == false && mListData.get(i).NonSelectState == false) {
					bAll = true;
				}
			}
		}
		refreshAll();
		mCallback.notifyData();
	}
	
	private void refreshAll() {
		if (bAll) {
			mCallback.refershSelectButton(Util.getStringById(R.string.str_all));
		}
		else {
			mCallback.refershSelectButton(Util.getStringById(R.string.str_invert));
		}
	}
	
	/**
	 * Also marks unselectable rows; formatSD filters those out before sending.
	 */
	public void setSelectAll() {
		for(int i = 0; i < mListData.size(); i++) {
			mListData.get(i).SelectState = true;
		}
		bAll = false;
		refreshAll();
		mCallback.notifyData();
		
	}

	
	/**
	 * Drops pending messages and posted runnables so that no delayed query or result check fires
	 * after the screen is gone.
	 */
	public void onDestroy() {
		mCameraControl.removeCallBack();
		mHandler.removeCallbacksAndMessages(null);
	}
	public void clearAllSelect() {
		for(int i = 0; i < mListData.size(); i++) {
			mListData.get(i).SelectState = false;
		}
		if (mListSelect != null) {
			mListSelect.clear();
		}
		
		bAll = true;
		refreshAll();
		mCallback.notifyData();
	}
	
	public List<SDFormatInfo> getListData() {
		return mListData;
	}
	
	/**
	 * Rows 0 and 2 selected give [1, 3]. With nothing selectable chosen, only a toast is shown and
	 * no command is sent.
	 */
	public void formatSD() {
		if (mListSelect == null) {
			mListSelect = new ArrayList<Integer>();
		}else {
			mListSelect.clear();
		}
		for(int i = 0; i < mListData.size(); i++) {
			if (mListData.get(i).SelectState && mListData.get(i).NonSelectState == false) {				
				mListSelect.add(i + 1);
			}
		}
		if(mListSelect.size() > 0) {
			mCallback.displayFormatingSd(Util.getStringById(R.string.sd_formating));
			startFormatSd();
		}else {
			Util.showToast(R.string.non_sd_select);
		}
	}
	
	/**
	 * The result check is queued CHECK_TIME later in both modes, and a WORKING or LOW POWER reply
	 * removes it.
	 */
	public void startFormatSd() {
		if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
			// Commands are sent one camera at a time with a 200 ms pause. A worker thread is used
			// so the sleeps do not block the calling thread. It sends to its own copy of the
			// selection, which the screen may clear or rebuild meanwhile.
			final List<Integer> listSelect = new ArrayList<Integer>(mListSelect);
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					for(int i = 0; i< listSelect.size();i++) {
						mCameraControl.FormatSDById(listSelect.get(i));
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			thread.start();
		}else {
			mFormatData = 0;
			
			// 每个被选中的相机对应一位
			for (int i = 0; i < mListSelect.size(); i++) {
				int pos = mListSelect.get(i) - 1;
				mFormatData |= 1 << pos;
			}
			
			// One command covers every selected camera at once.
			mCameraControl.FormatSDById(mFormatData);
			
			mHandler.sendEmptyMessageDelayed(GET_SD_FORMAT_STATE, GET_TIME);
		}
		mHandler.sendEmptyMessageDelayed(CHECK_SD_FORMAT_STATE, CHECK_TIME);
	}
	
	/**
	 * Any FAILURE row goes to the fail list, and a SUCCESS row has its used size zeroed in both
	 * the row and the shared capacity map. If anything failed, only the failed numbers are
	 * reported; otherwise every selected number is reported, whatever its state. For example,
	 * selection [1, 3] with camera 3 failed gives "#3", and with no failures gives "#1,#3".
	 */
	public void checkFormatSdResult() {
		List<Integer> listFail = new ArrayList<Integer>();
		for (int i = 0; i < mListSelect.size(); i++ ) {
			if (mListData.get(mListSelect.get(i) - 1).FormatState.equals("FAILURE")) {
				listFail.add(mListSelect.get(i));
			} else if (mListData.get(mListSelect.get(i) - 1).FormatState.equals("SUCCESS")){
				
				//SD卡已使用容量之为零
				mListData.get(mListSelect.get(i) - 1).SdUseSize = 0;
				
				if (GetProductInfo.getInstance(mContext).getSDCapacityList().containsKey(mListSelect.get(i))) {
					GetProductInfo.getInstance(mContext).getSDCapacityList().get(mListSelect.get(i)).SdUseSize = 0;
				}
			}
		}
		String strContent = "";
		if (listFail.size() > 0) {
			strContent = "";
			String StrFailIndex = "";
			int len = listFail.size();
			for (int i = 0; i < len; i++) {
				// The last entry gets no trailing comma.
				if(i == (len - 1)) {
					StrFailIndex += "#" + String.valueOf(listFail.get(i));
				} else {
					StrFailIndex += "#" + String.valueOf(listFail.get(i)) + ",";
				}				
			}
			strContent = String.format(Util.getStringById(R.string.sd_format_fail), StrFailIndex);
		} else {
			strContent = "";
			String StrSucessIndex = "";
			int len = mListSelect.size();
			for (int i = 0; i < len; i++) {
				if (i == (len - 1)) {
					StrSucessIndex += "#" + String.valueOf(mListSelect.get(i));
				} else {
					StrSucessIndex += "#" + String.valueOf(mListSelect.get(i)) + ",";
				}
			}
			strContent = String.format(Util.getStringById(R.string.sd_format_success), StrSucessIndex);
		}
		
		mCallback.displayFormatSdResult(strContent);
		mCallback.notifyData();
	}
	
	private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {
		
		@Override
		public void DataCallBack(int cmdType, int retCode, JSONObject result) {
			// 按编号格式化SD卡的回复
			if (cmdType >= CTRL_FORMAT_SD && cmdType < (CTRL_FORMAT_SD + 6)) {
				if (retCode == 200) {
					// Staggers the state queries: camera 3 (offset 2) is queried 15 200 ms after
					// its reply, 200 ms after camera 1.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mCameraControl.GetFormatSdStateById(cmdType - CTRL_FORMAT_SD + 1);
						}
					}, GET_TIME + (cmdType - CTRL_FORMAT_SD) * 100);
				}
				
			// 按编号查询格式化状态的回复
			}else if (cmdType >= GET_FORMAT_SD_STATE && cmdType < (GET_FORMAT_SD_STATE + 6)) {
				if (retCode == 200) {
					String strFormatState = "";
					try {
						// If the key is missing, the state stays empty and matches no branch
						// below.
						strFormatState = result.getString("SdActionStatus");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (strFormatState.equals("WORKING")) {
						removeCheck();
						mCallback.displayFormatErrorInfo(Util.getStringById(R.string.sd_working));
					} else if (strFormatState.equals("LOW POWER")) {
						removeCheck();
						mCallback.displayFormatErrorInfo(Util.getStringById(R.string.battery_low_warning));
					} else if (strFormatState.equals("SUCCESS")) {
						// The offset from GET_FORMAT_SD_STATE is the row index, which is the
						// camera number minus one.
						int index = cmdType - GET_FORMAT_SD_STATE;
						if (index < mListData.size()) {
							mListData.get(index).FormatState = strFormatState;
						}
					}
				}
			}else if (cmdType == GET_FORMAT_STATE) {
				// Posted so that the row updates and view callbacks run on the handler's thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						checkBTFormatState(result);
						
					}
				});
				
			}
			
		}
	};
}
