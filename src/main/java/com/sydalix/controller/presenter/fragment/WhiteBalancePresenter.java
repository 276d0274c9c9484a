/*
 * Drives the white-balance screen. It builds picker rows for colour temperature from 2500 to 10000
 * K in 100 K steps and for tint from -32 to 32, and converts between picker positions and values.
 * Each set command sends the current temperature and tint together. A successful reply schedules a
 * request that asks the view to fetch camera parameters again, and updateData then turns the
 * camera's reported white balance back into positions and a mode.
 */
package com.sydalix.controller.presenter.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.view.callback.fragment.WhiteBalanceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WhiteBalancePresenter implements Constans {
    private static final int GET_SINGLE_CAMERA_PARAMETER = 101;
    private Context mContext = null;
    private WhiteBalanceCallback mCallBack = null;
    private List<Map<String, Object>> mTemperatureData = null;
    private List<Map<String, Object>> mTintData = null;
    private GlobalSettings mGlobalSetting = null;
    /**
     * Number of temperature rows; index 75 gives 75 * 100 + 2500 = 10000 K.
     */
    private int mTemperatureCount = 76;
    private int mTemperaturePosition = 0;
    private int mTintPosition = 0;
    private int mTemperature = 0;
    private int mTint = 0;
    /**
     * Index into aWBTemplate of the preset that matches the current temperature with zero tint, or
     * -1. judgeWBTemple sets it.
     */
    private int mWBPosition = -1;
    private int mCurMode = WHITEBALANCE_AUTO;
    /**
     * Stops a repeated start from scheduling a second request. Only stopGetCameraParameter clears
     * it.
     */
    private boolean Running = false;
    private CameraControlManage mManager = null;
    /**
     * Preset temperatures, in the same order as the ids 0 to 4 in setWbTemplate.
     */
    private int aWBTemplate[] = {2800, 4000, 5500, 6500, 7500};
    private Mpp mpp;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SINGLE_CAMERA_PARAMETER:
                    if (mCallBack != null) {
                        mCallBack.getCameraParameter();
                    }
                    break;
            }
        }

    };
    /**
     * On a 200 reply to a white-balance or ISP mode set, it asks the view to reload parameters.
     * The delay is 3500 ms on Bluetooth and 0 otherwise. A pending request is removed first, so
     * quick successive changes lead to one reload.
     */
    private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {
        @Override
        public void DataCallBack(int cmdType, int retCode, JSONObject result) {
            switch (cmdType) {
                // 设置色温返回
                case SET_WHITE_BALANCE:
                case SET_ISP_MODE:
                    if (retCode == 200) {
                        int delayTime = 0;
                        if (mGlobalSetting.getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
                            delayTime = 3500;
                        }
                        if (mHandler.hasMessages(GET_SINGLE_CAMERA_PARAMETER)) {
                            mHandler.removeMessages(GET_SINGLE_CAMERA_PARAMETER);
                        }
                        mHandler.sendEmptyMessageDelayed(GET_SINGLE_CAMERA_PARAMETER, delayTime);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public WhiteBalancePresenter(Context context, WhiteBalanceCallback callBack) {
        mContext = context;
        mCallBack = callBack;
        mManager = new CameraControlManage(context, mCameraDataCallBack, WB_GROUP_CMD);
        mGlobalSetting = GlobalSettings.getInstance();
        mpp = mGlobalSetting.getMpp();
        initData();
    }

    private void initData() {
        initTemperatureData();
        initTintData();
    }

    private void initTemperatureData() {
        mTemperatureData = new ArrayList<Map<String, Object>>();
        for (int index = 0; index < mTemperatureCount; index++) {
            Map<String, Object> mapTemp = new HashMap<String, Object>();
            // Each row holds the shown value as a string together with its index.
            mapTemp.put("pickerview_value", "" + getTemperatureValue(index));
            mapTemp.put("pickerview_index", index);
            mTemperatureData.add(mapTemp);
        }
    }

    private void initTintData() {
        mTintData = new ArrayList<Map<String, Object>>();

        for (int index = 0; index < 65; index++) {
            Map<String, Object> mapTint = new HashMap<String, Object>();
            mapTint.put("pickerview_value", "" + getTintValue(index));
            mapTint.put("pickerview_index", index);
            mTintData.add(mapTint);
        }
    }

    private int getTemperatureValue(int index) {
        return index * 100 + 2500;
    }

    private int getTintValue(int index) {
        // Maps index 0 to 64 onto -32 to 32. For example, index 40 gives (8 / 32) * 32 = 8, so the
        // result equals index - 32.
        return (int) (((index - 32) / 32f) * 32f);
    }

    public void startGetCameraParameter() {
        if (mGlobalSetting.getCommunicationMode() == GlobalSettings.WIFI_MODE) {
            // Only WiFi schedules a request. It is a single message 2 s later, and the handler
            // does not repeat it.
            if (!Running) {
                Running = true;
                mHandler.removeMessages(GET_SINGLE_CAMERA_PARAMETER);
                mHandler.sendEmptyMessageDelayed(GET_SINGLE_CAMERA_PARAMETER, 2000);
            }
        }
    }

    public void stopGetCameraParameter() {
        if (Running) {
            Running = false;
            mHandler.removeMessages(GET_SINGLE_CAMERA_PARAMETER);
        }
    }

    /**
     * Ids 0 to 4 pick a preset temperature, and any other id keeps the current one. Tint is reset
     * to 0 in every case before the command is sent.
     */
    public void setWbTemplate(int id) {
        switch (id) {
            case 0:
                mTemperature = 2800;
                break;
            case 1:
                mTemperature = 4000;
                break;
            case 2:
                mTemperature = 5500;
                break;
            case 3:
                mTemperature = 6500;
                break;
            case 4:
                mTemperature = 7500;
                break;
            default:
                break;
        }
        mTint = 0;
        setSync();
        mManager.sendSetWhiteBalance(mGlobalSetting.getCameraIndex(), mTemperature, mTint, false);
    }

    /**
     * Called before every send, so each command follows the current white-balance sync setting.
     */
    private void setSync() {
        if (mGlobalSetting.getWBState() == GlobalSettings.WB_SYNC) {
            mManager.setSync(true);
        } else {
            mManager.setSync(false);
        }
    }

    public int getCurMode() {
        return mCurMode;
    }

    public void setCurMode(int mode) {
        mCurMode = mode;
    }

    public List<Map<String, Object>> getTintData() {
        if (mTintData == null) {
            initTintData();
        }
        return mTintData;
    }

    public List<Map<String, Object>> getTemperatureData() {
        if (mTemperatureData == null) {
            initTemperatureData();
        }
        return mTemperatureData;
    }

    /**
     * Temperature is snapped to the 100 K grid: a ColorTemp of 5550 gives position 30 and 5500 K.
     * Tint becomes position tint + 32. The view is told to update only when Mpp is present.
     */
    public void updateData() {
        mpp = mGlobalSetting.getMpp();
        if (mpp != null) {
            mTemperaturePosition = getProgressFromTemperature(mpp.mISP.mWB.ColorTemp);
            mTemperature = getTemperatureValue(mTemperaturePosition);
            mTintPosition = getProgressFromTint(mpp.mISP.mWB.Tint);
            mTint = getTintValue(mTintPosition);
            if (mpp.mISP.mWB.Mode.equals("Auto")) {
                mCurMode = WHITEBALANCE_AUTO;
            } else {
                if (judgeWBTemple()) {
                    mCurMode = WB_TEMPLATE;
                } else {
                    mCurMode = WHITEBALANCE_MANUAL;
                }
            }
            mCallBack.updateDataView();
        }
    }

    private int getProgressFromTemperature(int colorTemprature) {
        int progress = 0;
        // Temperatures at or below 2500 map to position 0.
        if (colorTemprature > 2500) {
            progress = (colorTemprature - 2500) / 100;
        }
        return progress;
    }

    private int getProgressFromTint(int colorTint) {
        int progress = 0;
        // Tint -5 gives (-5 / 32) * 32 + 32 = 27. Values below -32 give position 0.
        if (colorTint >= -32) {
            progress = (int) ((colorTint/32f)*32f+32f);
        }
        return progress;
    }

    /**
     * With CurCameraWBFlag set, the mode counts as template, and mWBPosition gets a preset index
     * only when tint is 0 and the temperature equals a preset: 5500 gives 2. Otherwise it stays
     * -1. Without the flag the result is false, and updateData picks manual.
     */
    private boolean judgeWBTemple() {
        boolean flag = false;
        mWBPosition = -1;
        if (GlobalSettings.CurCameraWBFlag) {
            flag = true;
            if (mTint == 0) {
                for (int i = 0; i < aWBTemplate.length; i++) {
                    if (mTemperature == aWBTemplate[i]) {
                        mWBPosition = i;
                        return flag;
                    }
                }
            }
        }
        return flag;
    }

    public int getWBPosition() {
        return mWBPosition;
    }

    public int getTemperatureIndex() {
        return mTemperaturePosition;
    }

    public int getTintPosition() {
        return mTintPosition;
    }

    /**
     * Sends the new temperature with the tint last held, so each temperature change carries the
     * tint as well.
     */
    public void sendSetTemprature(int position) {
        mTemperature = getTemperatureValue(position);
        setSync();
        mManager.sendSetWhiteBalance(mGlobalSetting.getCameraIndex(), mTemperature, mTint, false);
    }

    /**
     * Sends the new tint with the temperature last held.
     */
    public void sendSetTint(int position) {
        mTint = getTintValue(position);
        setSync();
        mManager.sendSetWhiteBalance(mGlobalSetting.getCameraIndex(), mTemperature, mTint, false);
    }

    public void sendSetISPMode(int ISPMode, int mode) {
        setSync();
        mManager.sendSetISPMode(mGlobalSetting.getCameraIndex(), ISPMode, mode);
    }
}
