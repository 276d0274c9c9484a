/*
 * Lists the detected cameras and, when one is tapped, checks camera firmware before opening
 * CameraActivity for preview. A tap either asks camera 1 for its version or, on the first tap,
 * asks cameras 1 to 6 and compares the replies once six arrive or a 4 s timeout fires. Versions
 * below Constans.ENFORCE_UPGRADE_CODE, or versions that differ, lead to an upgrade prompt;
 * otherwise an MPP request is sent, and its reply decides whether a stored template is applied
 * before preview. Upgrades run through CameraUpgradeUtil, whose callbacks drive a full-screen
 * overlay and a polling loop on mHandler that ends in success or a retry state. Flags such as
 * CheckClickable, bStartActivity, ForcedUpdate and UpgradeComplete are shared by the click
 * handlers, the callbacks and the handler.
 */
package com.sydalix.controller.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.bean.CameraDataInfo;
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.model.socket.CameraUpgradeUtil;
import com.sydalix.controller.model.socket.UpgradeViewCallBack;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.TimeTools;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.sydalix.controller.view.adapter.CameraListAdapter;
import com.sydalix.controller.view.animation.LoadingProgress;
import com.sydalix.controller.view.dialog.StyleDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 相机列表界面类
 */
public class CameraListActivity extends Activity {

    /**
     * Number of extra upgrade-state polls before giving up. The first poll runs 120 s after
     * transfer and each later one 10 s apart, so with 36 the failure screen appears at about 120 +
     * 36 × 10 = 480 s unless success is reported first.
     */
    private final int MAX_CHECK_COUNT = 36;
    private String TAG = CameraListActivity.class.getSimpleName();

    private ListView mListView = null;
    private Button mBackIcon = null;
    private CameraListAdapter mAdapter = null;
    /**
     * Rows shown by the adapter. loadListData clears and refills this same list object, and the
     * adapter receives that same list.
     */
    private List<CameraDataInfo> dataInfos = new ArrayList<>();
    // 控制类
    private CameraControlManage mControlManage = null;
    // 当前选择的相机下标
    private int mPosition = -1;
    // 是否已启动预览activity
    private boolean bStartActivity = false;
    private View mLayoutForceUpdate = null;
    private ProgressBar mForceUpdatePro = null;
    private Context mContext = null;
    /**
     * While true, Back is swallowed by onKeyDown; set by updateFirmware and cleared only by a Back
     * press after a failure.
     */
    private boolean ForcedUpdate = false;
    private TextView mWarningcontent = null;

    private TextView mTitleName = null;
    private Button mRetry = null;
    private TextView mForcedUpdateTitle = null;
    private CameraUpgradeUtil mCameraUpgradeUtil = null;
    private View mLayoutUpdateOk = null;
    private Button mBtnUpdate0k = null;
    /**
     * Set by updateCompleteState(true); it turns the Retry button into an OK that restarts the
     * connect flow, and it stops the polling loop.
     */
    private boolean UpgradeComplete = false;
    /**
     * Set by retryUI after a failure; it is the only state in which Back can leave forced-upgrade
     * mode.
     */
    private boolean retryFlag = false;

    /**
     * Poll rounds done since updateFirmware reset it to 0; compared with MAX_CHECK_COUNT in the
     * GET_UPDATE_STATE handler.
     */
    private int mCheckCount = 0;
    /**
     * True only for the first-tap path; version replies are then collected into listUpdateVersion
     * instead of being judged one at a time.
     */
    private boolean checkVersion = false;
    /**
     * Makes checkVersion run its comparison once, whichever comes first: the sixth reply or the
     * CHECK_VERSION timeout.
     */
    private boolean checkingFlag = false;
    /**
     * UpdateVer strings gathered from the six per-camera version queries; cleared before each
     * round by getUpdateVersion.
     */
    private List<String> listUpdateVersion = null;
    /**
     * False while a first-tap version comparison is running, so list taps and new version queries
     * are ignored until checkVersion sets it back.
     */
    private boolean CheckClickable = true;
    private StyleDialog mWaitSetDialog = null;
    /**
     * Time of the last accepted list tap, used for a 2 s debounce; onRestart sets it to now, so
     * taps in the first 2 s after returning are ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Stored template for the selected camera's SN, read in judgeStartPreview and sent with
     * setTemplate before preview.
     */
    private TemplateData mCurTemplate = null;
    private StyleDialog mPerviewVerifyDialog=null;
    private Button mimgeRefresh = null;
    private ImageView mRefreshLoadIcon = null;
    private View mLayoutRefresh = null;
    /**
     * Background scan started by the refresh button; its onPostExecute reloads the list.
     */
    private ScanCamera mScanCamera=null;

    @Override
    protected void onRestart() {
        mLastClickTime = System.currentTimeMillis();
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list);
        listUpdateVersion = new ArrayList<>();
        mContext = this;

        mListView = (ListView) findViewById(R.id.list_camera);
        mBackIcon = (Button) findViewById(R.id.image_back);
        mTitleName = (TextView) findViewById(R.id.title_bar_name);

        mLayoutForceUpdate = findViewById(R.id.layout_forced_update);
        mForceUpdatePro = (ProgressBar) findViewById(R.id.update_forced_probar);
        mWarningcontent = (TextView) findViewById(R.id.warning_forced_content);
        mForcedUpdateTitle = (TextView) findViewById(R.id.forced_update_title);

        mLayoutUpdateOk = findViewById(R.id.layout_update_ok);
        mBtnUpdate0k = (Button) findViewById(R.id.btn_update_0k);
        mimgeRefresh = (Button) findViewById(R.id.refresh);
        mimgeRefresh.setVisibility(View.VISIBLE);
        mRetry = (Button) findViewById(R.id.retry);
        mLayoutRefresh=findViewById(R.id.layout_load_more);
        mRefreshLoadIcon=(ImageView)findViewById(R.id.img_load);
        LoadingProgress progress=new LoadingProgress(this,10,"#DFC3B7");
        mRefreshLoadIcon.setBackground(progress);
        // Builds the rows and the adapter before any click listener exists, so mAdapter is already
        // set when setCurCamera calls setSelectionPosition.
        loadListData();
        mTitleName.setText(Util.getStringById(R.string.cameras_detected));
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraListActivity.this.finish();
            }
        });

        // Replies from the camera control layer come in here. GET_MPP leads to the preview
        // decision, and GET_VERSION_INFO leads to the firmware checks.
        mControlManage = new CameraControlManage(this, new CameraDataCallBack() {
            @Override
            public void DataCallBack(int cmdType, int retCode, JSONObject result) {
                switch (cmdType) {
                    case Constans.GET_MPP: // 相机状态变换的时候回调
                        // After a preview has been started, later MPP replies are ignored until
                        // onResume clears bStartActivity.
                        if (!bStartActivity) {
                            Mpp info = GlobalSettings.getInstance().getMpp();
                            if (info != null) {
                                GlobalSettings.getInstance().setSyncState();
                                if (null != info.BusinussMode) {
                                    // A mode containing "Preview" or "Live" only shows the busy
                                    // toast. Any other mode goes to judgeStartPreview, which
                                    // applies a template only for exactly "Idle".
                                    if (info.BusinussMode.contains("Preview") || info.BusinussMode.contains("Live")) {
                                             Util.showToast(R.string.camera_busy);
                                    } else {
                                        judgeStartPreview(info.BusinussMode);
                                    }
                                }
                            }
                        }
                        break;
                    case Constans.GET_VERSION_INFO:
                        // Only replies with code 200 are looked at; any other code leaves the
                        // state as it is.
                        if (retCode == 200) {
                            String updateVersion = result.optString("UpdateVer");
                            String NetworkProtocol = result.optString("NetworkProtocol");
                            if (NetworkProtocol != null) {
                                int len = NetworkProtocol.length();
                                // The protocol value is parsed only when longer than 3 characters,
                                // dropping its first two: for example "ab12" gives 12, which sets
                                // the function flags.
                                if (len > 3) {
                                    int NetVersionId = Integer.parseInt(NetworkProtocol.substring(2, len));
                                    VersionUtil.initFunctionControlFlag(NetVersionId);
                                }
                            }
                            if (result.has("UpdateVer")) {
                                // Single-camera path: from a value longer than 5 characters,
                                // everything from index 4 is parsed. For example "abcd120" gives
                                // 120: below ENFORCE_UPGRADE_CODE it opens the upgrade prompt,
                                // otherwise it asks camera 1 for MPP on the way to preview. A
                                // parse error leaves 0 for the comparison.
                                if (null != updateVersion && !checkVersion) {
                                    int length = updateVersion.length();
                                    int UpdateVersionCode = 0;
                                    if (length > 5) {
                                        try {
                                            UpdateVersionCode = Integer
                                                    .parseInt(updateVersion.substring(4, length));
                                        } catch (Exception e) {

                                        }
                                        if (UpdateVersionCode < Constans.ENFORCE_UPGRADE_CODE) {
                                            checkFirmwareUpdate();
                                        } else {
                                            mControlManage.sendGetMppCmd(1);
                                        }
                                    }
                                }
                                // First-tap path: each reply is stored, and the sixth one cancels
                                // the 4 s timeout and compares at once.
                                if (checkVersion) {
                                    listUpdateVersion.add(updateVersion);
                                    if (listUpdateVersion != null && listUpdateVersion.size() == 6) {
                                        mHandler.removeMessages(CHECK_VERSION);
                                        checkVersion();
                                    }
                                }
                            } else {
                                // With no UpdateVer at all, the single path prompts an upgrade; on
                                // the first-tap path the reply is not counted, so the timeout
                                // decides.
                                if (!checkVersion) {
                                    checkFirmwareUpdate();
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }, (byte) 5);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps less than 2 s after the previous accepted tap are dropped.
                long time = System.currentTimeMillis();
                if (time - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = time;
                if (CheckClickable) {
                    // A camera missing some of the numbers 1 to 6 gets a confirmation dialog
                    // naming them before it is selected.
                    if (dataInfos.get(position).isExistNoIP()) {
                        showPreviewVerifyDialog(dataInfos.get(position).getmNoIpText(),position);
                    } else {
                        setCurCamera(position);
                    }
                }
            }
        });

        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a success the same button acts as OK: it clears the update flag and starts
                // ConnectModeActivity in a fresh task. Before that it reopens the upgrade prompt.
                if (UpgradeComplete) {
                    DataManager.getInstance().clearUpdateFlag();
                    mLayoutForceUpdate.setVisibility(View.GONE);
                    mLayoutUpdateOk.setVisibility(View.GONE);
                    Intent intent = new Intent(CameraListActivity.this, ConnectModeActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    checkFirmwareUpdate();
                }
            }
        });

        mBtnUpdate0k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mimgeRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCamera();
            }
        });
    }

    @Override
    protected void onResume() {
        // Re-enables list taps and previews when the user comes back from preview.
        Util.START_GET_SHOOT_STATE = false;
        CheckClickable = true;
        bStartActivity = false;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending version-comparison timeout, upgrade-state polls and delayed preview starts
        // from firing after the screen is gone, and drops the upgrade connection.
        if (mHandler.hasMessages(CHECK_VERSION)) {
            mHandler.removeMessages(CHECK_VERSION);
        }
        // Clears every pending message and runnable, including the 5 s preview-start runnables
        // posted in judgeStartPreview.
        mHandler.removeCallbacksAndMessages(null);
        if (null != mCameraUpgradeUtil) {
            mCameraUpgradeUtil.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a forced upgrade Back is always consumed. After a failure the first Back hides
        // the overlay and disconnects, and clears ForcedUpdate so the next Back goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ForcedUpdate) { //强制升级,不能退出
                if (retryFlag) { //重试失败情况下,可以返回
                    ForcedUpdate = false;
                    retryFlag = false;
                    mLayoutForceUpdate.setVisibility(View.INVISIBLE);
                    ForcedUpdate = false;
                    if (null != mCameraUpgradeUtil) {
                        mCameraUpgradeUtil.disconnect();
                    }
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The dialog and its callback are built on the first call only; later calls change the message
     * and show it again.
     */
    private void showPreviewVerifyDialog(String strNoIp,final int CameraIndex){
        if(null==mPerviewVerifyDialog){
            mPerviewVerifyDialog=new StyleDialog(this);
            mPerviewVerifyDialog.setCallBack(new StyleDialog.DialogCallBack() {
                @Override
                public void onclickOk() {
                    setCurCamera(CameraIndex);
                }
                @Override
                public void onclickCancel() {

                }
            });
        }
        // The message is filled with the missing numbers from checkCamera, for example "#2,#5".
        mPerviewVerifyDialog.setMsg(String.format(Util.getStringById(R.string.camera_lost), strNoIp));
        mPerviewVerifyDialog.show();
    }

    /**
     * Ignores rapid repeat clicks, then runs a camera scan in the background when a network is
     * available.
     */
    private void refreshCamera() {
        if (TimeTools.isFastClick()) {
            return;
        }
        // The loading overlay is shown before the network check, and it is hidden again when there
        // is no network or the scan ends.
        showRefershDialog();
        if (Util.isNetworkAvalible(this)) {
            mScanCamera=new ScanCamera();
            mScanCamera.execute("scan");
        } else {
            Toast.makeText(this, getResources().getString(R.string.msg_no_wifi), Toast.LENGTH_LONG)
                    .show();
            disRefershDialog();
        }
    }

    /**
     * Records the selection in CameraManager and the adapter. If the camera map's FIRST_CLICK
     * entry is "true", it is overwritten so that only this tap takes the six-camera check.
     */
    private void setCurCamera(int position) {
        CameraManager.setSelectedCamera(position);
        mPosition = position;
        mAdapter.setSelectionPosition(mPosition);
        if (CameraManager.getCameraMap().get(CameraManager.FIRST_CLICK).equals("true")) {
            checkVersion = true;
            CameraManager.getCameraMap().put(CameraManager.FIRST_CLICK, "flase");
        } else {
            checkVersion = false;
        }
        if (checkVersion) {
            // First-tap check: taps are blocked, the six version queries start at once
            // (GET_CHECK_VERSION with delay 0), and CHECK_VERSION compares whatever has arrived
            // after 4 s.
            if (CheckClickable) {
                CheckClickable = false;
                checkingFlag = false;
                mHandler.sendEmptyMessageDelayed(CHECK_VERSION, 4000);
                mHandler.sendEmptyMessageDelayed(GET_CHECK_VERSION, 0);
            }
        } else {
            // Otherwise camera 1 alone is queried; its reply takes the single-camera branch of the
            // callback.
            if (CheckClickable) {
                mControlManage.sendGetVersionInfo(1);
            }
        }
    }

    /**
     * A template is applied only when one is stored for the current SN and the camera is "Idle";
     * every other case starts preview directly. The default-parameter mode selects between
     * applying the template, using the camera's own parameters, and asking. A mode outside these
     * three cases starts nothing.
     */
    private void judgeStartPreview(String BusinussMode) {
        mCurTemplate = dbaseManager.getInstance(getApplicationContext()).getCurTemplateBySN(CameraManager.getSN());
        if (mCurTemplate != null && BusinussMode.equals("Idle")) {
            switch (Util.getDefaultParameterMode()) {
                case Constans.NORMAL_FLAG:
                    if (mWaitSetDialog == null) {
                        mWaitSetDialog = new StyleDialog(mContext, StyleDialog.WARNING_STYLE);
                        mWaitSetDialog.setMsg(Util.getStringById(R.string.parameter_setting));
                    }
                    // The wait dialog stays up while the template is sent; startPreview dismisses
                    // it when the delayed runnable starts preview 5 s later.
                    mWaitSetDialog.show();
                    mControlManage.setTemplate(mCurTemplate);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Util.RESET_EX_WB_FLAG = true;
                            GlobalSettings.getInstance().setSyncState();
                            startPreview(mPosition, true);
                        }
                    }, 5000);
                    break;
                case Constans.USE_CAMERA_PARAMETERS:
                    startPreview(mPosition, false);
                    break;
                // The user chooses here: OK applies the template the same way as the normal mode,
                // and Cancel starts preview with the camera's own parameters.
                case Constans.ALWAYS_ASK:
                    StyleDialog SetDefaultDialog = new StyleDialog(mContext);
                    SetDefaultDialog.setMsg(Util.getStringById(R.string.set_default_parameters_warning));
                    SetDefaultDialog.setCallBack(new StyleDialog.DialogCallBack() {
                        @Override
                        public void onclickOk() {
                            if (mWaitSetDialog == null) {
                                mWaitSetDialog = new StyleDialog(mContext,
                                        StyleDialog.WARNING_STYLE);
                                mWaitSetDialog.setMsg(Util
                                        .getStringById(R.string.parameter_setting));
                            }
                            mWaitSetDialog.show();
                            mControlManage.setTemplate(mCurTemplate);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Util.RESET_EX_WB_FLAG = true;
                                    GlobalSettings.getInstance().setSyncState();
                                    startPreview(mPosition, true);
                                }
                            }, 5000);
                        }

                        @Override
                        public void onclickCancel() {
                            startPreview(mPosition, false);
                        }
                    });
                    SetDefaultDialog.show();
                    break;
            }
        } else {
            startPreview(mPosition, false);
        }
    }

    /**
     * Message codes for mHandler: upgrade-state poll, start of the six version queries, and the
     * version-comparison timeout.
     */
    private static final int GET_UPDATE_STATE = 101;
    private static final int GET_CHECK_VERSION = 102;
    private static final int CHECK_VERSION = 103;

    /**
     * Created on the main thread as a field, so all its cases and posted runnables run on the main
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_UPDATE_STATE:
                    // Each poll round drops and reopens the upgrade connection.
                    if (null != mCameraUpgradeUtil) {
                        mCameraUpgradeUtil.disconnect();
                        mCameraUpgradeUtil.connectService();
                    }
                    if (!UpgradeComplete) {
                        // The post-increment compares the old count: counts 0 to 35 schedule
                        // another poll 10 s later, and at 36 the retry screen is shown.
                        if (mCheckCount++ < MAX_CHECK_COUNT) {
                            mHandler.sendEmptyMessageDelayed(GET_UPDATE_STATE, 10000);
                        } else {
                            // A retry sends the pack again: "update" goes out on IDLE only while
                            // this is clear.
                            Util.Updating = false;
                            retryUI(Util.getStringById(R.string.update_exception_warning));
                        }
                    } else {
                        // After success, any poll still queued is removed so the loop stops.
                        if (mHandler.hasMessages(GET_UPDATE_STATE)) {
                            mHandler.removeMessages(GET_UPDATE_STATE);
                        }
                    }
                    break;
                case GET_CHECK_VERSION:
                    getUpdateVersion();
                    break;

                case CHECK_VERSION:
                    checkVersion();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs once per round, guarded by checkingFlag. If every stored version matches and the part
     * from index 4 parses to at least ENFORCE_UPGRADE_CODE, it asks camera 1 for MPP; otherwise it
     * opens the upgrade prompt. For example ["abcd120", "abcd118"] differs, so it prompts. With no
     * replies at all, it only re-enables taps.
     */
    private void checkVersion() {
        if (!checkingFlag) {
            checkingFlag = true;
            boolean CameraState = true;
            if (listUpdateVersion != null && listUpdateVersion.size() > 0) {
                String strVersionName = listUpdateVersion.get(0);
                for (int i = 0; i < listUpdateVersion.size(); i++) {
                    if (!strVersionName.equals(listUpdateVersion.get(i))) {
                        CameraState = false;
                        break;
                    }
                }
                if (CameraState) { //各相机的固件版本号相同时,判断版本号是否不低于95
                    int length = strVersionName.length();
                    // A version of 5 characters or fewer counts as failing, the same as one below
                    // the threshold.
                    if (length > 5) {
                        int UpdateVersionCode = 0;
                        try {
                            UpdateVersionCode = Integer
                                    .parseInt(strVersionName.substring(4, length));
                        } catch (Exception e) {

                        }
                        if (UpdateVersionCode < Constans.ENFORCE_UPGRADE_CODE) {
                            CameraState = false;
                        }
                    } else {
                        CameraState = false;
                    }
                }
                if (CameraState) {
                    mControlManage.sendGetMppCmd(1);
                } else {
                    checkFirmwareUpdate();
                }
                CheckClickable = true;
                return;
            }
            CheckClickable = true;
        }


    }

    /**
     * Clears the previous replies, then asks cameras 1 to 6 for their versions from a background
     * thread, 100 ms apart. The last request goes out after about 600 ms, inside the 4 s timeout.
     */
    public void getUpdateVersion() {
        if (null != listUpdateVersion) {
            listUpdateVersion.clear();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i < 7; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mControlManage.sendGetVersionInfo(i);
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a new dialog on each call. OK starts the upgrade, and Cancel leaves the user on the
     * list with no further action.
     */
    public void checkFirmwareUpdate() {
        StyleDialog Dialog = new StyleDialog(mContext, StyleDialog.WARNING_REMINDER_STYLE);
        Dialog.setMsg(Util.getStringById(R.string.update_content));
        Dialog.setAlertTitle(Util.getStringById(R.string.update_title));
        Dialog.setCallBack(new StyleDialog.DialogCallBack() {
            @Override
            public void onclickOk() {
                updateFirmware();
            }

            @Override
            public void onclickCancel() {

            }
        });
        Dialog.show();
    }

    /**
     * Rebuilds the rows from CameraManager's camera list. Each row gets an icon and the SN, plus
     * missing-number text when checkCamera reports any.
     */
    private void loadListData() {
        if (null != dataInfos) {
            dataInfos.clear();
        }

        List<Map<Integer, String>> CameraList = CameraManager.getCameraList();
        if (null != CameraList && CameraList.size() > 0) {
            for (int i = 0; i < CameraList.size(); i++) {
                int icon = R.mipmap.img_camera_solid;
                if (CameraList.get(i).get(CameraManager.CAMERA_MODE_FLAG).equals(CameraManager.OBSIDIAN_R)) {
                    icon = R.mipmap.img_camera_solid;
                }
                CameraDataInfo data = new CameraDataInfo(icon, CameraList.get(i).get(CameraManager.CAMERA_SN));
                String strNoIp = checkCamera(CameraList.get(i));
                if (!strNoIp.equals("")) {
                    data.setExistNoIP(true);
                    data.setmNoIpText(strNoIp);
                }
                dataInfos.add(data);
            }
        }
        Log.d(TAG, "dataInfos size " + dataInfos.size());
        if (null == mAdapter) {
            mAdapter = new CameraListAdapter(CameraListActivity.this, dataInfos);
            mListView.setAdapter(mAdapter);
        } else {
            // The adapter receives the same list object that was just refilled.
            mAdapter.setCameraList(dataInfos);
        }

    }

    private void showRefershDialog() {
        mLayoutRefresh.setVisibility(View.VISIBLE);
    }

    private void disRefershDialog() {
        mLayoutRefresh.setVisibility(View.GONE);
    }

    /**
     * Checks integer keys 1 to 6 of the camera's map and returns the missing ones joined by
     * commas. For example, if 2 and 5 are missing, "#2,#5," becomes "#2,#5" after the last comma
     * is cut. If none are missing, it returns an empty string.
     */
    private String checkCamera(Map<Integer, String> CameraInfo) {
        String strExistNoIp = "";
        if (null != CameraInfo) {
            for (int i = 1; i < 7; i++) {
                if (!CameraInfo.containsKey(i)) {
                    strExistNoIp = strExistNoIp + String.format("#%s,", i);
                }
            }
        }
        if(!strExistNoIp.equals("")){
            strExistNoIp=strExistNoIp.substring(0,strExistNoIp.length()-1);
        }
        return strExistNoIp;
    }


    /**
     * bStartActivity lets only the first of several triggers open CameraActivity. These include
     * the 5 s runnables and repeated MPP replies; onResume clears the flag.
     */
    private void startPreview(int position, boolean bWaitRev) {
        if (!bStartActivity) {
            bStartActivity = true;
            if (null != mWaitSetDialog) {
                mWaitSetDialog.dismiss();
            }
            Intent in = new Intent(CameraListActivity.this, CameraActivity.class);
            startActivity(in);
        }
    }

    /**
     * Shows the failure state. retryFlag lets Back leave the forced upgrade, and because
     * UpgradeComplete is still false, Retry reopens the upgrade prompt.
     */
    public void retryUI(String FailInfo) {
        retryFlag = true;
        mLayoutForceUpdate.setVisibility(View.VISIBLE);
        mLayoutUpdateOk.setVisibility(View.INVISIBLE);
        mForcedUpdateTitle.setText(Util.getStringById(R.string.update_failed));
        mForceUpdatePro.setVisibility(View.GONE);
        mRetry.setVisibility(View.VISIBLE);
        mRetry.setText(Util.getStringById(R.string.retry));
        mWarningcontent.setText(FailInfo);
    }

    /**
     * Relabels Retry as OK. UpgradeComplete is already true when this runs, so that button
     * restarts the connect flow.
     */
    public void updateSuccess() {
        mLayoutForceUpdate.setVisibility(View.VISIBLE);
        mLayoutUpdateOk.setVisibility(View.INVISIBLE);
        mForcedUpdateTitle.setText(Util.getStringById(R.string.upgrade_success_title));
        mForceUpdatePro.setVisibility(View.GONE);
        mRetry.setVisibility(View.VISIBLE);
        mRetry.setText(Util.getStringById(R.string.str_ok));
        mWarningcontent.setText(Util.getStringById(R.string.upgrade_success));
    }


    /**
     * Swaps the progress overlay for the update-ok layout; used by both the updating and
     * transferComplete callbacks.
     */
    public void displayUpdateCompleteUI() {
        mLayoutForceUpdate.setVisibility(View.INVISIBLE);
        mLayoutUpdateOk.setVisibility(View.VISIBLE);
    }

    /**
     * doInBackground refreshes camera IPs off the main thread and returns nothing. onPostExecute
     * always hides the loading overlay, and reloads the list only when the camera map is not
     * empty.
     */
    public class ScanCamera extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... strings) {
            CameraManager.getCameraIP();
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (CameraManager.getCameraMapSize() <= 0) {
                Log.d(TAG, "scan failed");
                disRefershDialog();
            } else {
                loadListData();
                disRefershDialog();
            }
        }
    }

    /**
     * Enters forced-upgrade mode, which from here on makes Back be swallowed. retryFlag is cleared
     * so a new failure must occur before Back works again, and the poll count starts afresh.
     */
    public void updateFirmware() {
        mLayoutForceUpdate.setVisibility(View.VISIBLE);
        mForceUpdatePro.setVisibility(View.VISIBLE);
        mRetry.setVisibility(View.INVISIBLE);
        mForcedUpdateTitle.setText(Util.getStringById(R.string.upgrade_reminder));
        // Starts the visible progress at "0%"; the callback below updates the bar and the text as
        // the transfer advances.
        mWarningcontent.setText(String.format(Util.getStringById(R.string.upgrading_content), 0) + "%");
        mForceUpdatePro.setProgress(0);
        ForcedUpdate = true;
        retryFlag = false;
        mCheckCount = 0;
        // Each upgrade builds a new CameraUpgradeUtil, and that instance is the one onDestroy and
        // Back disconnect. Its callbacks make view changes on the main thread through
        // runOnUiThread or mHandler.post.
        mCameraUpgradeUtil = new CameraUpgradeUtil(mContext, new UpgradeViewCallBack() {

            @Override
            public void updateCurProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mForceUpdatePro.setProgress(progress);
                        mWarningcontent.setText(String.format(Util.getStringById(R.string.upgrading_content), progress) + "%");
                    }
                });
            }

            @Override
            public void updatecomplete() {
                // When no update pack file name is known, the bundled forced-update stream is
                // copied into storage and leftover files are deleted, before polling begins.
                if (FileManager.getInstance().getUpdatePackFileName() == null) {
                    InputStream inputStream = Util.getForcedUpdateInputStream();
                    if (inputStream != null) {
                        FileManager.getInstance().copyUpdatePackFile(inputStream);
                        FileManager.getInstance().delUselessFiles();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first upgrade-state poll is scheduled 120 s after the transfer
                        // reports completion.
                        mHandler.sendEmptyMessageDelayed(GET_UPDATE_STATE, 120000);
                    }
                });
            }

            @Override
            public void updateFailure(final String ErrorInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retryUI(ErrorInfo);
                    }
                });
            }

            @Override
            public void updateCompleteState(boolean bState) {
                // UpgradeComplete is set before the success screen is posted, so Retry already
                // acts as OK. In both outcomes any queued poll is removed.
                if (bState) {
                    UpgradeComplete = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSuccess();
                        }
                    });

                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            retryUI(Util.getStringById(R.string.update_state_fail));
                        }
                    });

                }
                if (mHandler.hasMessages(GET_UPDATE_STATE)) {
                    mHandler.removeMessages(GET_UPDATE_STATE);
                }

            }

            @Override
            public void updating() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayUpdateCompleteUI();
                    }
                });
            }

            @Override
            public void transferComplete() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayUpdateCompleteUI();
                    }
                });
            }
        }, true);
    }
}
