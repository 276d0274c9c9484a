/*
 * Runs the full-screen shooting screen, which holds a preview fragment in one container and a
 * parameter panel (shoot, exposure or white balance) in another, picked by the camera setting
 * state in GlobalSettings. A first tap on the exposure or white-balance icon opens its panel. A
 * second tap cycles that parameter's sync state and sends it through the presenter. Fragments
 * report back through two callback objects. A broadcast receiver, added in onCreate and removed in
 * onDestroy, pushes device updates such as battery, SD, counts and mode changes into the current
 * fragments.
 */
package com.sydalix.controller.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.presenter.activity.CameraActiviyPresenter;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.sydalix.controller.view.callback.FragmentCallBack;
import com.sydalix.controller.view.callback.PreviewCallBack;
import com.sydalix.controller.view.callback.activity.CameraActivityCallBack;
import com.sydalix.controller.view.fragment.BaseFragment;
import com.sydalix.controller.view.fragment.BasePreviewFragment;
import com.sydalix.controller.view.fragment.ExposureFragment;
import com.sydalix.controller.view.fragment.PanoramaPreviewFragment;
import com.sydalix.controller.view.fragment.PreviewFragmentFactory;
import com.sydalix.controller.view.fragment.ShootFragment;
import com.sydalix.controller.view.fragment.WhiteBalanceFragment;

/**
 * 拍摄界面
 */

public class CameraActivity extends FragmentActivity implements CameraActivityCallBack, Constans {

    //界面上面布局控件
    private ImageView mImgExposure = null;
    private ImageView mImgWB = null;
    private ImageView mImgBack = null;
    private ImageView mImgBattery = null;
    private TextView mFrameRate = null;

    private GlobalSettings mGlobalSetting = null;
    //fragment
    private ShootFragment mShootFragment = null;
    private ExposureFragment mExposureFragment = null;
    private WhiteBalanceFragment mWhiteBalanceFragment = null;

    /**
     * The parameter panel now shown; switchFragment reassigns it, and it stays null until the
     * first switchFragment call.
     */
    private BaseFragment mBaseFragment = null;
    private BasePreviewFragment mPreviewFragment = null;
    private PanoramaPreviewFragment mPanoramaPreview = null;
    private CameraActiviyPresenter mPresenter = null;

    private View mlayoutStatistical = null;
    private ImageView mShootTip =null;

    private ImageView mGlobalPreview = null;

    /**
     * Time of the last accepted global-preview toggle, used to allow at most one toggle every 3000
     * ms; initData sets it, so taps in the first 3 s after creation are ignored.
     */
    public static long mCurTime = 0;

    /**
     * True while the panorama preview is shown; while it is set, the exposure and white-balance
     * icons only show a toast.
     */
    public static boolean isGlobalPreview = false;

    /**
     * Forces both exposure and white balance into sync, sending sync type 0 for exposure and 1 for
     * white balance only when that state actually changes, so repeated calls send nothing; the
     * icons are refreshed either way.
     */
    private void sycnEXAndWB() {
        if (mGlobalSetting.getExposureState() != GlobalSettings.EXPOSURE_SYNC) {
            mGlobalSetting.setExposureState(GlobalSettings.EXPOSURE_SYNC);
            mPresenter.sendSetSync(0);
        }
        if (mGlobalSetting.getWBState() != GlobalSettings.WB_SYNC) {
            mGlobalSetting.setWBState(GlobalSettings.WB_SYNC);
            mPresenter.sendSetSync(1);
        }
        setExposureIcon();
        setWbIcon();
    }
    /**
     * 片段回调接口的实现类
     */
    private FragmentCallBack mCallBack = new FragmentCallBack() {
        @Override
        public void cancel() {
            mImgExposure.setSelected(false);
            mImgWB.setSelected(false);
            mGlobalSetting.setCameraSettingState(GlobalSettings.SHOOT_STATE);
            mPreviewFragment.setCameraPreviewState(mGlobalSetting.getPreviewState());
            switchFragment();

        }

        @Override
        public void startSettingActivity() {
            startActivity(new Intent(CameraActivity.this, SettingActivity.class));
        }

        @Override
        public void switchShootMode(int Shootmode, boolean CutFlow) {
            if ((Shootmode == CAMERA_MODE_PHOTO) || (Shootmode == CAMERA_MODE_TIME_LAPSE)
                    || (Shootmode == CAMERA_MODE_MULTIDNG)) {
                displayVideoSize(mPresenter.getMaxResolution());
            } else {
                displayVideoSize(mPresenter.getCurResolution());
            }
            if (CutFlow && mPresenter.setVideoSize()) {
                mBaseFragment.resetMediaPlayer();
                mPreviewFragment.resetMediaPlayer();
            }
        }

        @Override
        public void getCameraParameter() {
            mPresenter.GetMppByIndex(mGlobalSetting.getCameraIndex());
        }

        @Override
        public void setEXAndWBSycn(boolean state) {
            sycnEXAndWB();
        }

        @Override
        public void startPhotoActivity() {
            startActivity(new Intent(CameraActivity.this, PhotoActivity.class));
        }

        @Override
        public void setParameterIconClickState(boolean State, boolean bJudgeState) {
            if (State) {
                mImgExposure.setClickable(true);
                mImgExposure.setAlpha(255);
                mImgWB.setClickable(true);
                mImgWB.setAlpha(255);
                if (bJudgeState && mGlobalSetting.getCameraMode() == CAMERA_MODE_PHOTO && getLongExposureState()) {
                    setEXAndWBSycn(true);
                }
            } else {
                mImgExposure.setClickable(false);
                mImgWB.setClickable(false);
                mImgExposure.setAlpha(100);
                mImgWB.setAlpha(100);
            }
        }
    };

    private PreviewCallBack mPreviewCallBack = new PreviewCallBack() {
        @Override
        public void displayFrameRate(boolean bDisplay) {
            if (bDisplay) {
                mFrameRate.setVisibility(View.VISIBLE);
            } else {
                mFrameRate.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void selectLens(int index) {
            mPresenter.GetMppByIndex(index);
        }

        @Override
        public void refreshData() {
            if (mGlobalSetting.getCameraMode() == CAMERA_MODE_PHOTO && getLongExposureState()) {
                sycnEXAndWB();
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isGlobalPreview = false;
        Util.EnterPreview = true;
        Util.setCurActivity(this);
        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        Util.gEnterMainActivity = true;
        initView();
        mPresenter = new CameraActiviyPresenter(this, this);
        initData();
        setListener();
        // Registered once here and released in onDestroy, so a resume does not add a second copy.
        registerReceiver();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mImgExposure = (ImageView) findViewById(R.id.btn_exposure);
        mImgWB = (ImageView) findViewById(R.id.btn_wb);
        mImgBack = (ImageView) findViewById(R.id.btn_list_back);
        mFrameRate = (TextView) findViewById(R.id.frame_rate);
        mImgBattery = (ImageView) findViewById(R.id.battery_icon);
        mlayoutStatistical = findViewById(R.id.layout_statistical);
        mShootTip = (ImageView) findViewById(R.id.image_shoot_tip);
        mGlobalPreview = (ImageView) findViewById(R.id.global_preview);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Starts the 3 s toggle throttle from creation time.
        mCurTime = System.currentTimeMillis();
        mGlobalSetting = GlobalSettings.getInstance();

        // The global-preview button is shown only in WiFi communication mode.
        if(mGlobalSetting.getCommunicationMode() == GlobalSettings.WIFI_MODE){
            mGlobalPreview.setVisibility(View.VISIBLE);
        }
        setExposureIcon();
        setWbIcon();
        mImgBattery.setImageLevel(mGlobalSetting.getPowerState());

        mPreviewFragment = PreviewFragmentFactory.getPreviewFragment();
        mPanoramaPreview = new PanoramaPreviewFragment();
        mPreviewFragment.setCallBack(mPreviewCallBack);
        // A failed commit is caught and only printed, leaving the preview container as it was.
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.preview_fragment, mPreviewFragment, "")
                    .commit();
        } catch (Exception e) {
            System.out.println("Fragment switch failure");
        }
        // Forces the shoot panel as the first panel, whatever setting state a previous screen left
        // behind.
        mGlobalSetting.setCameraSettingState(GlobalSettings.SHOOT_STATE);
        switchFragment();
    }

    /**
     * 设置控件监听器
     */
    private void setListener() {
        mImgExposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the panorama preview is shown, parameters cannot be changed.
                if(isGlobalPreview){
                    Util.showToast(R.string.str_parameter_unadjustable);
                }else{
                    // First tap opens the exposure panel and fetches the current camera's
                    // parameters; a tap while it is already open cycles the exposure sync state
                    // instead.
                    if (mGlobalSetting.getCameraSettingState() != GlobalSettings.EXPOSURE_SETTING_STATE) {
                        mImgExposure.setSelected(true);
                        mImgWB.setSelected(false);
                        mGlobalSetting.setCameraSettingState(GlobalSettings.EXPOSURE_SETTING_STATE);
                        mPreviewFragment.setCameraPreviewState(mGlobalSetting.getPreviewState());
                        mPresenter.GetMppByIndex(mGlobalSetting.getCameraIndex());
                        switchFragment();
                    } else {
                        // In photo mode with long exposure the state stays in sync and only a
                        // toast is shown.
                        if(mGlobalSetting.getCameraMode()==CAMERA_MODE_PHOTO && getLongExposureState()){
                            Util.showToast(R.string.long_exposure_sync);
                        }else{
                            mGlobalSetting.getNextExposureState();
                            mPresenter.sendSetSync(0);
                        }
                    }
                }
            }
        });

        mImgWB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isGlobalPreview){
                    Util.showToast(R.string.str_parameter_unadjustable);
                }else{
                    // Same two-tap rule as exposure, using the white-balance panel and sync type
                    // 1.
                    if (mGlobalSetting.getCameraSettingState() != GlobalSettings.WB_SETING_STATE) {
                        mImgExposure.setSelected(false);
                        mImgWB.setSelected(true);
                        mGlobalSetting.setCameraSettingState(GlobalSettings.WB_SETING_STATE);
                        mPreviewFragment.setCameraPreviewState(mGlobalSetting.getPreviewState());
                        mPresenter.GetMppByIndex(mGlobalSetting.getCameraIndex());
                        switchFragment();
                    } else {
                        if(mGlobalSetting.getCameraMode()==CAMERA_MODE_PHOTO && getLongExposureState()){
                            Util.showToast(R.string.long_exposure_sync);
                        }else{
                            mGlobalSetting.getNextWBState();
                            mPresenter.sendSetSync(1);
                        }
                    }
                }
            }
        });

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving is allowed only when CameraManager.CanbackPerview is set, the same rule
                // onKeyDown applies to the hardware back key.
                if (CameraManager.CanbackPerview) {
                    VersionUtil.resetFunctionControlFlag();
                    finish();
                } else {
                    Util.showToast(R.string.shotting_no_exit);
                }
            }
        });

        mGlobalPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long iTime = System.currentTimeMillis();
                // Taps within 3000 ms of the last accepted one are ignored: with mCurTime 10000, a
                // tap at 12500 (difference 2500) is dropped and a tap at 13000 is accepted,
                // setting mCurTime to 13000.
                if ((iTime - mCurTime) >= 3000) {
                    mCurTime = iTime;
                    if(isGlobalPreview){
                        isGlobalPreview = false;
                        mGlobalPreview.setImageResource(R.mipmap.icon_panorama_preview);
                        // Unlike the commits in initData and switchFragment, these commits are not
                        // wrapped in try.
                        getSupportFragmentManager().beginTransaction().replace(R.id.preview_fragment, mPreviewFragment, "")
                                .commit();
                    }else{
                        isGlobalPreview = true;
                        mGlobalPreview.setImageResource(R.mipmap.icon_sixlens);
                        getSupportFragmentManager().beginTransaction().replace(R.id.preview_fragment, mPanoramaPreview, "")
                                .commit();
                        // The frame-rate label is forced visible in panorama mode; returning to
                        // the lens preview leaves it as the preview callback last set it.
                        mFrameRate.setVisibility(View.VISIBLE);
                    }
                    // The current panel is told the new mode so it can adapt its controls.
                    mBaseFragment.setGlobalPreviewState(isGlobalPreview);
                }
            }
        });
    }

    /**
     * 设置曝光参数时 icon改变
     */
    private void setExposureIcon() {
        // Only the EXPOSURE_STATE and EXPOSURE_SYNC values change the icon; any other value leaves
        // it as it was.
        switch (mGlobalSetting.getExposureState()) {
            case GlobalSettings.EXPOSURE_STATE:
                mImgExposure.setImageResource(R.drawable.exposure_nor_selector);
                // In non-sync exposure, an EV-sync flag that canSetSycnEv(true) no longer allows
                // is switched off. The panel is refreshed only when the exposure panel is the one
                // open.
                if(mGlobalSetting.getExposureState() == GlobalSettings.EXPOSURE_STATE && mGlobalSetting.getSycnEv() ==GlobalSettings.SYCN_EV_ON && !(mGlobalSetting.canSetSycnEv(true))){
                    mGlobalSetting.setSycnEv(GlobalSettings.SYCN_EV_OFF);
                    if(mGlobalSetting.getCameraSettingState() == GlobalSettings.EXPOSURE_SETTING_STATE){
                        mBaseFragment.refreshSycnEvUI();
                    }
                }
                break;
            case GlobalSettings.EXPOSURE_SYNC:
                mImgExposure.setImageResource(R.drawable.exposure_sync_selector);
                break;
        }
    }

    /**
     * 设置白平衡参数时 icon改变
     */
    private void setWbIcon() {
        switch (mGlobalSetting.getWBState()) {
            case GlobalSettings.WB_STATE:
                mImgWB.setImageResource(R.drawable.wb_nor_selector);
                break;
            case GlobalSettings.WB_SYNC:
                mImgWB.setImageResource(R.drawable.wb_sync_selector);
                break;
        }
    }

    //判断切换哪个fragment
    private void switchFragment() {
        // Each panel is created on first use and then reused. If the state matches none of the
        // cases, the previous mBaseFragment is set up again.
        switch (mGlobalSetting.getCameraSettingState()) {
            case GlobalSettings.SHOOT_STATE:

                if (mShootFragment == null) {
                    mShootFragment = new ShootFragment();
                }
                // The statistics layout is visible only on the shoot panel; the hint image chooses
                // between video and photo by camera mode.
                mlayoutStatistical.setVisibility(View.VISIBLE);
                if(mGlobalSetting.getCameraMode()==CAMERA_MODE_VIDEO){
                    mShootTip.setImageResource(R.mipmap.img_video_hint);
                }else{
                    mShootTip.setImageResource(R.mipmap.img_photo_hint);
                }
                mBaseFragment = mShootFragment;
                break;
            case GlobalSettings.EXPOSURE_SETTING_STATE:

                if (mExposureFragment == null) {
                    mExposureFragment = new ExposureFragment();
                }
                mlayoutStatistical.setVisibility(View.INVISIBLE);
                mBaseFragment = mExposureFragment;
                break;
            case GlobalSettings.WB_SETING_STATE:

                if (mWhiteBalanceFragment == null) {
                    mWhiteBalanceFragment = new WhiteBalanceFragment();
                }
                mlayoutStatistical.setVisibility(View.INVISIBLE);
                mBaseFragment = mWhiteBalanceFragment;
                break;
        }
        // The callback is attached before the commit so the new panel can report back as soon as
        // it is attached.
        mBaseFragment.setCallBack(mCallBack);
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.camera_parameter, mBaseFragment, "")
                    .commit();
        } catch (Exception e) {
            System.out.println("Fragment switch failure");
        }
    }
    // 判断是否处于长曝光状态

    private boolean getLongExposureState() {
        // Long exposure means manual main-camera exposure with LongExposureTime above 1: a time of
        // 2 gives true, and 1 gives false.
        return mGlobalSetting.getMainCamExMode().equals("Manual") && (CameraManager.LongExposureTime > 1);
    }

    @Override
    protected void onDestroy() {
        Util.gEnterMainActivity = false;
        mPresenter.onDestroy();
        // Stops the heartbeat and releases the receiver that onCreate registered.
        HeartBeat.getInstance(this).stopHeartBeat();
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Heartbeat and product-info polling run only while the screen is in the foreground;
        // onResume starts them again.
        GetProductInfo.getInstance(this).stopGetProductInfo();
        HeartBeat.getInstance(this).stopHeartBeat();
        super.onPause();
    }
    @Override
    protected void onResume() {
        Util.EnterPreview = true;
        // The reset flag is cleared before the icons are refreshed, so one request leads to one
        // refresh.
        if (Util.RESET_EX_WB_FLAG) {
            Util.RESET_EX_WB_FLAG = false;
           resetExorWb();
        }
        HeartBeat.getInstance(this).startHeartBeat();
        GetProductInfo.getInstance(this).startGetProductInfo();
        // Fetches the parameters again on each resume so the panels reflect changes made on other
        // screens.
        mPresenter.GetMppByIndex(mGlobalSetting.getCameraIndex());
        super.onResume();
    }

    /**
     * 曝光参数 白平衡界面 故障回退 以及模式与模式切换的时候  Ev 与 wb的界面更新
     */
    private void resetExorWb(){
        setExposureIcon();
        setWbIcon();
    }

    private void registerReceiver() {

        // Listens for eight custom action strings; a sender must use exactly these strings for
        // SDReceiver to react.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_sd_state");
        filter.addAction("power_display_action");
        filter.addAction("statistical_photos_number_action");
        filter.addAction("recording_time_action");
        filter.addAction("change_shoot_mode_action");
        filter.addAction("retrieves_resolution_action");
        filter.addAction("lapse_photo_count_action");
        filter.addAction("sycn_change_state_action");
        registerReceiver(SDReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void unregisterReceiver() {
        unregisterReceiver(SDReceiver);
    }

    //接收主动回调的广播消息
    private BroadcastReceiver SDReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Dispatches on the action string; actions not listed here are ignored.
            if (intent.getAction().equals("action_refresh_sd_state")) {
                mPreviewFragment.refreshSdState();
            } else if (intent.getAction().equals("power_display_action")) {
                mImgBattery.setImageLevel(mGlobalSetting.getPowerState());
            } else if (intent.getAction().equals("statistical_photos_number_action")) {
                mBaseFragment.setPhotoCount();
            } else if (intent.getAction().equals("recording_time_action")) {
                mBaseFragment.setRecordingTime();
            } else if (intent.getAction().equals("change_shoot_mode_action")) {
                // Mode and state extras default to 0 when absent.
                int CameraMode = intent.getIntExtra("camera_mode", 0);
                int ShootState = intent.getIntExtra("shoot_state", 0);
                mBaseFragment.changeShootState(CameraMode, ShootState);
            } else if (intent.getAction().equals("retrieves_resolution_action")) {
                mPresenter.GetMppByIndex(mGlobalSetting.getCameraIndex());
            } else if (intent.getAction().equals("lapse_photo_count_action")) {
                mBaseFragment.setLapsePhotoCount();
            } else if (intent.getAction().equals("sycn_change_state_action")) {
                // A sync-state change runs the same full refresh as a parameter change reported by
                // the presenter.
                updateFragmentData();
            }

        }

    };

    /**
     * 按下back 是否可以退出Activity
     *
     * @param keyCode keyCode
     * @param event   keyEvent
     * @return 是否消耗此事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the activity stays open while shooting.
            // Otherwise the flag is reset and the default handling finishes the activity.
            if (!CameraManager.CanbackPerview) {
                Util.showToast(R.string.shotting_no_exit);
                return true;
            } else {
                VersionUtil.resetFunctionControlFlag();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 曝光 光圈 快门等参数改变 更新ui
     */
    @Override
    public void updateFragmentData() {
        // Icons are refreshed first, and then the open panel's icon and preview state, before the
        // fragments reload their data.
        resetExorWb();
        switchCameraStateUI();
        if (mBaseFragment != null) {
            mBaseFragment.updataFragmentData();
            mPreviewFragment.updateFragment();
        }
    }

    /**
     * 界面ui状态更换
     */
    private void switchCameraStateUI() {
        // The shoot state needs no icon or preview-state update here.
        switch (mGlobalSetting.getCameraSettingState()) {
            case GlobalSettings.EXPOSURE_SETTING_STATE:
                setExposureIcon();
                mPreviewFragment.setCameraPreviewState(mGlobalSetting.getPreviewState());
                break;
            case GlobalSettings.WB_SETING_STATE:
                setWbIcon();
                mPreviewFragment.setCameraPreviewState(mGlobalSetting.getPreviewState());
                break;
        }
    }

    @Override
    public void displayVideoSize(String VideoSize) {
        // Outside video mode only the text before '/' is kept when the slash is at index 2 or
        // later: "4K/30" becomes "4K", while "A/B" (slash at index 1) is shown unchanged. An empty
        // string and any text in video mode are shown as is.
        if ((mGlobalSetting.getCameraMode() != CAMERA_MODE_VIDEO) && (VideoSize.length() > 0)) {
            int index = VideoSize.indexOf('/');
            if (index > 1) {
                VideoSize = VideoSize.substring(0, index);
            }
        }
        mFrameRate.setText(VideoSize);
    }

    @Override
    public void changeShootMode() {
        // Forwarded only when a panel exists.
        if (mBaseFragment != null) {
            mBaseFragment.changeShootMode();
        }
    }
}
