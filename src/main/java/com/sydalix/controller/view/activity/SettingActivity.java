/*
 * Shows the camera settings list supplied by the presenter and, over it, one overlay used for both
 * app and firmware updates. A tapped row goes to the presenter, which calls back through
 * SettingCallBack to open child screens with startActivityForResult. Their results come back by
 * request code and are passed on to the presenter. The overlay is driven by mCurUpdateState, which
 * picks app or firmware, and by mUpdateUIShow, which blocks the back key and stops onResume from
 * restarting the heartbeat. The presenter reports progress, failure and success through callbacks,
 * and success sets UpgradeComplete so the overlay's single button restarts the task at
 * ConnectModeActivity.
 */
package com.sydalix.controller.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.presenter.activity.SettingActivityPresenter;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.adapter.CameraSettingAdapter;
import com.sydalix.controller.view.callback.activity.SettingCallBack;

public class SettingActivity extends Activity implements SettingCallBack{

    /**
     * Keys for the extras bundle built in startCameraParamsSetingActivity.
     */
    public static final String ARRY_DATA = "arry_data";
    public static final String CURRENT_SELECT_INDEX = "current_select_index";
    public static final String ITEM_INDEX = "item_index";
    public static final String ITEM_TITLE = "item_title";

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult, so each must
     * be distinct.
     */
    private final int CAMERA_PARAMS_SETING_ACTIVITY_CALL_BACK = 10;
    private final int CAMERA_TIME_ACTIVITY_CALL_BACK = 11;
    private final int CAMERA_TEMPLATE_ACTIVITY_CALL_BACK = 12;

    private ListView mCameraSetting = null;
    private TextView mTitleBarName = null;
    private Button mBtnBack = null;
    private CameraSettingAdapter mCameraSettingAdapter = null;
    private SettingActivityPresenter mPresenter = null;
    private TextView mUpdateTitle = null;
    private TextView mUpdateContent = null;
    private Button mBtnCancle = null;
    private Button mBtnUpgrade = null;
    private Button mBtnUpgradeCancle = null;
    private LinearLayout mTwoButton = null;
    private ProgressBar mProgressbar = null;
    private View mWhetherUpdate = null;
    private View mLayoutUpdateOk = null;
    private Button mBtnUpdateOk = null;
    private boolean mUpdateUIShow = false; //判断UI"是否立即升级"显示;
    private final static int APK_UPDATE_MODE = 1;
    private final static int FIRMWARE_UPDATE_MODE = 2;
    private int mCurUpdateState = APK_UPDATE_MODE; //升级标志
    /**
     * This handler is created as a field while the activity is built on the main thread, so
     * Runnables posted from updateFail run on that thread.
     */
    private Handler mHandler = new Handler();
    private boolean UpgradeComplete = false; //判断是否升级完成
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initView();
        // The presenter must exist before initData, because initData asks it for the camera data
        // that backs the adapter.
        mPresenter = new SettingActivityPresenter(this,this);
        initData();
        setListener();
    }

    private void initView()
    {
        mCameraSetting = (ListView) findViewById(R.id.camera_setting);
        mTitleBarName = (TextView) findViewById(R.id.title_bar_name);
        mBtnBack = (Button) findViewById(R.id.image_back);

        mUpdateTitle = (TextView)findViewById(R.id.waring_title);
        mUpdateContent = (TextView)findViewById(R.id.warning_content);
        mBtnCancle = (Button)findViewById(R.id.button_no);
        mBtnUpgrade = (Button)findViewById(R.id.button_ok);
        mBtnUpgradeCancle = (Button)findViewById(R.id.button_cancel);
        mTwoButton = (LinearLayout)findViewById(R.id.two_button);
        mProgressbar = (ProgressBar)findViewById(R.id.update_probar);
        mWhetherUpdate = findViewById(R.id.whether_update);
        mLayoutUpdateOk = findViewById(R.id.layout_update_ok);
        mBtnUpdateOk = (Button)findViewById(R.id.btn_update_0k);
    }

    private void initData()
    {
        Util.setCurActivity(this);
        // Templates are loaded into dbaseManager every time this screen is created.
        dbaseManager.getInstance(this).LoadAllTemplate();
        mTitleBarName.setText(Util.getStringById(R.string.global_setting));

        mCameraSettingAdapter = new CameraSettingAdapter(this,mPresenter.getCameraData());
        mCameraSetting.setAdapter(mCameraSettingAdapter);
    }

    private void setListener() {
        mCameraSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only the position is passed; the presenter decides which action fits it and
                // opens child screens through the SettingCallBack methods below.
                mPresenter.startSetParams(position);
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mBtnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag lets the back key work again and lets the next onResume
                // restart the heartbeat.
                mUpdateUIShow = false;
                mWhetherUpdate.setVisibility(View.GONE);
            }
        });

        mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is switched to its 0% in-progress state before the update is
                // started, so progress callbacks update a visible bar.
                disPlayUpgradingUI();
                // The mode was set by updateAPP or updateFirmware, whichever one opened the
                // overlay.
                if(mCurUpdateState == APK_UPDATE_MODE)
                    mPresenter.updateApk();
                else
                    mPresenter.updateFirmware();
            }
        });
        mBtnUpgradeCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After success this button reads OK; it clears the update flag and starts
                // ConnectModeActivity with CLEAR_TASK and NEW_TASK, which removes this activity
                // and the rest of its task.
                if(UpgradeComplete) {
                    DataManager.getInstance().clearUpdateFlag();
                    Intent intent = new Intent(SettingActivity.this, ConnectModeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // Before success the same button cancels: it stops the download, hides the
                    // overlay and frees the back key.
                    mUpdateUIShow = false;
                    mPresenter.stopDownLoad();
                    mWhetherUpdate.setVisibility(View.GONE);
                }
            }
        });

        mBtnUpdateOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Puts the overlay into its in-progress state; the percent sign is appended after
     * String.format, so a value of 0 ends the text with "0%".
     */
    public void disPlayUpgradingUI()
    {
        mUpdateTitle.setText(Util.getStringById(R.string.upgrading));
        if(mCurUpdateState == FIRMWARE_UPDATE_MODE)
            mUpdateContent.setText(String.format(Util.getStringById(R.string.upgrading_content),0)+"%");
        else
            mUpdateContent.setText(String.format(Util.getStringById(R.string.downloading_content),0)+"%");
        // The two-button row is made invisible, so during the update only the cancel button can be
        // pressed.
        mTwoButton.setVisibility(View.INVISIBLE);
        mBtnUpgradeCancle.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.VISIBLE);
        mProgressbar.setProgress(0);
    }

    @Override
    protected void onResume() {
        Util.EnterPreview = false;
        mPresenter.startTime();
        // The heartbeat is not restarted while the update overlay is up, but onPause always stops
        // it.
        if(!mUpdateUIShow){
            HeartBeat.getInstance(this).startHeartBeat();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        mPresenter.stopTime();
        HeartBeat.getInstance(this).stopHeartBeat();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While mUpdateUIShow is true the back key is consumed by returning true, so the overlay
        // cannot be closed with it; other keys take the default path.
        if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            if(mUpdateUIShow)
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A params result hands its resultCode to the presenter, and a return from
        // TemplateActivity triggers getMpp; the time screen's request code has no branch here.
        if(CAMERA_PARAMS_SETING_ACTIVITY_CALL_BACK == requestCode)
        {
            mPresenter.setParams(resultCode);
        }
        else if(CAMERA_TEMPLATE_ACTIVITY_CALL_BACK == requestCode)
        {
            mPresenter.getMpp();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startCameraParamsSetingActivity(int ItemIndex, String itemTitle, int currentSelectIndex, String[] Data) {
        Intent intent = new Intent(this,CameraParamsSetingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(ITEM_INDEX,ItemIndex);
        bundle.putString(ITEM_TITLE,itemTitle);
        bundle.putInt(CURRENT_SELECT_INDEX,currentSelectIndex);
        // A String[] is Serializable, so it can be stored with putSerializable.
        bundle.putSerializable(ARRY_DATA,Data);
        intent.putExtras(bundle);
        this.startActivityForResult(intent,CAMERA_PARAMS_SETING_ACTIVITY_CALL_BACK);
    }

    @Override
    public void startCameraTimeActivity() {
        Intent intent = new Intent(this,CameraTimeActivity.class);
        this.startActivityForResult(intent,CAMERA_TIME_ACTIVITY_CALL_BACK);
    }

    @Override
    public void startTemplateActivity() {
        Intent intent = new Intent(this,TemplateActivity.class);
        this.startActivityForResult(intent,CAMERA_TEMPLATE_ACTIVITY_CALL_BACK);
    }

    @Override
    public void notifyData() {
        mCameraSettingAdapter.notifyDataSetChanged();
    }

    @Override
    public void displayUpdateProgress(int Progress)
    {
        // Progress is used both as the text value (42 gives "...42%") and as the bar value; the
        // bar's maximum is not set here.
        if(mCurUpdateState == FIRMWARE_UPDATE_MODE)
            mUpdateContent.setText(String.format(Util.getStringById(R.string.upgrading_content), Progress) + "%");
        else
            mUpdateContent.setText(String.format(Util.getStringById(R.string.downloading_content), Progress) + "%");
        mProgressbar.setProgress(Progress);
    }

    @Override
    public void updating() {
        // App mode hides the overlay and frees the back key; firmware mode swaps it for
        // layout_update_ok.
        if(mCurUpdateState==APK_UPDATE_MODE) {
            mUpdateUIShow = false;
            mWhetherUpdate.setVisibility(View.GONE);
        }
        else
        {
            mWhetherUpdate.setVisibility(View.GONE);
            mLayoutUpdateOk.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateFail(final String ErrorInfo) {
    	// Posting to mHandler makes reUpdateUI run on the main thread even when the presenter
    	// reports failure from another thread.
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				reUpdateUI(ErrorInfo);
			}
		});
    	
    }

    /**
     * Turns the overlay into a retry prompt: the upgrade button is relabelled retry, so pressing
     * it reruns the update in the current mode, and mUpdateUIShow blocks the back key again.
     */
    private void reUpdateUI(String ErrorInfo) {
    	mWhetherUpdate.setVisibility(View.VISIBLE);
        mLayoutUpdateOk.setVisibility(View.INVISIBLE);
        mUpdateTitle.setText(Util.getStringById(R.string.update_failed));
        mUpdateContent.setText(ErrorInfo);
        mBtnUpgrade.setText(Util.getStringById(R.string.retry));
        mUpdateUIShow = true;
		mTwoButton.setVisibility(View.VISIBLE);
        mBtnUpgradeCancle.setVisibility(View.INVISIBLE);
        mProgressbar.setVisibility(View.GONE);
	}

    @Override
    public void updateSucceed() {
    	// This flag changes what the mBtnUpgradeCancle click does, from cancel to restarting at
    	// ConnectModeActivity.
    	UpgradeComplete = true;
        mLayoutUpdateOk.setVisibility(View.INVISIBLE);
        mWhetherUpdate.setVisibility(View.VISIBLE);
        mUpdateTitle.setText(Util.getStringById(R.string.upgrade_success_title));
        mUpdateContent.setText(Util.getStringById(R.string.upgrade_success));
        mTwoButton.setVisibility(View.INVISIBLE);
        mBtnUpgradeCancle.setVisibility(View.VISIBLE);
        // The same button that cancels during the download is relabelled OK here.
        mBtnUpgradeCancle.setText(Util.getStringById(R.string.str_ok));
        mProgressbar.setVisibility(View.GONE);
    }

    @Override
    public void updateFirmware() {
        // The mode must be set before displayFirmwareUpdateUI, because that method picks its
        // content text by mode.
        mCurUpdateState = FIRMWARE_UPDATE_MODE;
        displayFirmwareUpdateUI();
    }

    /**
     * Shows the "upgrade now" prompt for both modes and sets mUpdateUIShow, which blocks the back
     * key and heartbeat restarts until the prompt is dismissed.
     */
    public void displayFirmwareUpdateUI(){
        mUpdateUIShow = true;
        mUpdateTitle.setText(Util.getStringById(R.string.upgrade_reminder));
        if(mCurUpdateState == APK_UPDATE_MODE)
            mUpdateContent.setText(Util.getStringById(R.string.upgrade_content_app));
        else
            mUpdateContent.setText(Util.getStringById(R.string.upgrade_content));
        // Restores the label that reUpdateUI may have changed to retry.
        mBtnUpgrade.setText(R.string.upgrade_now);
        mProgressbar.setVisibility(View.INVISIBLE);
        mBtnUpgradeCancle.setVisibility(View.INVISIBLE);
        mTwoButton.setVisibility(View.VISIBLE);
        mWhetherUpdate.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateAPP()
    {
        // Same prompt as the firmware path; only the content text and the action behind the
        // upgrade button differ.
        mCurUpdateState = APK_UPDATE_MODE;
        displayFirmwareUpdateUI();
    }

    @Override
    public void displaySDFormatUI(){
        // Started without a request code, so no result comes back to onActivityResult.
        startActivity(new Intent(this,SDFormatActivity.class));
    }

    @Override
    public void displaySDContentUI(){
        startActivity(new Intent(this,SDContentActivity.class));
    }
}
