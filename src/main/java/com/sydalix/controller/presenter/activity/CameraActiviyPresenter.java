/*
 * Presenter for the camera screen that sends commands through its own CameraControlManage, takes
 * the replies in mCameraDataCallBack and writes results into the shared GlobalSettings singleton
 * before telling the activity through CameraActivityCallBack. In Wi-Fi mode the constructor first
 * asks devices 1 to 6 for their calibration over DataManager. A GET_MPP reply refreshes the sync
 * state, the video size index and the shoot mode, then asks the view to redraw. A successful sync
 * or video size command triggers a fresh MPP read, delayed by one second through mHandler in
 * Bluetooth mode. onDestroy marks the presenter stopped, saves a default template from the current
 * settings and resets the global state.
 */
package com.sydalix.controller.presenter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.model.bluetooth.CubicBLEDevice;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.view.callback.activity.CameraActivityCallBack;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActiviyPresenter implements Constans{
	/**
	 * Message code for the delayed MPP re-read that the sync reply schedules in Bluetooth mode.
	 */
	private final int GET_CUR_SYCN = 100;
	private CameraActivityCallBack mCallBack = null;
	private Context mContext = null;
	private CameraControlManage mManager = null;
	private String[] mVideoSizeList = null;
    private Mpp mMpp = null;
    private GlobalSettings mGlobalSetting = null;
    /**
     * Set in onDestroy; after that, GET_MPP replies no longer touch the view or the settings.
     */
    private boolean mStopActvity = false;

	public CameraActiviyPresenter(Context context, CameraActivityCallBack CallBack){
		mCallBack = CallBack;

		mContext = context;
		mStopActvity = false;
		mMpp = new Mpp();
		mGlobalSetting = GlobalSettings.getInstance();

        mManager = new CameraControlManage(mContext, mCameraDataCallBack, HOME_GROUP_CMD);
		mVideoSizeList = DataFormatUtil.getVideoSizeList();

        // communication mode 1: network connection to the cameras
        if(mGlobalSetting.getCommunicationMode() == GlobalSettings.WIFI_MODE) {
            // Device IDs 1 to 6; the loop bound is exclusive.
            for (int i = 1; i < 7; i++) {
                getCalibrationParameters(i);
            }
        }
	}


    private void getCalibrationParameters(int deviceId){

        // The placeholders take the device ID, "CV", "Calibration" and a null that %s prints as
        // "null", so device 2 gets {"Device":{"DeviceID":2,"Get":{"CV":{"Calibration":null}}}}.
        String strRequst = "{\"Device\":{\"DeviceID\":%d,\"Get\":{\"%s\":{\"%s\":%s}}}}";
        String strCmd = String.format(strRequst, deviceId,"CV","Calibration",null);

        DataManager.getInstance().sendCMD(deviceId,strCmd,new StringCallback(){

            @Override
            public void onSuccess(String s, Call call, Response response, int deviceId, int sendCmd) {
                JSONObject result;
                try {
                    // A reply that is not valid JSON is only printed, so that device keeps its
                    // previous calibration.
                    result = new JSONObject(s);
                    if (result != null) {
                        // A reply without a "Calibration" key stores an empty string; the deviceId
                        // used is the one passed to onSuccess, which shadows the method parameter.
                        String strCalibration = result.optString("Calibration", "");
                        CameraManager.setCalibrationParameterById(deviceId,strCalibration);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    
    
	/**
	 * Runs on the thread that created the presenter; only GET_CUR_SYCN is handled, re-reading MPP
	 * for the currently selected camera.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){

			case GET_CUR_SYCN:
				mManager.sendGetMppCmd(mGlobalSetting.getCameraIndex());
				break;


			}
		}
		
	};
	
    /**
     * Maps the camera's AppMode text to a mode constant; unknown text leaves -1 and changes
     * nothing. The mode is applied only in SHOOT_STATE and the view is told only on an actual
     * change, e.g. "Record" while photo mode is set switches to CAMERA_MODE_VIDEO and calls
     * changeShootMode once.
     */
    private void judgeShootMode(String strCurMode) {
        int iCurMode = -1;

        if(strCurMode.equals("Photo_Single")) {
            iCurMode = CAMERA_MODE_PHOTO;
        } else if(strCurMode.equals("Photo_Lapse")) {
            iCurMode = CAMERA_MODE_TIME_LAPSE;
        } else if(strCurMode.equals("Record")) {
            iCurMode = CAMERA_MODE_VIDEO;
        } else if(strCurMode.equals("MultiDng")) {
            iCurMode = CAMERA_MODE_MULTIDNG;
        }

        if((iCurMode != -1)
                && (GlobalSettings.SHOOT_STATE == GlobalSettings.getInstance().getCameraSettingState())){
            if(iCurMode != GlobalSettings.getInstance().getCameraMode()) {
                GlobalSettings.getInstance().setCameraMode(iCurMode);
                mCallBack.changeShootMode();
            }
        }
    }
	
	public void sendSetSync(int ISPMode){
		mManager.sendSetSync(ISPMode);
	}
	
	
	/**
	 * The sync flag is set on the manager before the request so the read follows the current sync
	 * choice.
	 */
	public void GetMppByIndex(int index){
		setsycn();
		mManager.sendGetMppCmd(index);
	}
	
	/**
	 * Exposure sync counts in the shoot and exposure states, white balance sync only in the WB
	 * state; every other state sends false.
	 */
	private void setsycn(){
		//当前模式同步状态
		boolean sycn = false;
		switch(mGlobalSetting.getCameraSettingState()){

		case GlobalSettings.SHOOT_STATE:
		case GlobalSettings.EXPOSURE_SETTING_STATE:
			if(mGlobalSetting.getExposureState()==GlobalSettings.EXPOSURE_SYNC){
				sycn = true;
			}
			break;
		case GlobalSettings.WB_SETING_STATE:
			if(mGlobalSetting.getWBState()==GlobalSettings.WB_SYNC){
				sycn = true;
			}
			break;	
		}

		mManager.setSync(sycn);

	}
	
	public String getCurResolution() {
		// An index outside mVideoSizeList throws ArrayIndexOutOfBoundsException.
		return mVideoSizeList[DataFormatUtil.getVideoSizeIndex()];
	}
	
	public String getMaxResolution() {
		// Returns the first entry of the list.
		return mVideoSizeList[0];
	}
	
	/**
	 * Returns true when a size command was issued, but always false in Bluetooth mode even if one
	 * was sent. Outside video mode the photo size is sent 500 ms later on mHandler: "3800x3000"
	 * for OBSIDIANR, "3000x3000" otherwise.
	 */
	public boolean setVideoSize() {
        
		boolean bRet = false;
		if(DataFormatUtil.needSetPhotoSize()) {
			// camera mode 1: video recording
			if(mGlobalSetting.getCameraMode() == CAMERA_MODE_VIDEO) {

				mManager.sendSetVideoSize(DataFormatUtil.getVideoSizeByIndex(mGlobalSetting
                        .getVideoSizeIndex()),
						CameraControlManage.mFps);
			} else {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(CameraManager.CameraType == CameraManager.OBSIDIANR)
							mManager.sendSetPhotoSize("3800x3000");
						else 
							mManager.sendSetPhotoSize("3000x3000");
					}
				}, 500);
			}
			bRet = true;
		}
		// communication mode 2: Bluetooth
		if (mGlobalSetting.getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
			bRet = false;
		}
		return bRet;
	}	
	
	public void onDestroy(){
		mStopActvity = true;
		if (mGlobalSetting.getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
			CubicBLEDevice.getInstance(mContext).disconnectedDevice();
		}
		
		if(mGlobalSetting.getCommunicationMode() == GlobalSettings.WIFI_MODE) {
            // Turns sync off and requests MPP from cameras 1 to 6, then waits one second before
            // saving, giving the replies time to update the shared Mpp the template reads.
            mManager.setSync(false);
            //拍照参数
            for (int i = 1; i < 7; i++) {
                mManager.sendGetMppCmd(i);
            }

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    saveDefaultTemplate();
                    //全局变量还原
                    mGlobalSetting.resetGlobalSettings();
                }
            }, 1000);
        }else {
            // Without Wi-Fi the template is saved and settings reset at once, with no parameter
            // refresh.
            saveDefaultTemplate();
            //全局变量还原
            mGlobalSetting.resetGlobalSettings();
        }

        // These resets run right away in both modes, so in Wi-Fi mode they happen before the
        // delayed save.
        GetProductInfo.getInstance(mContext).resetGetProductinfo();
        HeartBeat.getInstance(mContext).resetHeartBeat();
	}
	
	//保存默认模板
	private void saveDefaultTemplate(){
        // Snapshot of the current mode, camera type, Mpp fields and fps; the name is the serial
        // plus "_DEF", so serial "A1" gives "A1_DEF", and the ISP list is stored as JSON
        // serialised with its runtime class.
        TemplateData saveTemplateData = new TemplateData();
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        saveTemplateData.TemplateName = String.format("%s"
                + "_DEF", CameraManager.getSN());
        saveTemplateData.shootMode = globalSettings.getCameraMode();
        saveTemplateData.CameraMode = CameraManager.CameraType;
        saveTemplateData.TimeLapse = globalSettings.getMpp().mCtrlSetting.LapseTime;
        saveTemplateData.VideoCodec = globalSettings.getMpp().mEncodeParm.VideoEncode;
        saveTemplateData.VideoBitrate = globalSettings.getMpp().mEncodeParm.BitRate;
        saveTemplateData.PictureProfile = globalSettings.getMpp().mCtrlSetting.StyleMode;
        saveTemplateData.VideoSize = globalSettings.getMpp().mEncodeParm.VideoSize_Fps;
        saveTemplateData.PhotoFormat = globalSettings.getMpp().mCtrlSetting.PictureFormat;
        saveTemplateData.Fps = CameraControlManage.mFps;
        Gson gson = new Gson();
        saveTemplateData.AllISP = gson.toJson(globalSettings.getISPList(), globalSettings.getISPList().getClass());
        dbaseManager.getInstance( mContext.getApplicationContext()).saveDefaultTemplate(saveTemplateData);

    }
	
    private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {

        @Override
        public void DataCallBack(int cmdType, int retCode, JSONObject result) {
            // The Mpp comes from GlobalSettings, not from the result JSON, and is read on every
            // reply.
            Mpp mpp = GlobalSettings.getInstance().getMpp();
            switch (cmdType) {

                case GET_MPP:
                    if (!mStopActvity) {
                        if (mpp != null) {
                            mMpp = mpp;
                            mGlobalSetting.setSyncState();
                            mGlobalSetting.setVideoSizeIndex(DataFormatUtil.getVideoSizeIndex());
                            judgeShootMode(mMpp.AppMode);

                            if (GlobalSettings.getInstance().getCameraMode() == CAMERA_MODE_VIDEO) {
                                mCallBack.displayVideoSize(mVideoSizeList[DataFormatUtil.getVideoSizeIndex()]);
                            }
							LogU.d("=======update===");
							mCallBack.updateFragmentData();
                        }
                    }
                    break;

                case SET_EXPOSURE_SYNC:
                case SET_WB_SYNC:
                    // Only code 200 counts as success; other codes trigger no re-read.
                    if (retCode == 200) {
                        if (mGlobalSetting.getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
                            // A pending re-read is replaced, so several sync replies in quick
                            // succession lead to one MPP read a second after the last.
                            if (mHandler.hasMessages(GET_CUR_SYCN)) {
                                mHandler.removeMessages(GET_CUR_SYCN);
                            }
                            mHandler.sendEmptyMessageDelayed(GET_CUR_SYCN, 1000);
                        } else {
                            mManager.sendGetMppCmd(mGlobalSetting.getCameraIndex());
                        }
                    }
                    break;

                case SET_VIDEO_SIZE:
                    if (retCode == 200) {
                        // After a size change the MPP is read again so GET_MPP refreshes the
                        // displayed resolution.
                        mManager.sendGetMppCmd(mGlobalSetting.getCameraIndex());
                    }
                    break;
            }
        }
    };
	
}
