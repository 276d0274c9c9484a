/*
 * Presenter for one settings list: the view supplies the item kind, the current selection and the
 * option strings, and setPosition either sends the matching camera command or applies a setting
 * locally. Camera commands leave the choice in mTryIndex until the reply: code 200 commits it and
 * reports success, any other code reports failure. Photo resolution outside video mode, shutter
 * mode and operation parameter commit immediately. getShieldIndex tells the view which option must
 * be blocked given the current bitrate or resolution.
 */
package com.sydalix.controller.presenter.activity;

import android.content.Context;

import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.activity.CameraParamsSetingCallBack;

import org.json.JSONObject;

public class CameraParamsSetingPresenter {
	private Context mContext = null;
	private CameraParamsSetingCallBack mCallBack = null;
	private int mCurItemIndex = 0;
	private int mCurSelectIndex = 0;
	/**
	 * Choice waiting for the camera's reply; it becomes mCurSelectIndex only on success.
	 */
	private int mTryIndex = 0;
	private CameraControlManage mManager = null;
	private String[] mData = null;

	public CameraParamsSetingPresenter(Context context, CameraParamsSetingCallBack callback){
		mContext = context;
		mCallBack = callback;
		mManager = new CameraControlManage(context,mCameraDataCallBack,Constans.CAMERAPARAMS_SETING_CMD);

	}
	
	public void setCurSelectIndex(int Index){

		mCurSelectIndex = Index;
	}
	
	public void setCurItemIndex(int Index){

		mCurItemIndex = Index;
	}

	public void onDestroy(){
		mManager.removeCallBack();
	}
	
	public void setData(String[] Data){
		mData = Data;
	}
	
	/**
	 * Reselecting the current entry does nothing. mData must be set first, since the position
	 * indexes it directly.
	 */
	public void setPosition(int Position){

		if(Position==mCurSelectIndex) {
			return;
		}
		mTryIndex = Position;
		switch(mCurItemIndex){

		case SettingActivityPresenter.PICTURE_PROFILE:
			mManager.sendSetPictureProfile(mData[Position]);
			break;
		case SettingActivityPresenter.PICTURE_FORMAT:
			mManager.sendsSetPictureFormat(mData[Position].toUpperCase());
			break;
		case SettingActivityPresenter.VIDEO_SIZE:
			// camera mode 1: video recording
			if(GlobalSettings.getInstance().getCameraMode() != Constans.CAMERA_MODE_VIDEO) {
				GlobalSettings.getInstance().setTemporaryResolution(mTryIndex);
				mCurSelectIndex = mTryIndex;
                mCallBack.setSuccess(mTryIndex);
			}else {
				String VideoSize = mData[Position];
				// Takes the text between '/' and "fps", so an entry "a/25fps" yields 25; entries
				// without both markers make substring or parseInt throw.
				String Fps = VideoSize.substring(VideoSize.indexOf('/')+1, VideoSize.indexOf("fps"));
				int iFps = Integer.parseInt(Fps);
				// In Wi-Fi mode the size is sent only while the heartbeat reports "Idle"; if
				// nothing is sent no reply comes and the selection stays. setSetFps(true) is set
				// either way.
				if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE &&
						HeartBeat.getInstance(mContext).getHeartBeatData().BusinussMode.equals("Idle")) {
					mManager.sendSetVideoSize(DataFormatUtil.getVideoSizeByIndex(Position), iFps);
				}else if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
						mManager.sendSetVideoSize(DataFormatUtil.getVideoSizeByIndex(Position), iFps);
				}
				
				GlobalSettings.getInstance().setSetFps(true);
			}
			break;
			
		case SettingActivityPresenter.VIDEO_BITRATE:
			if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE &&
					HeartBeat.getInstance(mContext).getHeartBeatData().BusinussMode.equals("Idle")) {
				// Uses the number before the first space, e.g. an entry "60 x" sends 60.
				mManager.sendSetVideoBitrate(Integer.parseInt(mData[Position].split(" ")[0]));
			}else if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
				mManager.sendSetVideoBitrate(Integer.parseInt(mData[Position].split(" ")[0]));
			}
			break;
			
		case SettingActivityPresenter.SHUTTER_MODE:
			GlobalSettings.getInstance().setShutterMode(mTryIndex);
			mCurSelectIndex = mTryIndex;
            mCallBack.setSuccess(mTryIndex);
				break;
			
		case SettingActivityPresenter.VIDEO_ENCODE:
			if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE &&
					HeartBeat.getInstance(mContext).getHeartBeatData().BusinussMode.equals("Idle")) {
				mManager.sendSetVideoEncode(mData[Position]);
			}else if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
				mManager.sendSetVideoEncode(mData[Position]);
			}
			break;

		case SettingActivityPresenter.TIME_LAPSE:
			// Strips every "s", so "10s" sends 10.
			mManager.sendSetTime_Lapse(Integer.parseInt(mData[Position].replace("s", "")));
			break;

		case SettingActivityPresenter.OPERATION_PARAMETER:
			Util.setDefaultParameterMode(mTryIndex);
			mCurSelectIndex = mTryIndex;
            mCallBack.setSuccess(mTryIndex);
			break;
		}

	}

	private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {
		@Override
		public void DataCallBack(final int cmdType, final int retCode, final JSONObject result) {
				// The command type is ignored; every reply settles the pending choice the same
				// way.
				if(200==retCode) {
                    mCurSelectIndex = mTryIndex;
                    mCallBack.setSuccess(mCurSelectIndex);
				}else {
                  mCallBack.setFailure();
				}

		}
	};
	
	/**
	 * Returns -1 when nothing is blocked. For video size, bitrate 100 blocks index 0 on OBSIDIANR
	 * and index 1 otherwise; for bitrate, index 1 is blocked when the resolution index is 0 on
	 * OBSIDIANR or 1 otherwise.
	 */
	public int getShieldIndex(){
		int ShieldIndex = -1;
		
		if(mCurItemIndex==SettingActivityPresenter.VIDEO_SIZE){
			if(GlobalSettings.getInstance().getMpp().mEncodeParm.BitRate == 100) {
				if(CameraManager.CameraType == CameraManager.OBSIDIANR){
					ShieldIndex = 0;
				}else {
					ShieldIndex = 1;
				}
					
			}
		}
		
		if(mCurItemIndex==SettingActivityPresenter.VIDEO_BITRATE){
			int VideoSize = getVideoSize();
			if(CameraManager.CameraType == CameraManager.OBSIDIANR){
				if(VideoSize == 0)
					ShieldIndex = 1;
			}else {
				if(VideoSize == 1)
					ShieldIndex = 1;
			}
		}
		
		return ShieldIndex;
	}
	
	private int getVideoSize() {
		int ret = DataFormatUtil.getVideoSizeIndex();
		// A temporary resolution other than -1 takes precedence over the camera's reported index.
		if(GlobalSettings.getInstance().getTemporaryResolution() != -1) {
			ret = GlobalSettings.getInstance().getTemporaryResolution();
		}
		return ret;
	}

}
