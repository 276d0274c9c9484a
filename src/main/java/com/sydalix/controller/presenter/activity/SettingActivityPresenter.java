/*
 * Backs the camera settings screen by building two lists that run in parallel. One holds the rows,
 * each tagged with an item id; the other holds the text, switch state and clickability the view
 * shows for each row, at the same position. The selected option for each parameter comes from
 * matching values in the global Mpp against option string arrays. Taps enter through
 * startSetParams, which remembers the row, and choices come back through setParams. Camera replies
 * re-read the Mpp and refresh the rows, a Handler ticks the camera time row, and app and firmware
 * update checks and the firmware upgrade poll also run through this class.
 */
package com.sydalix.controller.presenter.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.bean.camera.setting.ItemSettingBean;
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.model.bean.camera.setting.SettingItemBean;
import com.sydalix.controller.model.socket.CameraUpgradeUtil;
import com.sydalix.controller.model.socket.UpgradeViewCallBack;
import com.sydalix.controller.model.update.UpdateManager;
import com.sydalix.controller.model.update.UpdateModelManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.exception.ServiceException;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.sydalix.controller.view.callback.activity.SettingCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SettingActivityPresenter implements Constans {

    /**
     * Item ids, one per settings row. CameraParamsSetingPresenter gets them as its item index.
     */
    public static final int PICTURE_PROFILE = 0;
    public static final int PICTURE_FORMAT = 1;
    public static final int VIDEO_SIZE = 2;
    public static final int VIDEO_BITRATE = 3;
    public static final int SHUTTER_MODE = 4;
    public static final int VIDEO_ENCODE = 5;
    public static final int TIME_LAPSE = 6;
    public static final int SD_FORMAT = 7;
    public static final int SD_CONTENT = 8;
    /**
     * These ids are switch cases in initCameraItemData, refreshData, startSetParams and setParams,
     * and a row's id is kept in its SettingItemBean. A row's list position can differ from its id
     * because some rows are left out depending on mode.
     */
    private static final int CAMERA_TIME = 9;
    private static final int TEMPLATE = 10;
    public static final int OPERATION_PARAMETER = 11;
    private static final int SYCN_EV = 12;
    private static final int DEVICE_TITLE = 13;
    private static final int SN = 14;
    private static final int MAC = 15;
    private static final int FW_VERSION = 16;
    private static final int APP_TITLE = 17;
    private static final int APP_VERSION = 18;

    /**
     * Handler message codes, kept apart from the item ids: SET_SYSTEM_TIME drives the one-second
     * clock tick and GET_UPDATE_STATE drives the firmware install poll.
     */
    private static final int SET_SYSTEM_TIME = 100;
    private static final int GET_UPDATE_STATE = 101;

    /**
     * With the post-increment test in the Handler, counts 0 to 5 each re-arm the poll, so after
     * the first check there are six more, ten seconds apart, before failure is reported.
     */
    private final int MAX_CHECK_COUNT = 6;

    Context mContext = null;

    private SettingCallBack mCallBack = null;

    /**
     * Indices into the matching option arrays below; each stays 0 when no array entry matches the
     * camera's value.
     */
    private int mPictureProfileIndex = 0;
    private int mPictureFormatIndex = 0;
    private int mVideoSizeIndex = 0;
    private int mShutterModeIndex = 0;
    private int mVideoEncodeIndex = 0;
    private int mVideoBitrateIndex = 0;
    private int mTimeLapseIndex = 0;
    private int mOperationParameteIndex = 0;

    /**
     * Row descriptors built per shooting and communication mode; position i here pairs with
     * position i in mCameraData.
     */
    private List<SettingItemBean> mItemListData = null;

    /**
     * Display data for the rows, appended in the same order as mItemListData so that the same
     * position addresses both lists.
     */
    private List<ItemSettingBean> mCameraData = new ArrayList<ItemSettingBean>();

    private String[] mPictureProfileList = null;
    private String[] mPictureFormatList = null;
    private String[] mVideoSizeList = null;
    private String[] mVideoBitrateList = null;
    private String[] mTimeJpgLapseList = null;
    /**
     * Points at either the JPG or the DNG lapse array, chosen in initItemIndex from the picture
     * format index before the lapse index is searched.
     */
    private String[] mTimeLapseList = null;
    private String[] mTimeDngLapseList = null;
    private String[] mVideoEncodelist = null;
    private String[] mCameraItems = null;
    private String[] mDeviceInfolist = null;
    private String[] mShutterModeList = null;
    private String[] mOperationParameterList = null;

    /**
     * A list position, not an item id; startSetParams saves it so that a later setParams knows
     * which row the chosen option belongs to.
     */
    private int mCurCameraParamsIndex = 0;

    private Mpp mMpp = null;
    private CameraControlManage mManager = null;
    private HeartBeat mHeartBeat = null;

    /**
     * Checked by the Handler before it re-posts the clock tick, so clearing it stops the
     * one-second loop after the current tick.
     */
    private boolean Runing = true;
    /**
     * Stays null until the app update check returns a URL; once it is set, tapping the app version
     * row offers the update.
     */
    private String mApkURL = null;
    /**
     * Set by checkFirmwareUpdate; a tap on the firmware row starts an upgrade only when this is
     * true.
     */
    private boolean CanUpgrade = false;
    /**
     * Set when the upgrade reports a successful install state; the Handler then stops polling.
     */
    private boolean UpgradeComplete = false;

    private UpdateManager mUpdateManager = null;
    private CameraUpgradeUtil mCameraUpgradeUtil = null;
    private GetProductInfo mGetProductInfo = null;

    /**
     * Number of install-state polls made since the last updateFirmware call.
     */
    private int mCheckCount = 0;
    /**
     * Set by stopDownLoad so that the failure the APK download reports after being stopped is not
     * shown to the user.
     */
    private boolean CancelDownload = false;

    /**
     * Positions of the rows that are updated later; they are recorded while the list is built
     * because the rows before them vary by mode.
     */
    private int CAMERA_TIME_INDEX = 0;
    private int SYNC_EV_INDEX = 0;
    private int FW_VERSION_INDEX = 0;
    private int APP_VERSION_INDEX = 0;

    /**
     * Field initializers run before this body, so mHandler and mCameraDataCallBack already exist
     * when they are used here. initData fills mCameraData before the delayed checks touch
     * FW_VERSION_INDEX, and the update checks start two seconds later on mHandler's thread.
     */
    public SettingActivityPresenter(Context context, SettingCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
        mGetProductInfo = GetProductInfo.getInstance(mContext);
        mManager = new CameraControlManage(context, mCameraDataCallBack, SETTING_GROUP_CMD);
        mHeartBeat = HeartBeat.getInstance(context);
        initData();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                checkApkUpdate();
                checkFirmwareUpdate();
            }
        }, 2000);
    }

    /**
     * Loads every option array, finds the current selections and then builds the rows, in that
     * order, because row values are read from the selected indices.
     */
    private void initData() {
        if (mItemListData == null) {
            mItemListData = new ArrayList<SettingItemBean>();
        } else {
            mItemListData.clear();
        }

        mPictureProfileList = Util.getStringArrayById(R.array.picture_profile_array);
        mPictureFormatList = Util.getStringArrayById(R.array.picture_format);
        mVideoSizeList = DataFormatUtil.getVideoSizeList();
        mVideoBitrateList = Util.getStringArrayById(R.array.video_bitrate);
        mTimeJpgLapseList = Util.getStringArrayById(R.array.time_lapse_shooting);
        // Must come after the JPG array is loaded, since the DNG list is sliced from it.
        mTimeDngLapseList = getDngLapseList();
        // JPG is the default; initItemIndex switches to DNG when the picture format index is above
        // 0.
        mTimeLapseList = mTimeJpgLapseList;
        mCameraItems = Util.getStringArrayById(R.array.camera_settings);
        mVideoEncodelist = Util.getStringArrayById(R.array.video_encode);
        mDeviceInfolist = Util.getStringArrayById(R.array.device_info);
        mShutterModeList = Util.getStringArrayById(R.array.shutter_array_mode);
        mOperationParameterList = Util.getStringArrayById(R.array.operation_parameter_content);
        mMpp = GlobalSettings.getInstance().getMpp();
        initItemIndex();
        initCameraItemData();
    }

    public void checkApkUpdate() {
        new CheckingUpdateTask(CHECK_APK_UPDATE).executeOnExecutor(Util.LIMITED_TASK_EXECUTOR_2);
    }

    /**
     * Skipped in Bluetooth mode. The firmware row becomes clickable and updatable only when the
     * product info gives a positive code and the code from Util.getLocalUpdateVersionCode is
     * higher. For example, 12 against 10 enables the row, while 10 against 10 or a product code of
     * 0 leaves it unchanged.
     */
    public void checkFirmwareUpdate() {
        if (GlobalSettings.getInstance().getCommunicationMode() != GlobalSettings.BULETOOTH_MODE) {
            int LocalVersionCode = mGetProductInfo.getUpdateVersionCode();
            if (LocalVersionCode > 0) {
                int cameraVersionCode = Util.getLocalUpdateVersionCode();
                if (cameraVersionCode > LocalVersionCode) {
                    mCameraData.get(FW_VERSION_INDEX).Clickable = true;
                    mCameraData.get(FW_VERSION_INDEX).CanUpdate = true;
                    mCallBack.notifyData();
                    CanUpgrade = true;
                }
            }
        }
    }

    // DNG lapse choices are the JPG ones without the first two entries
    private String[] getDngLapseList() {
        int len = mTimeJpgLapseList.length;
        String[] aDngLapseList = new String[len - 2];
        for (int i = 2; i < len; i++) {
            aDngLapseList[i - 2] = mTimeJpgLapseList[i];
        }
        return aDngLapseList;
    }

    /**
     * Without an Mpp, the profile, format, video and lapse indices keep their previous values,
     * which are 0 on first use. The shutter and operation parameter indices are always re-read
     * from global settings.
     */
    private void initItemIndex() {
        if (mMpp != null) {
            mPictureProfileIndex = getPictureProfileIndex();
            mPictureFormatIndex = getPictureFormatIndex();
            if (mPictureFormatIndex > 0) {
                // Switching the list before getTimeLapseIndex runs matters because the lapse index
                // is searched in whichever list is current.
                mTimeLapseList = mTimeDngLapseList;
            } else {
                mTimeLapseList = mTimeJpgLapseList;
            }
            mVideoSizeIndex = getVideoSize();
            mVideoBitrateIndex = getVideoBitrateIndex();
            mTimeLapseIndex = getTimeLapseIndex();
            mVideoEncodeIndex = getVideoEncodeIndex();
        }
        mShutterModeIndex = GlobalSettings.getInstance().getShutterMode();
        mOperationParameteIndex = Util.getDefaultParameterMode();
    }

    /**
     * The rows depend on mode. Video mode adds size, bitrate, shutter and encode; other modes add
     * picture format only when DNG is supported and the mode is not multi-DNG. For example, in
     * video mode over WiFi, camera time lands at position 7 after profile, four video rows, SD
     * format and SD content.
     */
    private void initCameraItemData() {
        int ShootMode = GlobalSettings.getInstance().getCameraMode();
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.picture_profile), PICTURE_PROFILE));

        if (ShootMode == CAMERA_MODE_VIDEO) {
            mItemListData.add(new SettingItemBean(Util.getStringById(R.string.video_size_framerate), VIDEO_SIZE));
            mItemListData.add(new SettingItemBean(Util.getStringById(R.string.video_bitrate), VIDEO_BITRATE));
            mItemListData.add(new SettingItemBean(Util.getStringById(R.string.shutter_mode), SHUTTER_MODE));
            mItemListData.add(new SettingItemBean(Util.getStringById(R.string.video_encode), VIDEO_ENCODE));
        } else if (VersionUtil.SUPPORT_DNG_FUNCTION && GlobalSettings.getInstance().getCameraMode() != CAMERA_MODE_MULTIDNG) {
            mItemListData.add(new SettingItemBean(Util.getStringById(R.string.picture_format), PICTURE_FORMAT));
        }

        if (ShootMode == CAMERA_MODE_TIME_LAPSE) {
            mItemListData.add(new SettingItemBean(Util.getStringById(R.string.time_lapse_shooting), TIME_LAPSE));
        }

        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.sd_format), SD_FORMAT));
        if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
            mItemListData.add(new SettingItemBean(Util.getStringById(R.string.sd_content), SD_CONTENT));
        }
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.camera_time), CAMERA_TIME));
        CAMERA_TIME_INDEX = mItemListData.size() - 1;

        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.str_template), TEMPLATE));
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.operation_parameter_title),
                OPERATION_PARAMETER));
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.sycn_ev),
                SYCN_EV));
        SYNC_EV_INDEX = mItemListData.size() - 1;

        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.device_info),
                DEVICE_TITLE));
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.str_sn),
                SN));
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.str_mac),
                MAC));
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.fw_version),
                FW_VERSION));
        FW_VERSION_INDEX = mItemListData.size() - 1;

        mItemListData.add(new SettingItemBean("",
                APP_TITLE));
        mItemListData.add(new SettingItemBean(Util.getStringById(R.string.app_version),
                APP_VERSION));
        APP_VERSION_INDEX = mItemListData.size() - 1;

        // Rows not named in the switch keep an empty value with the default view type and
        // clickability.
        for (int i = 0; i < mItemListData.size(); i++) {
            int index = mItemListData.get(i).getItemIndex();
            ItemSettingBean ItemData = new ItemSettingBean();
            String strItemValue = "";
            switch (index) {
                case PICTURE_PROFILE:
                    strItemValue = mPictureProfileList[mPictureProfileIndex];
                    break;
                case PICTURE_FORMAT:
                    strItemValue = mPictureFormatList[mPictureFormatIndex];
                    break;
                case VIDEO_SIZE:
                    strItemValue = mVideoSizeList[mVideoSizeIndex];
                    break;
                case VIDEO_BITRATE:
                    strItemValue = mVideoBitrateList[mVideoBitrateIndex];
                    break;
                case SHUTTER_MODE:
                    strItemValue = mShutterModeList[mShutterModeIndex];
                    break;
                case VIDEO_ENCODE:
                    strItemValue = mVideoEncodelist[mVideoEncodeIndex];
                    break;
                case TIME_LAPSE:
                    strItemValue = mTimeLapseList[mTimeLapseIndex];
                    break;
                case CAMERA_TIME:
                    strItemValue = mHeartBeat.getHeartBeatData().SysTime;
                    break;
                case OPERATION_PARAMETER:
                    strItemValue = mOperationParameterList[mOperationParameteIndex];
                    break;
                case SYCN_EV:
                    // View type 1 renders the row as a switch, and the switch state mirrors the
                    // global sync EV setting.
                    ItemData.ViewType = 1;
                    if (GlobalSettings.getInstance().getSycnEv() == GlobalSettings.SYCN_EV_ON) {
                        ItemData.SwitchState = true;
                    } else {
                        ItemData.SwitchState = false;
                    }
                    break;
                case DEVICE_TITLE:
                    // View type 2 marks a section header row with no value.
                    ItemData.ViewType = 2;
                    break;
                case SN:
                    strItemValue = CameraManager.getSN();
                    // The SN, MAC and version rows are read-only. The firmware and app version
                    // rows become clickable later, once an update is found.
                    ItemData.Clickable = false;
                    break;
                case MAC:
                    strItemValue = mGetProductInfo.getMAC();
                    ItemData.Clickable = false;
                    break;
                case FW_VERSION:
                    strItemValue = mGetProductInfo.getUpdateVersion();
                    ItemData.Clickable = false;
                    break;
                case APP_TITLE:
                    ItemData.ViewType = 2;
                    break;
                case APP_VERSION:
                    strItemValue = Util.getAppVersion();
                    ItemData.Clickable = false;
                    break;
            }
            ItemData.ItemName = mItemListData.get(i).getItemName();
            ItemData.ItemValue = strItemValue;
            mCameraData.add(ItemData);
        }
    }

    /**
     * Returns the position of the first option equal to the camera's StyleMode, or 0 when none
     * matches.
     */
    private int getPictureProfileIndex() {
        int ret = 0;
        for (int i = 0; i < mPictureProfileList.length; i++) {
            if (mPictureProfileList[i].equals(mMpp.mCtrlSetting.StyleMode)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private int getPictureFormatIndex() {
        int ret = 0;
        for (int i = 0; i < mPictureFormatList.length; i++) {
            if (mPictureFormatList[i].equals(mMpp.mCtrlSetting.PictureFormat)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * A temporary resolution other than -1 overrides the stored video size index, except in video
     * mode, where the stored index is kept.
     */
    private int getVideoSize() {
        int ret = DataFormatUtil.getVideoSizeIndex();
        if (GlobalSettings.getInstance().getTemporaryResolution() != -1 && GlobalSettings.getInstance().getCameraMode() != CAMERA_MODE_VIDEO) {
            ret = GlobalSettings.getInstance().getTemporaryResolution();
        }
        return ret;
    }

    private int getVideoBitrateIndex() {
        int ret = 0;
        for (int i = 0; i < mVideoBitrateList.length; i++) {
            // The camera's bitrate number is turned into option text, so a BitRate of 60 is
            // compared as "60 Mbps".
            if (String.valueOf(mMpp.mEncodeParm.BitRate + " Mbps").equals(mVideoBitrateList[i])) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private int getTimeLapseIndex() {
        int ret = 0;
        for (int i = 0; i < mTimeLapseList.length; i++) {
            // The lapse time gets an "s" suffix to match the option text; 5 is compared as "5s".
            String LapseTime = mMpp.mCtrlSetting.LapseTime + "s";
            if (LapseTime.equals(mTimeLapseList[i])) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private int getVideoEncodeIndex() {
        int ret = 0;
        for (int i = 0; i < mVideoEncodelist.length; i++) {
            if (mVideoEncodelist[i].equals(mMpp.mEncodeParm.VideoEncode)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Runing is set before the first tick is sent so that the Handler keeps re-posting it. In WiFi
     * mode, any missing ISP entries are also requested.
     */
    public void startTime() {
        Runing = true;
        mHandler.sendEmptyMessage(SET_SYSTEM_TIME);
        if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
            getAllISP();
        }
    }

    /**
     * On a separate thread, waits 100 ms before each of keys 0 to 5 and asks for the Mpp of group
     * key+1 (1 to 6) only when the map lacks that key. The map is the one read when the call
     * starts.
     */
    public void getAllISP() {
        final Map<Integer, ISP> ISPList = GlobalSettings.getInstance().getISPList();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < 6; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!ISPList.containsKey(i)) {
                        mManager.sendGetMppCmd(i + 1);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Stops the clock, detaches the camera data callback, drops any pending install-state poll and
     * disconnects the upgrade link if one was made.
     */
    public void onDestroy() {
        stopTime();
        mManager.removeCallBack();
        mHandler.removeMessages(GET_UPDATE_STATE);
        if (mCameraUpgradeUtil != null) {
            mCameraUpgradeUtil.disconnect();
        }
    }

    /**
     * Clearing Runing first also stops a tick that is already running from posting another one.
     */
    public void stopTime() {
        Runing = false;
        if (mHandler.hasMessages(SET_SYSTEM_TIME)) {
            mHandler.removeMessages(SET_SYSTEM_TIME);
        }
    }

    public String getApkURL() {
        return mApkURL;
    }

    public boolean isCanUpgrade() {
        return CanUpgrade;
    }

    public List<ItemSettingBean> getCameraData() {
        return mCameraData;
    }

    /**
     * Re-reads the selections and rewrites only the parameter and camera time rows. Other rows,
     * including operation parameter and SD rows, keep their current text, and the view is notified
     * at the end.
     */
    private void refreshData() {
        initItemIndex();
        for (int i = 0; i < mItemListData.size(); i++) {
            int index = mItemListData.get(i).getItemIndex();
            String strItemValue = mCameraData.get(i).ItemValue;
            switch (index) {
                case PICTURE_PROFILE:
                    strItemValue = mPictureProfileList[mPictureProfileIndex];
                    break;
                case PICTURE_FORMAT:
                    strItemValue = mPictureFormatList[mPictureFormatIndex];
                    break;
                case VIDEO_SIZE:
                    strItemValue = mVideoSizeList[mVideoSizeIndex];
                    break;
                case VIDEO_BITRATE:
                    strItemValue = mVideoBitrateList[mVideoBitrateIndex];
                    break;
                case SHUTTER_MODE:
                    strItemValue = mShutterModeList[mShutterModeIndex];
                    break;
                case VIDEO_ENCODE:
                    strItemValue = mVideoEncodelist[mVideoEncodeIndex];
                    break;
                case TIME_LAPSE:
                    strItemValue = mTimeLapseList[mTimeLapseIndex];
                    break;
                case CAMERA_TIME:
                    strItemValue = mHeartBeat.getHeartBeatData().SysTime;
                    break;
            }
            mCameraData.get(i).ItemValue = strItemValue;
        }
        mCallBack.notifyData();
    }

    /**
     * position is the tapped row's list position. The first switch picks the option array and
     * current selection, and the second routes the tap by item id: parameter rows open the picker
     * and other rows open their own screen or act in place.
     */
    public void startSetParams(int position) {
        mCurCameraParamsIndex = position;
        String[] data = null;
        int selectIndex = 0;
        int itemIndex = mItemListData.get(position).getItemIndex();
        switch (itemIndex) {
            case PICTURE_PROFILE:
                data = mPictureProfileList;
                selectIndex = mPictureProfileIndex;
                break;
            case PICTURE_FORMAT:
                data = mPictureFormatList;
                selectIndex = mPictureFormatIndex;
                break;
            case VIDEO_SIZE:
                data = mVideoSizeList;
                selectIndex = mVideoSizeIndex;
                break;
            case VIDEO_BITRATE:
                data = mVideoBitrateList;
                selectIndex = mVideoBitrateIndex;
                break;
            case SHUTTER_MODE:
                data = mShutterModeList;
                selectIndex = mShutterModeIndex;
                break;
            case VIDEO_ENCODE:
                data = mVideoEncodelist;
                selectIndex = mVideoEncodeIndex;
                break;
            case TIME_LAPSE:
                data = mTimeLapseList;
                selectIndex = mTimeLapseIndex;
                break;
            case OPERATION_PARAMETER:
                data = mOperationParameterList;
                selectIndex = mOperationParameteIndex;
                break;
            default:
                break;
        }

        switch (itemIndex) {
            case PICTURE_PROFILE:
            case PICTURE_FORMAT:
            case VIDEO_SIZE:
            case VIDEO_BITRATE:
            case SHUTTER_MODE:
            case VIDEO_ENCODE:
            case OPERATION_PARAMETER:
            case TIME_LAPSE:
                // The picker gets the item id, the row title, the current selection and the
                // options, and its choice comes back through setParams.
                mCallBack.startCameraParamsSetingActivity(itemIndex, mItemListData.get(mCurCameraParamsIndex).getItemName(), selectIndex, data);
                break;
            case SD_FORMAT:
                mCallBack.displaySDFormatUI();
                break;
            case SD_CONTENT:
                mCallBack.displaySDContentUI();
                break;
            case CAMERA_TIME:
                mCallBack.startCameraTimeActivity();
                break;
            case TEMPLATE:
                mCallBack.startTemplateActivity();
                break;
            // The switch toggles here, and the view is refreshed right away to show the new switch
            // state.
            case SYCN_EV:
                setSycnEv();
                mCallBack.notifyData();
                break;
            case FW_VERSION:
                // Until an update is found, this row does nothing when tapped.
                if (CanUpgrade) {
                    mCallBack.updateFirmware();
                }
                break;
            case APP_VERSION:
                if (mApkURL != null) {
                    mCallBack.updateAPP();
                }
                break;
        }
    }

    /**
     * Flips sync EV. Turning it off always succeeds, while turning it on first asks
     * canSetSycnEv(false) and shows an error toast if that is refused. Only a successful turn-on
     * sends the EV value to the camera.
     */
    private void setSycnEv() {
        int Sycn;
        if (GlobalSettings.getInstance().getSycnEv() == GlobalSettings.SYCN_EV_ON) {
            Sycn = GlobalSettings.SYCN_EV_OFF;
        } else {
            Sycn = GlobalSettings.SYCN_EV_ON;
        }
        boolean bSycnEvState = true;
        if (Sycn == GlobalSettings.SYCN_EV_ON) {
            bSycnEvState = GlobalSettings.getInstance().canSetSycnEv(false);
        }
        if (bSycnEvState) {
            GlobalSettings.getInstance().setSycnEv(Sycn);
            if (Sycn == GlobalSettings.SYCN_EV_ON) {
                mCameraData.get(SYNC_EV_INDEX).SwitchState = true;
                mManager.sendSetEv(1, GlobalSettings.SycnEVValue, 1, true);
            } else {
                mCameraData.get(SYNC_EV_INDEX).SwitchState = false;
            }
        } else {
            Util.showToast(Util.getStringById(R.string.sycn_ev_error));
        }
    }

    /**
     * Each call makes a new UpdateManager for the APK. Progress goes straight to the view,
     * completion is posted to mHandler's thread, and failures are dropped once stopDownLoad has
     * set CancelDownload.
     */
    public void updateApk() {
        CancelDownload = false;
        mUpdateManager = new UpdateManager(mContext);
        mUpdateManager.setCurUpdateMode(UpdateManager.UPDATE_APK);
        mUpdateManager.setCallBack(new UpdateManager.updateCallBack() {

            @Override
            public void updatePrograss(int prograss) {
                mCallBack.displayUpdateProgress(prograss);
            }

            @Override
            public void updatecomplete() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.updating();
                    }
                });
            }

            @Override
            public void updateFailure(String ErrorInfo) {
                if (!CancelDownload) {
                    mCallBack.updateFail(ErrorInfo);
                }
            }
        });
        mUpdateManager.setDownLoadUrl(mApkURL);
        mUpdateManager.downloadFile("update.apk");
    }

    /**
     * Restarts the heartbeat that updateFirmware stopped. CancelDownload is set before the
     * download is stopped, so the failure the stop produces is not shown.
     */
    public void stopDownLoad() {
        mHeartBeat.startHeartBeat();
        CancelDownload = true;
        if (mUpdateManager != null) {
            mUpdateManager.stopDownLoad();
        }
        if (mCameraUpgradeUtil != null) {
            mCameraUpgradeUtil.disconnect();
        }
    }

    /**
     * Stops the heartbeat for the upgrade. The first call creates the upgrade util with its view
     * callbacks, and later calls only reconnect the existing one.
     */
    public void updateFirmware() {
        mHeartBeat.stopHeartBeat();
        // Each upgrade polls its own install state afresh.
        mCheckCount = 0;
        UpgradeComplete = false;
        if (mCameraUpgradeUtil == null) {
            mCameraUpgradeUtil = new CameraUpgradeUtil(mContext, new UpgradeViewCallBack() {

                @Override
                public void updateCurProgress(final int progress) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mCallBack.displayUpdateProgress(progress);
                        }
                    });
                }

                @Override
                public void updatecomplete() {
                    // The first install-state check runs two minutes after the transfer finishes,
                    // and the Handler then re-polls every ten seconds.
                    mHandler.sendEmptyMessageDelayed(GET_UPDATE_STATE, 120 * 1000);
                }

                @Override
                public void updateFailure(final String ErrorMessage) {
                    mCallBack.updateFail(ErrorMessage);
                }

                @Override
                public void updateCompleteState(boolean bState) {
                    if (bState) {
                        UpgradeComplete = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallBack.updateSucceed();
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallBack.updateFail(Util.getStringById(R.string.update_state_fail));
                            }
                        });
                    }

                    // A state result has arrived, so any pending poll is dropped.
                    if (mHandler.hasMessages(GET_UPDATE_STATE)) {
                        mHandler.removeMessages(GET_UPDATE_STATE);
                    }
                }

                @Override
                public void updating() {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mCallBack.updating();
                        }
                    });
                }

                @Override
                public void transferComplete() {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mCallBack.updating();
                        }
                    });
                }
            }, false);
        } else {
            mCameraUpgradeUtil.connectService();
        }
    }

    /**
     * index is the option chosen in the picker for the row saved by startSetParams. Picking the
     * current option does nothing. Otherwise the row text changes at once and a fresh Mpp is
     * requested, whose reply rewrites the row through refreshData.
     */
    public void setParams(int index) {
        String Value = "";
        boolean bNotify = false;
        int curindex = mItemListData.get(mCurCameraParamsIndex).getItemIndex();
        switch (curindex) {
            case PICTURE_PROFILE:
                if (index != mPictureProfileIndex) {
                    bNotify = true;
                    mPictureProfileIndex = index;
                    Value = mPictureProfileList[mPictureProfileIndex];
                }

                break;
            case PICTURE_FORMAT:
                if (index != mPictureFormatIndex) {
                    bNotify = true;
                    mPictureFormatIndex = index;
                    Value = mPictureFormatList[mPictureFormatIndex];
                }
                break;
            case VIDEO_SIZE:
                if (index != mVideoSizeIndex) {
                    bNotify = true;
                    mVideoSizeIndex = index;
                    Value = mVideoSizeList[mVideoSizeIndex];
                }
                break;
            case VIDEO_BITRATE:
                if (index != mVideoBitrateIndex) {
                    bNotify = true;
                    mVideoBitrateIndex = index;
                    Value = mVideoBitrateList[mVideoBitrateIndex];
                }
                break;
            case SHUTTER_MODE:
                if (index != mShutterModeIndex) {
                    bNotify = true;
                    mShutterModeIndex = index;
                    Value = mShutterModeList[mShutterModeIndex];
                }
                break;
            case VIDEO_ENCODE:
                if (index != mVideoEncodeIndex) {
                    bNotify = true;
                    mVideoEncodeIndex = index;
                    Value = mVideoEncodelist[mVideoEncodeIndex];
                }
                break;
            case TIME_LAPSE:
                if (index != mTimeLapseIndex) {
                    bNotify = true;
                    mTimeLapseIndex = index;
                    Value = mTimeLapseList[mTimeLapseIndex];
                }
                break;
            case OPERATION_PARAMETER:
                if (index != mOperationParameteIndex) {
                    bNotify = true;
                    mOperationParameteIndex = index;
                    Value = mOperationParameterList[mOperationParameteIndex];
                }
                break;
        }
        if (bNotify) {
            mCameraData.get(mCurCameraParamsIndex).ItemValue = Value;
            mManager.sendGetMppCmd(1);//需要自动获取到设置后的值
            mCallBack.notifyData();
        }

    }

    /**
     * Requests the Mpp of group 1; the reply arrives through mCameraDataCallBack and refreshes the
     * rows.
     */
    public void getMpp() {
        mManager.sendGetMppCmd(1);
    }

    /**
     * Copies the heartbeat's camera time into the camera time row and redraws; runs on each
     * one-second tick.
     */
    private void setSystemTime() {
        mCameraData.get(CAMERA_TIME_INDEX).ItemValue = mHeartBeat.getHeartBeatData().SysTime;
        mCallBack.notifyData();
    }

    /**
     * Any reply refreshes the rows, whatever its command type, return code or payload, because the
     * fresh values are read from GlobalSettings rather than from the JSON.
     */
    private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {

        @Override
        public void DataCallBack(int cmdType, int retCode, JSONObject result) {
            GlobalSettings.getInstance().setSyncState();
            mMpp = GlobalSettings.getInstance().getMpp();
            refreshData();
        }
    };

    /**
     * A Handler built with no Looper argument binds to the thread that creates the presenter, and
     * every callback posted here runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_SYSTEM_TIME:
                    setSystemTime();
                    if (Runing) {
                        mHandler.sendEmptyMessageDelayed(SET_SYSTEM_TIME, 1000);
                    }
                    break;
                case GET_UPDATE_STATE:
                    // Each poll drops the connection and reconnects, so the upgrade util can
                    // report the install state again.
                    if (mCameraUpgradeUtil != null) {
                        mCameraUpgradeUtil.disconnect();
                        mCameraUpgradeUtil.connectService();
                    }
                    if (!UpgradeComplete) {
                        // Post-increment: at counts 0 to 5 another check is queued ten seconds
                        // later. At 6 the poll stops and failure is reported, about three minutes
                        // after the transfer finished.
                        if (mCheckCount++ < MAX_CHECK_COUNT) {
                            mHandler.sendEmptyMessageDelayed(GET_UPDATE_STATE, 10 * 1000);
                        } else {
                            // A retry sends the pack again: "update" goes out on IDLE only while
                            // this is clear.
                            Util.Updating = false;
                            mCallBack.updateFail(Util.getStringById(R.string.update_exception_warning));
                        }
                    } else {
                        if (mHandler.hasMessages(GET_UPDATE_STATE)) {
                            mHandler.removeMessages(GET_UPDATE_STATE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Runs an update query off the main thread. A ServiceException yields null, which
     * onPostExecute ignores. Only an APK check with a true flag and a URL changes state: it stores
     * the URL and makes the app version row clickable.
     */
    private class CheckingUpdateTask extends AsyncTask<Void, Void, Pair<Boolean, String>> {
        private Exception mException = null;
        private int mCheckMode = 0;

        public CheckingUpdateTask(int CheckMode) {
            mCheckMode = CheckMode;
        }

        @Override
        protected Pair<Boolean, String> doInBackground(Void... params) {
            int LocalVersionCode = -1;
            String CheckUrl = null;
            try {
                // In APK mode, the query compares against the app's own version code; otherwise it
                // uses the product's update version name and code.
                if (mCheckMode == CHECK_APK_UPDATE) {
                    CheckUrl = "/app/v1/check/update?title=KDREMOTE";
                    LocalVersionCode = Util.getAppVersionCode();
                } else {
                    CheckUrl = String.format("/app/v1/check/update?title=%s&version_code=%d&language=%s", mGetProductInfo.getUpdateVersionName(), mGetProductInfo.getUpdateVersionCode());
                    LocalVersionCode = mGetProductInfo.getUpdateVersionCode();
                }
                UpdateModelManager updateManager = new UpdateModelManager(mContext, mCheckMode, LocalVersionCode);
                return updateManager.ifUpdate(CheckUrl);
            } catch (ServiceException e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Pair<Boolean, String> result) {
            if (result != null && result.first && result.second != null) {
                if (mCheckMode == CHECK_APK_UPDATE) {
                    mApkURL = result.second;
                    mCameraData.get(APP_VERSION_INDEX).Clickable = true;
                    mCameraData.get(APP_VERSION_INDEX).CanUpdate = true;
                    mCallBack.notifyData();
                }
            }
        }
    }
}
