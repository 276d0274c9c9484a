/*
 * Runs a camera control screen: a picker chooses time-lapse, video, single photo or multi DNG, and
 * one action button starts and stops capture. Each state change funnels into setActionIcon, which
 * locks or frees the controls, sets icons and counter text for the mode, sends capture commands
 * through ShootPresenter, and writes mode and shoot state back to the GlobalSettings singleton.
 * Clicks advance mShootState locally, while callbacks such as changeShootState and
 * switchShootModeUI set it from outside. A Handler drives a long-exposure countdown and a delayed
 * picker unlock, and onDestroy clears both.
 */
package com.sydalix.controller.view.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.presenter.fragment.ShootPresenter;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.activity.CameraActivity;
import com.sydalix.controller.view.animation.PickerView;
import com.sydalix.controller.view.callback.fragment.ShootCallback;
import com.sydalix.controller.view.dialog.TemplateDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShootFragment extends BaseFragment implements Constans, ShootCallback
{
	private ImageView mImageAction = null;
	private ImageButton mImageSetting = null;
	// 0: time-lapse, 1: video, 2: single photo, 3: multi DNG
	private int cameraMode = CAMERA_MODE_VIDEO;
	private PickerView mShootMode = null;
	/**
	 * Shoot cycle step: 0 idle, 1 start requested with the action button locked, 2 running with
	 * the button open to stop, 3 stop requested; time-lapse and video commands go out in steps 1
	 * and 3.
	 */
	private int mShootState = 0;
	private String[] mShootModeArray = null;
	private ShootPresenter mPresenter = null;
	private GlobalSettings mGlobalSetting = null;
	private TextView mCameraShootData = null;
	private HeartBeat mHeartBeat = null;
	private ImageView mShootTip = null;
	private AnimationDrawable mAnimationDrawable = null;
	/**
	 * Lapse interval the cached mAnimationDrawable was built for; setShootState rebuilds the
	 * animation only when the configured interval differs from it.
	 */
	private int mLapseTime = 4;
	private ImageButton mTvPreset = null;
	private ImageButton mImagePicture = null;
	private TextView mTvLongExposure = null;
	/**
	 * Seconds left in the long-exposure countdown, loaded from CameraManager.LongExposureTime and
	 * decremented by each PHOTO_COUNTDOWN message.
	 */
	private int mLongExposure = 0;
	private int Count = 0;
	private static final int PHOTO_COUNTDOWN = 100;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_shoot, container, false);
		mPresenter = new ShootPresenter(getActivity(), this);

		// initData writes into views that initView binds, and the listeners call the presenter
		// created above, so this order is required.
		initView(view);
		initData();
		setListener();

		return view;
	}

    @Override
    public void onDestroy() {
        mPresenter.onDestroy();
        // Pending countdown ticks and the delayed picker unlock are removed so none reach the
        // views after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initView(View view) {
		mImageAction = (ImageView) view.findViewById(R.id.img_action);
		mImageSetting = (ImageButton) view.findViewById(R.id.img_setting);
		mShootMode = (PickerView) view.findViewById(R.id.shoot_mode);
		// The counter text and the hint image belong to the host activity's layout, not this
		// fragment's view, so they are looked up through getActivity().
		mCameraShootData = (TextView) getActivity().findViewById(R.id.camera_shoot_data);
		mShootTip = (ImageView) getActivity().findViewById(R.id.image_shoot_tip);
		mTvPreset = (ImageButton) view.findViewById(R.id.img_preset);
		mImagePicture = (ImageButton) view.findViewById(R.id.img_picture);
		mTvLongExposure = (TextView) view.findViewById(R.id.long_exposure_tv);

        // The mode picker stays locked while global preview is active.
        if (CameraActivity.isGlobalPreview)
            mShootMode.setFocusable(false);
	}

	private void initData() {
		mGlobalSetting = GlobalSettings.getInstance();
		mHeartBeat = HeartBeat.getInstance(getActivity());
		mShootModeArray = Util.getStringArrayById(R.array.shoot_mode);
		// Each picker row is a map holding its position and the display string from the shoot_mode
		// array.
		List<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mShootModeArray.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("pickerview_index", i);
			item.put("pickerview_value", mShootModeArray[i]);
			arrayList.add(item);
		}
		mShootMode.setData(arrayList);
		// The stored mode is applied first; a known Mpp.AppMode string then overrides it, and an
		// unknown string leaves the stored mode in place.
		cameraMode = mGlobalSetting.getCameraMode();
		mShootMode.setSelected(cameraMode);

		Mpp mpp = mGlobalSetting.getMpp();
		if (null != mpp) {
			if (null != mpp.AppMode) {
				if (mpp.AppMode.equals("Photo_Single")) {
					cameraMode = CAMERA_MODE_PHOTO;
					// Photo and time-lapse modes set a temporary resolution from the current video
					// size index.
					mGlobalSetting.setTemporaryResolution(DataFormatUtil.getVideoSizeIndex());
				} else if (mpp.AppMode.equals("Photo_Lapse")) {
					cameraMode = CAMERA_MODE_TIME_LAPSE;
					mGlobalSetting.setTemporaryResolution(DataFormatUtil.getVideoSizeIndex());
				} else if (mpp.AppMode.equals("Record")) {
					cameraMode = CAMERA_MODE_VIDEO;
				} else if (mpp.AppMode.equals("MultiDng")) {
					cameraMode = CAMERA_MODE_MULTIDNG;
				}
			}

			mShootMode.setSelected(cameraMode);
			setActionIcon(false);
			// Stamping the time here makes the shutter ignore presses for 2 seconds after the
			// fragment loads with an Mpp, except in WIFI mode.
			mLastClickTime = System.currentTimeMillis();
		}

		// The shared counter shows elapsed record time for video, the photo count for photo and
		// multi DNG, and the lapse count for time-lapse; the gallery button is shown only in WIFI
		// mode.
		if (cameraMode == CAMERA_MODE_VIDEO) {
			mCameraShootData.setText(Util.FormatTime(mHeartBeat.getRecordTime()));
		} else if (cameraMode == CAMERA_MODE_PHOTO || cameraMode == CAMERA_MODE_MULTIDNG) {
			if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE){
				mImagePicture.setVisibility(View.VISIBLE);
			}
			mCameraShootData.setText(mHeartBeat.getPhotoCount() + "");
		} else  if (cameraMode == CAMERA_MODE_TIME_LAPSE){
			if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE){
				mImagePicture.setVisibility(View.VISIBLE);
			}
			mCameraShootData.setText(mHeartBeat.getLapseCount() + "");
		}
	}

	/**
	 * Time of the last accepted shutter click or mode switch, used by the 2-second click filter.
	 */
	private long mLastClickTime = 0;
	private void setListener() {
		mShootMode.setOnSelectListener(new PickerView.onSelectListener() {

			@Override
			public void onSelect(int Index) {
				// The app-switch command is sent only when the picked index differs from the
				// stored mode, and that also restarts the click filter window.
				if (Index != GlobalSettings.getInstance().getCameraMode()){
					mPresenter.setAppSwitchMode(Index);
					mLastClickTime = System.currentTimeMillis();
				}
				// setActionIcon(false) at the end of each case stores the new mode in
				// GlobalSettings and notifies the callback.
				switch (Index) {
					case CAMERA_MODE_TIME_LAPSE:
						if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE){
							mImagePicture.setVisibility(View.VISIBLE);
						}
						mImageAction.setImageResource(R.drawable.btn_time_lapse_selector);
						cameraMode = CAMERA_MODE_TIME_LAPSE;
						setActionIcon(false);
						break;
					case CAMERA_MODE_VIDEO:
						mImagePicture.setVisibility(View.INVISIBLE);
						mImageAction.setImageResource(R.drawable.btn_video_selector);
						cameraMode = CAMERA_MODE_VIDEO;
						setActionIcon(false);
						break;
					case CAMERA_MODE_PHOTO:
						if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE){
							mImagePicture.setVisibility(View.VISIBLE);
						}
						mImageAction.setImageResource(R.drawable.btn_photo_selector);
						cameraMode = CAMERA_MODE_PHOTO;
						setActionIcon(false);
						break;
					case CAMERA_MODE_MULTIDNG:
						if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE){
							mImagePicture.setVisibility(View.VISIBLE);
						}
						mImageAction.setImageResource(R.drawable.btn_photo_selector);
						cameraMode = CAMERA_MODE_MULTIDNG;
						setActionIcon(false);
						break;
				}
			}
		});
		mImageAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				long CurTime = System.currentTimeMillis();
				// ignore clicks within 2 seconds of the last one, unless in communication mode 1
				if ((CurTime - mLastClickTime) > 2000 || GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE){
					// Mode switches update this same stamp, so outside WIFI mode a shutter press
					// within 2 seconds of changing mode is dropped.
					mLastClickTime = CurTime;
					setNextClickState();
					setActionIcon(true);
				}

			}
		});
		mImageSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallBack.startSettingActivity();
			}
		});

		mImagePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no photos reported by the heartbeat a toast is shown instead of opening the
				// photo screen.
				if(HeartBeat.getInstance(getContext()).getPhotoCount() == 0){
					Util.showToast(R.string.str_sdcard_empty);
				}else {
					mCallBack.startPhotoActivity();
				}
			}
		});

		mTvPreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In WIFI mode the ISP values are requested again before the dialog opens.
				if(mGlobalSetting.getCommunicationMode() == GlobalSettings.WIFI_MODE) {
					mPresenter.getAllISP();
				}

				TemplateDialog mPresetDialog = new TemplateDialog(getActivity());
				mPresetDialog.setCallBack(new TemplateDialog.DialogCallBack() {
					@Override
					public void onclickOk(String Content) {
						// A template is saved only when the ISP list holds exactly 6 entries; any
						// other size shows the parameters-not-obtained toast.
						if (mGlobalSetting.getISPList().size() == 6){
							if (mPresenter.saveTemplate(Content)) {
								Util.showToast(R.string.str_template_success);
							} else {
								Util.showToast(R.string.str_template_fail);
							}
						}else {
							Util.showToast(R.string.parameters_not_obtained);
						}
					}

					@Override
					public void onclickCancel() {

					}
				});
				mPresetDialog.show();
			}
		});
	}

	@Override
	public void updataFragmentData() {

	}

	@Override
	public void setGlobalPreviewState(boolean State) {
		// Leaving global preview unlocks the picker only when idle, so it stays locked during a
		// shot.
		if (State)
			mShootMode.setFocusable(false);
		else {
			if (mShootState == 0)
				mShootMode.setFocusable(true);
		}
		super.setGlobalPreviewState(State);
	}

	/**
	 * Transitions are 0 to 1, 1 to 0, 2 to 3 and 3 to 1; any other value is left unchanged.
	 */
	private void setNextClickState() {
		switch (mShootState) {
			case 0:
				mShootState = 1;
				break;
			case 1:
				mShootState = 0;
				break;
			case 2:
				mShootState = 3;
				break;
			case 3:
				mShootState = 1;
				break;
		}
	}

	@Override
	public void resetMediaPlayer() {
		mShootMode.setFocusable(false);
		// The picker is locked for 6 seconds, then camera parameters are requested and the picker
		// unlocks if no shot is in progress.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mCallBack.getCameraParameter();
				if(mShootState == 0){
					mShootMode.setFocusable(true);
				}
			}
		}, 6000);
	}

	@Override
	public void setLapsePhotoCount() {
		// Each counter update writes the shared text only when the stored mode matches, so a count
		// from another mode does not overwrite it.
		if(mGlobalSetting.getCameraMode() == CAMERA_MODE_TIME_LAPSE){
			mCameraShootData.setText(mHeartBeat.getLapseCount() + "");
		}
		super.setLapsePhotoCount();
	}

	@Override
	public void setPhotoCount() {
		if(mGlobalSetting.getCameraMode() == CAMERA_MODE_PHOTO || mGlobalSetting.getCameraMode() == CAMERA_MODE_MULTIDNG){
			mCameraShootData.setText(mHeartBeat.getPhotoCount() + "");
		}
		super.setPhotoCount();
	}

	@Override
	public void setRecordingTime() {
		if(mGlobalSetting.getCameraMode() == CAMERA_MODE_VIDEO){
			mCameraShootData.setText(Util.FormatTime(mHeartBeat.getRecordTime()));
		}
		super.setRecordingTime();
	}

	@Override
	public void changeShootState(int CameraMode, int ShootState) {
		super.changeShootState(CameraMode, ShootState);

		// In Bluetooth mode the report is ignored while the presenter's camera-state check returns
		// true.
		if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE && mPresenter.isGetCameraState())
			return;

		// A mode reported by the camera is adopted and shown in the picker; switching to video
		// sets the temporary resolution from the video size index.
		if (cameraMode != CameraMode){
			cameraMode = CameraMode;
			if (cameraMode == CAMERA_MODE_VIDEO) {
				mGlobalSetting.setTemporaryResolution(DataFormatUtil.getVideoSizeIndex());
			}
			mShootMode.setSelected(cameraMode);
		}
		mShootState = ShootState;
		setActionIcon(false);
	}

	@Override
	public void changeShootMode() {
		// mShootMode is null until onCreateView has bound the views, so earlier calls do nothing.
		if(mShootMode != null){
			mShootMode.setSelected(GlobalSettings.getInstance().getCameraMode());
			cameraMode = GlobalSettings.getInstance().getCameraMode();
			mPresenter.setAppSwitchMode(cameraMode);
			setActionIcon(false);
		}

	}
	/**
	 * Cleared after the first setActionIcon call, so the first mode change passes false to
	 * switchShootMode and later ones pass true.
	 */
	private boolean isFirstLoad = true ;

	/**
	 * Applies mShootState and cameraMode to every control; bSendCmd is true only from a shutter
	 * click and gates the photo and multi DNG commands.
	 */
	private void setActionIcon(boolean bSendCmd) {
		// State 0 frees the settings, gallery and preset controls; states 1 and 2 lock them, and
		// the action button is locked only in state 1.
		switch (mShootState) {
			case 0:
				mImageSetting.setClickable(true);
				mImageSetting.setAlpha(255);
				if (mCallBack != null)
					mCallBack.setParameterIconClickState(true, false);
				mImageAction.setClickable(true);
				if (CameraActivity.isGlobalPreview == false)
					mShootMode.setFocusable(true);
				mImagePicture.setAlpha(255);
				mImagePicture.setClickable(true);
				mTvPreset.setVisibility(View.VISIBLE);
				mImageSetting.setImageResource(R.mipmap.btn_setting);
				break;
			case 1:
			case 2:
				if (cameraMode == CAMERA_MODE_PHOTO) {
					// A countdown already queued for this shot keeps running; a repeated refresh of
					// state 1 does not start another.
					if (mShootState == 1 && !mHandler.hasMessages(PHOTO_COUNTDOWN)) {
						// The countdown starts 2 seconds after the shot, and only in Manual
						// exposure with more than 1 second of exposure.
						mLongExposure = CameraManager.LongExposureTime;
						if (mGlobalSetting.getMainCamExMode().equals("Manual")
								&& mLongExposure > 1) {
							mHandler.sendEmptyMessageDelayed(PHOTO_COUNTDOWN, 2000);
						}
					}
				}
				mShootMode.setFocusable(false);
				mImageSetting.setClickable(false);
				mImageSetting.setAlpha(100);
				mImagePicture.setAlpha(100);
				mImagePicture.setClickable(false);
				mTvPreset.setVisibility(View.INVISIBLE);
				mCallBack.setParameterIconClickState(false, false);
				// In state 2 the action button stays clickable so the running capture can be
				// stopped.
				if (mShootState == 1)
					mImageAction.setClickable(false);
				else
					mImageAction.setClickable(true);
				break;
		}
		// Time-lapse and video commands depend only on the state, so any caller that sets state 1
		// or 3, including changeShootState, sends them again.
		switch (cameraMode) {
			case CAMERA_MODE_TIME_LAPSE:
				mShootTip.setImageResource(R.mipmap.img_photo_hint);
				mCameraShootData.setText(mHeartBeat.getLapseCount() + "");
				switch (mShootState) {
					case 0:
						mImageAction.setImageResource(R.mipmap.btn_timelapse_nor);
						break;
					case 1:
						mPresenter.sendCtrlAction(PHOTO_LAPSE_ON);
						mImageAction.setImageResource(R.mipmap.btn_timelapse_disable);
						break;
					case 2:
						// State 2 in time-lapse shows the looping animation sized to the lapse
						// interval.
						setShootState();
						break;
					case 3:
						mPresenter.sendCtrlAction(PHOTO_LAPSE_OFF);
						mImageAction.setImageResource(R.mipmap.btn_timelapse_disable);
						break;
				}

				break;
			case CAMERA_MODE_VIDEO:
				mShootTip.setImageResource(R.mipmap.img_video_hint);
				mCameraShootData.setText(Util.FormatTime(mHeartBeat.getRecordTime()));
				switch (mShootState) {
					case 0:
						mImageAction.setImageResource(R.mipmap.btn_video_nor);
						break;
					case 1:
						mPresenter.sendCtrlAction(RECORD_ON);
						mImageAction.setImageResource(R.mipmap.btn_video_disable);
						break;
					case 2:
						mImageAction.setImageResource(R.mipmap.btn_video_pause);
						break;
					case 3:
						mPresenter.sendCtrlAction(RECORD_OFF);
						mImageAction.setImageResource(R.mipmap.btn_video_disable);
						break;
				}
				break;
			case CAMERA_MODE_PHOTO:
				// Single photo sends its command only on a shutter click, never on a refresh.
				if (bSendCmd) {
					mPresenter.sendCtrlAction(PHOTO_SINGLE);
				}

				mShootTip.setImageResource(R.mipmap.img_photo_hint);
				mCameraShootData.setText(mHeartBeat.getPhotoCount() + "");
				switch (mShootState) {
					case 0:
						mImageAction.setImageResource(R.mipmap.btn_photo_nor);
						// CanbackPerview is true only while idle, and state 1 clears it during the
						// shot.
						CameraManager.CanbackPerview = true;
						break;
					case 1:
						CameraManager.CanbackPerview = false;
						mImageAction.setImageResource(R.mipmap.btn_photo_pre);
						break;
				}
				break;
			case CAMERA_MODE_MULTIDNG:
				if (bSendCmd) {
					// Multi DNG sends control action 5 on a shutter click.
					mPresenter.sendCtrlAction(5);
				}

				mShootTip.setImageResource(R.mipmap.img_photo_hint);
				mCameraShootData.setText(mHeartBeat.getPhotoCount() + "");
				switch (mShootState) {
					case 0:
						mImageAction.setImageResource(R.mipmap.btn_photo_nor);
						CameraManager.CanbackPerview = true;
						break;
					case 1:
						CameraManager.CanbackPerview = false;
						mImageAction.setImageResource(R.mipmap.btn_photo_pre);
						break;
				}
				break;
		}
		// When the local mode differs from the stored one, it is saved and the activity is told to
		// switch mode and re-enable the parameter icons.
		if(cameraMode != GlobalSettings.getInstance().getCameraMode()){
			mGlobalSetting.setCameraMode(cameraMode);
			mCallBack.switchShootMode(cameraMode, !isFirstLoad);
			mCallBack.setParameterIconClickState(true, true);
		}

		isFirstLoad = false;
		// The shoot state is saved on each call, so GlobalSettings always holds the latest step.
		mGlobalSetting.setShootState(mShootState);
	}

	private void setShootState() {
		// A lapse interval of zero or less falls back to 4 seconds.
		int Time = mGlobalSetting.getMpp().mCtrlSetting.LapseTime;
		if (Time <= 0)
			Time = 4;
		// The drawable is rebuilt only when the interval changes or none exists yet, otherwise the
		// cached one restarts.
		if (Time != mLapseTime || mAnimationDrawable == null) {
			mLapseTime = Time;
			mAnimationDrawable = getAnimationDrawableByTime(mLapseTime);
		}
		mImageAction.setImageDrawable(mAnimationDrawable);
		mAnimationDrawable.start();
	}
	private int[] imageId = { R.mipmap.image_01, R.mipmap.image_02,
			R.mipmap.image_03, R.mipmap.image_04, R.mipmap.image_05,
			R.mipmap.image_06, R.mipmap.image_07, R.mipmap.image_08,
			R.mipmap.image_09, R.mipmap.image_10, R.mipmap.image_11,
			R.mipmap.image_12, R.mipmap.image_13, R.mipmap.image_14,
			R.mipmap.image_15, R.mipmap.image_16, R.mipmap.image_17,
			R.mipmap.image_18, R.mipmap.image_19, R.mipmap.image_20,
			R.mipmap.image_21, R.mipmap.image_22, R.mipmap.image_23,
			R.mipmap.image_24, R.mipmap.image_25, R.mipmap.image_26,
			R.mipmap.image_27, R.mipmap.image_28, R.mipmap.image_29,
			R.mipmap.image_30, R.mipmap.image_31, R.mipmap.image_32,
			R.mipmap.image_33, R.mipmap.image_34, R.mipmap.image_35,
			R.mipmap.image_36, R.mipmap.image_37, R.mipmap.image_38,
			R.mipmap.image_39, R.mipmap.image_40, R.mipmap.image_41,
			R.mipmap.image_42, R.mipmap.image_43, R.mipmap.image_44,
			R.mipmap.image_45, R.mipmap.image_46, R.mipmap.image_47,
			R.mipmap.image_48, };
	/**
	 * Each of the 48 frames lasts Time/24 seconds, so one cycle takes twice the lapse interval;
	 * for Time 4 each frame is cast to 166 ms, giving 7968 ms per loop.
	 */
	private AnimationDrawable getAnimationDrawableByTime(int Time) {
		AnimationDrawable animationDrawable = new AnimationDrawable();
		for (int i = 0; i < imageId.length; i++) {
			animationDrawable.addFrame(getResources().getDrawable(imageId[i]),
					(int) (((float) Time / 24) * 1000));
		}
		animationDrawable.setOneShot(false);
		return animationDrawable;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PHOTO_COUNTDOWN:
					if (mTvLongExposure.getVisibility() == View.INVISIBLE)
						mTvLongExposure.setVisibility(View.VISIBLE);
					// The current value is shown and then decremented; for a 3-second exposure the
					// ticks show 3, 2, 1, then 0 is set and hidden in the same tick because the
					// counter reaches -1.
					mTvLongExposure.setText(mLongExposure-- + "");
					if (mLongExposure >= 0) {
						mHandler.sendEmptyMessageDelayed(PHOTO_COUNTDOWN, 1000);
					} else {
						mTvLongExposure.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void switchShootModeUI(int shootState) {
		mShootState = shootState;
		setActionIcon(false);
	}
}
