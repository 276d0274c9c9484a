/*
 * Holds the controller's app-wide camera state in one lazily created instance: connection and
 * camera mode, selected camera, setting screen, per-mode template ids and per-camera ISP (exposure
 * and white balance) data. setISP fills a map keyed by zero-based camera index. setCurISP points
 * the shared Mpp at the selected camera's entry, copies camera 0's sync strings onto it, and
 * derives the exposure and WB sync states from them. Those states, together with the setting
 * screen, decide through getsycnState whether per-camera lookups use the selected camera or camera
 * 0.
 */
package com.sydalix.controller.util;

import android.content.Intent;
import android.os.Build;

import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.bean.camera.setting.Mpp;

import java.util.HashMap;
import java.util.Map;

public class GlobalSettings implements Constans {

    /**
     * Values for mShutterMode, which starts and resets to SHUTTER_ANGLE_MODE (0).
     */
    public static final int SHUTTER_MODE = 1;
    public static final int SHUTTER_ANGLE_MODE = 0;
    public static final int EXPOSURE_SYNC = 1;
    public static final int WB_SYNC = 1;
    public static final int EXPOSURE_STATE = 0;
    /**
     * Values of mCameraSettingState; only on the two setting screens do the sync flags affect
     * getsycnState and getPreviewState.
     */
    public static final int EXPOSURE_SETTING_STATE = 102;
    public static final int WB_SETING_STATE = 103;
    public static final int WB_STATE = 0;
    public static final int SYCN_EV_OFF = 0;
    public static final int SYCN_EV_ON = 1;

    public static final int WIFI_MODE = 1;
    public static final int BULETOOTH_MODE = 2;
    public static final int SHOOT_STATE = 101;

    /**
     * Static copy of the WB flag for the slot chosen by setCameraWBFlag or setCurISP.
     */
    public static boolean CurCameraWBFlag = false;
    public static float SycnEVValue = 0f;

    private static GlobalSettings instance = null;

    /**
     * Template id per camera mode, with -1 meaning none; setTemplateId leaves at most one of the
     * four set.
     */
    public int mPhotoTemplateId = -1;
    public int mVideoTemplateId = -1;
    public int mTimelapseTemplateId = -1;
    public int mMultiDngTemplateId = -1;

    private int mCommunicationMode = WIFI_MODE;
    private int mExposureState = EXPOSURE_STATE;
    private int mWBState = WB_STATE;
    private int mCameraSettingState = SHOOT_STATE;
    private int mCameraMode = CAMERA_MODE_VIDEO;
    private int mShootState = 0;
    /**
     * One-based selected camera; minus one it indexes mCamerasWBFlag and mISPList, e.g. camera 3
     * uses slot 2.
     */
    private int mCameraIndex = 1;
    private int mTemporaryResolution = -1;
    private int mPowerState = 1;

    private int VideoSizeIndex = 0;

    private boolean mSetFps = false;//是否设置过帧率
    private int FrequencyClickCount = 0;
    private long lastSystemTime = 0;

    /**
     * ISP per camera, keyed by zero-based index with 0 as the main camera.
     */
    private Map<Integer, ISP> mISPList = null;
    private int mSycnEv = 0;
    private Boolean[] mCamerasWBFlag = null;

    private int mShutterMode = SHUTTER_ANGLE_MODE;

    /**
     * After setCurISP, mpp.mISP is the map entry object itself.
     */
    private Mpp mpp = new Mpp();

    private GlobalSettings() {
        mISPList = new HashMap<Integer, ISP>();
        initCamerasFlag();
    }

    /**
     * Reuses an existing array, so a reset clears the six flags in place.
     */
    public void initCamerasFlag() {
        if (mCamerasWBFlag == null) {
            mCamerasWBFlag = new Boolean[6];
        }
        for (int i = 0; i < mCamerasWBFlag.length; i++) {
            mCamerasWBFlag[i] = false;
        }
    }

    public static GlobalSettings getInstance() {
        if (instance == null) {
            instance = new GlobalSettings();
        }

        return instance;
    }

    /**
     * An existing entry keeps its ISP object and only gets new exposure and WB clones, so an
     * mpp.mISP pointing at it sees the update; a new camera stores a clone of the whole ISP.
     */
    public void setISP(int CameraIndex, ISP isp) {
        if (mISPList.containsKey(CameraIndex)) {
            mISPList.get(CameraIndex).mExposure = isp.mExposure.clone();
            mISPList.get(CameraIndex).mWB = isp.mWB.clone();
        } else {
            mISPList.put(CameraIndex, isp.clone());
        }
    }

    /**
     * Returns an empty string until camera 0's ISP is stored.
     */
    public String getMainCamExMode() {
        String strExMode = "";
        if (mISPList.containsKey(0)) {
            strExMode = mISPList.get(0).mExposure.Mode;
        }
        return strExMode;
    }

    /**
     * Writes the same slot that setCameraWBFlag reads: the selected camera's, or slot 0 when
     * synced.
     */
    public void setCurCameraWBFlag(boolean Flag) {
        int index = !getsycnState() ? (mCameraIndex - 1) : 0;
        mCamerasWBFlag[index] = Flag;
    }

    /**
     * True only on the exposure screen with exposure synced or on the WB screen with WB synced;
     * the shoot state gives false.
     */
    public boolean getsycnState() {
        boolean bSync = false;
        if (mCameraSettingState == EXPOSURE_SETTING_STATE) {
            if (mExposureState == EXPOSURE_SYNC) {
                bSync = true;
            }
        } else if (mCameraSettingState == WB_SETING_STATE) {
            if (mWBState == WB_SYNC) {
                bSync = true;
            }
        }
        return bSync;
    }

    /**
     * For example, unsynced camera 4 reads slot 3, and synced reads slot 0.
     */
    public void setCameraWBFlag() {
        int CurIndex = mCameraIndex - 1;
        if (getsycnState()) {
            CurIndex = 0;
        }
        CurCameraWBFlag = mCamerasWBFlag[CurIndex];
    }

    public void setCurISP() {
        int CurIndex = mCameraIndex - 1;
        if (getsycnState()) {
            CurIndex = 0;
        }
        CurCameraWBFlag = mCamerasWBFlag[CurIndex];

        mpp.mISP = mISPList.get(CurIndex);
        // sync modes always follow the main camera
        mpp.mISP.mWB.Sync = mISPList.get(0).mWB.Sync;
        mpp.mISP.mExposure.Sync = mISPList.get(0).mExposure.Sync;
        // Runs after the Sync copies so the derived states follow camera 0; those copies also
        // change the map entry, since mpp.mISP is that object.
        setSyncState();

        LogU.d("isp=mCameraIndex==" + mCameraIndex + "\nex==" + mpp.mISP.mExposure.toString() + "\nWB=" + mpp.mISP.mWB.toString());
    }

    /**
     * Only the exact string "ON" counts as synced. A missing value throws and is swallowed,
     * leaving both states unchanged, or only exposure updated if the WB part fails.
     */
    public void setSyncState() {
        int tempExposureState = mExposureState;
        int tempWBState = mWBState;
        try {
            if (mpp.mISP.mExposure.Sync.equals("ON")) {
                mExposureState = EXPOSURE_SYNC;
            } else {
                mExposureState = EXPOSURE_STATE;
            }

            if (mpp.mISP.mWB.Sync.equals("ON")) {
                mWBState = WB_SYNC;
            } else {
                mWBState = WB_STATE;
            }
        } catch (Exception p) {

        }

        // Compares with the values saved on entry, so the broadcast goes out only on a real
        // change.
        if (mCommunicationMode == BULETOOTH_MODE && (tempExposureState != mExposureState || tempWBState != mWBState)) {
            //蓝牙模式下，如果iso,wb的同步模式有变化，并且已经进入预览，则发送广播更新模式设定的显示效果
            if (Util.EnterPreview) {
                Util.getmContext().sendBroadcast(new Intent("sycn_change_state_action"));
            }
        }
    }

    public int getSycnEv() {
        return mSycnEv;
    }

    public void setSycnEv(int mSycnEv) {
        this.mSycnEv = mSycnEv;
    }

    public int getShutterMode() {
        return mShutterMode;
    }

    public void setShutterMode(int mShutterMode) {
        this.mShutterMode = mShutterMode;
    }

    public Map<Integer, ISP> getISPList() {
        return mISPList;
    }

    public int getCameraSettingState() {
        return mCameraSettingState;
    }

    public void setCameraSettingState(int CameraSettingState) {
        mCameraSettingState = CameraSettingState;
    }

    public Mpp getMpp() {
        return mpp;
    }

    /**
     * Always false below API 24. A gap over 30 s resets the count so that call counts as 0; counts
     * 0 to 3 refresh the time and return false, and the fifth close call returns true without
     * refreshing, staying true until 30 s after the fourth.
     */
    public boolean checkFrequencyClick() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if ((System.currentTimeMillis() - lastSystemTime) > 30000) {
                FrequencyClickCount = -1;
            }

            FrequencyClickCount++;
            if (FrequencyClickCount < 4) {
                lastSystemTime = System.currentTimeMillis();
            }

            if (FrequencyClickCount > 3) {
                result = true;
            }
        }

        return result;
    }

    public int getVideoSizeIndex() {
        return VideoSizeIndex;
    }

    public void setVideoSizeIndex(int videoSizeIndex) {
        VideoSizeIndex = videoSizeIndex;
    }

    public int getCameraIndex() {
        return mCameraIndex;
    }

    public void setCameraIndex(int mCameraIndex) {
        this.mCameraIndex = mCameraIndex;
    }

    /**
     * Leaves mCommunicationMode and mpp as they are; after the map is emptied, setCurISP needs
     * fresh setISP data.
     */
    public void resetGlobalSettings() {
        mExposureState = EXPOSURE_STATE;
        mWBState = WB_STATE;
        mCameraSettingState = SHOOT_STATE;
        mCameraMode = CAMERA_MODE_VIDEO;
        mShootState = 0;
        mCameraIndex = 1;
        mTemporaryResolution = -1;
        mPowerState = 1;

        VideoSizeIndex = 0;

        mPhotoTemplateId = -1;
        mVideoTemplateId = -1;
        mTimelapseTemplateId = -1;
        mMultiDngTemplateId = -1;
        mShutterMode = SHUTTER_ANGLE_MODE;
        mSycnEv = 0;
        mSetFps = false;

        CurCameraWBFlag = false;
        SycnEVValue = 0f;

        initCamerasFlag();

        if (mISPList != null) {
            mISPList.clear();
        }
    }

    public int getTemplateId() {
        int ret = -1;
        switch (mCameraMode) {
            case CAMERA_MODE_VIDEO:
                ret = mVideoTemplateId;
                break;

            case CAMERA_MODE_PHOTO:
                ret = mPhotoTemplateId;
                break;

            case CAMERA_MODE_TIME_LAPSE:
                ret = mTimelapseTemplateId;
                break;

            case CAMERA_MODE_MULTIDNG:
                ret = mMultiDngTemplateId;
                break;

            default:
                break;
        }

        return ret;
    }

    /**
     * Clearing all ids first drops the old mode's template: in photo mode setTemplateId(5) sets
     * photo to 5, and after switching to video getTemplateId returns -1.
     */
    public void setTemplateId(int id) {
        mPhotoTemplateId = mVideoTemplateId = mTimelapseTemplateId =
                mMultiDngTemplateId = -1;

        switch (mCameraMode) {
            case CAMERA_MODE_VIDEO:
                mVideoTemplateId = id;
                break;

            case CAMERA_MODE_PHOTO:
                mPhotoTemplateId = id;
                break;

            case CAMERA_MODE_TIME_LAPSE:
                mTimelapseTemplateId = id;
                break;

            case CAMERA_MODE_MULTIDNG:
                mMultiDngTemplateId = id;
                break;

            default:
                break;
        }
    }

    public int getCommunicationMode() {
        return mCommunicationMode;
    }

    public void setCommunicationMode(int mCommunicationMode) {
        this.mCommunicationMode = mCommunicationMode;
    }

    public int getExposureState() {
        return mExposureState;
    }

    public void setExposureState(int mExposureState) {
        this.mExposureState = mExposureState;
    }

    public int getWBState() {
        return mWBState;
    }

    public void setWBState(int mWBState) {
        this.mWBState = mWBState;
    }

    public boolean isSetFps() {
        return mSetFps;
    }

    public void setSetFps(boolean mSetFps) {
        this.mSetFps = mSetFps;
    }

    /**
     * Flips and returns the state only on the exposure screen; elsewhere it returns it unchanged.
     */
    public int getNextExposureState() {
        if (mCameraSettingState == EXPOSURE_SETTING_STATE) {
            switch (mExposureState) {
                case EXPOSURE_STATE: // 0
                    mExposureState = EXPOSURE_SYNC; // 1
                    break;

                case EXPOSURE_SYNC: // 1
                    mExposureState = EXPOSURE_STATE; // 0
                    break;

                default:
                    break;
            }
        }
        return mExposureState;
    }

    public int getShootState() {
        return mShootState;
    }

    public void setShootState(int mShootState) {
        this.mShootState = mShootState;
    }

    public int getNextWBState() {
        if (mCameraSettingState == WB_SETING_STATE) {
            switch (mWBState) {
                case WB_STATE: //0
                    mWBState = WB_SYNC; //1
                    break;

                case WB_SYNC: //1
                    mWBState = WB_STATE; //0
                    break;

                default:
                    break;
            }
        }
        return mWBState;
    }

    //检查相机设备是否允许设置相同Ev
    //bAllCheck 根据拍摄模式 来进行检测
    public boolean canSetSycnEv(boolean bAllCheck) {
        // False unless exactly six ISP entries exist, then false if any checked camera uses Manual
        // exposure.
        boolean bSycnEvState = true;
        if (mISPList == null || mISPList.size() != 6) {
            bSycnEvState = false;
        } else {
            for (int i = 0; i < 6; i++) {
                // Without bAllCheck, a non-Manual, exposure-synced camera 0 ends the scan with
                // true; otherwise all six must be non-Manual, e.g. camera 4 in Manual gives false.
                if (!bAllCheck && i == 0 && !mISPList.get(i).mExposure.Mode.equals("Manual") && mISPList.get(i).mExposure.Sync.equals("ON")) {
                    break;
                }

                //判断ISP是否是手动模式
                if (mISPList.get(i).mExposure.Mode.equals("Manual")) {
                    bSycnEvState = false;
                    break;
                }
            }
        }
        return bSycnEvState;
    }

    /**
     * 0 on the shoot screen, 1 when the shown setting is per camera, 2 when it is synced.
     */
    public int getPreviewState() {
        int state = 0;
        if (mCameraSettingState == EXPOSURE_SETTING_STATE) {
            if (mExposureState == EXPOSURE_STATE) {
                state = 1;
            } else if (mExposureState == EXPOSURE_SYNC) {
                state = 2;
            }
        } else if (mCameraSettingState == WB_SETING_STATE) {
            if (mWBState == WB_STATE) {
                state = 1;
            } else if (mWBState == WB_SYNC) {
                state = 2;
            }
        }

        return state;
    }

    public int getPowerState() {
        return mPowerState;
    }

    public void setPowerState(int mPowerState) {
        this.mPowerState = mPowerState;
    }

    public int getCameraMode() {
        return mCameraMode;
    }

    public void setCameraMode(int mCameraMode) {
        this.mCameraMode = mCameraMode;
    }

    public int getTemporaryResolution() {
        return mTemporaryResolution;
    }

    public void setTemporaryResolution(int mTemporaryResolution) {
        this.mTemporaryResolution = mTemporaryResolution;
    }
}
