/*
 * Turns camera control requests into nested JSON packets, sends them over HTTP through
 * DataManager, and passes each reply to a CameraDataCallBack. Most command methods build a chain
 * of HashMaps and hand it to a new SendCameraCmd tagged with a command type. Many of them first
 * wrap the map with generateMppCmd and generateSetCmd into
 * {"Device":{"Set":{"Mpp":...},"DeviceID":n}}. The command type is handed back with the reply, so
 * the callback can tell which request it answers. mSync is shared state: when it is on,
 * generateSetCmd and sendGetMppCmd redirect per-lens requests to device 1. Mpp query replies go
 * through parserMpp into the shared GlobalSettings Mpp object and several static fields before the
 * callback runs. setTemplate sends one global packet, then per-camera ISP packets on a worker
 * thread that sets mEXSycn and mWBSycn for setCameraISP.
 */
package com.sydalix.controller.model;

import android.content.Context;
import android.os.Handler;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.TemplateStruct;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.lzy.okgo.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Constans so that command types and mode constants such as SET_ISO or
 * CAMERA_MODE_VIDEO can be used without qualification.
 */
public class WifiControlService implements CameraControlApi, Constans {
    /**
     * When true, generateSetCmd sends every Set addressed to a lens other than 255 to device 1,
     * sendGetMppCmd queries device 1, and sendSetSync reports ON; only setSync changes it.
     */
    private boolean mSync = false;
    private Context mContext = null;
    private CameraDataCallBack mCallBack = null;
    /**
     * Created in the field initializer, so it posts to the looper of the thread that constructed
     * the service.
     */
    private Handler mHandler = new Handler();
    /**
     * Filled lazily by parserMpp from GlobalSettings.getInstance().
     */
    private GlobalSettings mGlobalSettings = null;
    /**
     * Sync flags for a template apply: setTemplate clears both, its worker thread sets them from
     * entry 0's ISP, and setCameraISP writes them as the Sync value of every camera's packet.
     */
    private boolean mEXSycn = false;
    private boolean mWBSycn = false;

    /**
     * Keeps the context and the callback; mCallBack must not be null, since every parsed reply is
     * passed to it without a check.
     */
    public WifiControlService(Context context, CameraDataCallBack CallBack, int CmdMode) {
        mContext = context;
        mCallBack = CallBack;
    }

    /**
     * Sets the Exposure or WB mode for one lens: ISPMode 1 picks WB and any other value keeps
     * Exposure, while mode 0 to 3 selects a label and any other value sends an empty Mode.
     * Example: lens 2, ISPMode 1, mode 1 gives
     * {"Device":{"Set":{"Mpp":{"ISP":{"WB":{"Mode":"Auto"}}}},"DeviceID":2}}, or DeviceID 1 while
     * mSync is on.
     */
    @Override
    public void sendSetISPMode(int lensIndex, int ISPMode, int mode) {
        String modeLabel = "";
        switch (mode) {
            case 0:
                modeLabel = "Manual";
                break;
            case 1:
                modeLabel = "Auto";
                break;
            case 2:
                modeLabel = "I-Mode";
                break;
            case 3:
                modeLabel = "S-Mode";
                break;
        }

        String WBorExPosure = "Exposure";

        switch (ISPMode) {
            case 0:
                WBorExPosure = "Exposure";
                break;
            case 1:
                WBorExPosure = "WB";
                break;
        }

        Map<String, Object> msg = new HashMap<>();
        msg.put("Mode", modeLabel);
        Map<String, Object> ISP = new HashMap<>();
        ISP.put(WBorExPosure, msg);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_ISP_MODE).execute(1, finalCmd);
    }


    @Override
    public boolean getSync() {
        return mSync;
    }

    @Override
    public void setSync(boolean sync) {
        mSync = sync;
    }

    /**
     * The ISO value is nested under a key named after the mode, and that same name is sent as
     * Mode, so Exposure carries for example {"Manual":{"ISO":"800"},"Mode":"Manual"}. Modes other
     * than 0, 2 and 3 leave both the key and Mode as empty strings. The sync argument is not read;
     * any redirection comes from mSync inside generateSetCmd.
     */
    @Override
    public void sendSetIso(int lensIndex, int mode, String iso, boolean sync) {
        String strMode = "";
        switch (mode) {
            case 0:
                strMode = "Manual";
                break;
            case 2:
                strMode = "I-Mode";
                break;
            case 3:
                strMode = "S-Mode";
                break;
        }
        Map<String, Object> msg = new HashMap<>();
        msg.put("ISO", iso);
        Map<String, Object> Exposure = new HashMap<>();
        Exposure.put(strMode, msg);
        Exposure.put("Mode", strMode);

        Map<String, Object> ISP = new HashMap<>();
        ISP.put("Exposure", Exposure);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_ISO).execute(1, finalCmd);
    }

    /**
     * Sends the exposure time as a Numerator/Denominator pair under ExposureTime inside the
     * mode-named object. For example, mode 0 with 1 and 50 gives Exposure
     * {"Manual":{"ExposureTime":{"Numerator":1,"Denominator":50}},"Mode":"Manual"}. The pair is
     * sent as given, without reducing it.
     */
    @Override
    public void sendSetShutterAngle(int lensIndex, int mode, int Numerator, int Denominator,
                                    boolean sync) {
        String strMode = "";
        switch (mode) {
            case 0:
                strMode = "Manual";
                break;
            case 2:
                strMode = "I-Mode";
                break;
            case 3:
                strMode = "S-Mode";
                break;
        }
        Map<String, Object> msg = new HashMap<>();
        Map<String, Object> exposureTime = new HashMap<>();
        exposureTime.put("Numerator", Numerator);
        exposureTime.put("Denominator", Denominator);
        msg.put("ExposureTime", exposureTime);
        Map<String, Object> Exposure = new HashMap<>();
        Exposure.put(strMode, msg);

        Exposure.put("Mode", strMode);

        Map<String, Object> ISP = new HashMap<>();
        ISP.put("Exposure", Exposure);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);

        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_SHUTTER_ANGLE).execute(1, finalCmd);
    }

    /**
     * Builds one of two payload shapes depending on the global EV sync setting. When it is on, a
     * bare EvVal goes straight under Exposure and the lens is forced to 255, so the mSync rewrite
     * in generateSetCmd does not apply. When it is off, EvVal sits under the mode key, as in the
     * other exposure setters, and goes to the given lens.
     */
    @Override
    public void sendSetEv(int lensIndex, float ev, int mode, boolean sync) {
        // Rounds to one decimal. 1.26 gives round(12.6) = 13, then 13 / 10 = 1.3. -0.75 gives
        // round(-7.5) = -7, so -0.7, because Math.round rounds halves upward.
        ev = (float) Math.round(ev * 10) / 10;
        Map<String, Object> MppMap = new HashMap<>();
        if (GlobalSettings.getInstance().getSycnEv() == GlobalSettings.SYCN_EV_ON) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("EvVal", ev);
            Map<String, Object> ISP = new HashMap<>();
            ISP.put("Exposure", msg);
            MppMap.put("ISP", ISP);
            lensIndex = 255;
        } else {
            // The default here is Auto, not empty: only modes 2 and 3 override it, so every other
            // value, including 0, sends Auto.
            String strMode = "Auto";
            switch (mode) {
                case 2:
                    strMode = "I-Mode";
                    break;
                case 3:
                    strMode = "S-Mode";
                    break;
            }
            Map<String, Object> msg = new HashMap<>();
            msg.put("EvVal", ev);
            Map<String, Object> Exposure = new HashMap<>();
            Exposure.put(strMode, msg);
            Exposure.put("Mode", strMode);
            Map<String, Object> ISP = new HashMap<>();
            ISP.put("Exposure", Exposure);
            MppMap.put("ISP", ISP);
        }
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_EV).execute(1, finalCmd);
    }

    /**
     * Always sends Manual mode with both ColorTemp and Tint under the Manual key. The sync
     * argument is unused; lens redirection comes only from mSync.
     */
    @Override
    public void sendSetWhiteBalance(int lensIndex, int colorTemp, int tint, boolean sync) {
        String strMode = "Manual";
        Map<String, Object> msg = new HashMap<>();
        msg.put("ColorTemp", colorTemp);
        msg.put("Tint", tint);
        Map<String, Object> WB = new HashMap<>();
        WB.put("Manual", msg);
        WB.put("Mode", strMode);
        Map<String, Object> ISP = new HashMap<>();
        ISP.put("WB", WB);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_WHITE_BALANCE).execute(1, finalCmd);
    }


    /**
     * Maps an action constant both to the action string and to the command type that tags the
     * reply. The packet uses Ctrl instead of Set and is assembled here rather than by
     * generateSetCmd, so mSync never changes its DeviceID. An action outside the listed cases
     * leaves strAction null and CMD at 0.
     */
    @Override
    public void sendCtrlAction(int Action) {
        int CMD = 0;
        String strAction = null;
        switch (Action) {
            case RECORD_ON:
                strAction = "Record_On";
                CMD = CTRL_RECORD_ON;
                break;
            case RECORD_OFF:
                strAction = "Record_Off";
                CMD = CTRL_RECOED_OFF;

                break;
            case PHOTO_LAPSE_ON:
                strAction = "Photo_Lapse_On";
                CMD = CTRL_PHOTO_LAPSE_ON;

                break;
            case PHOTO_LAPSE_OFF:
                strAction = "Photo_Lapse_Off";
                CMD = CTRL_PHOTO_LAPSE_OFF;

                break;
            case PHOTO_SINGLE:
                CMD = CTRL_PHOTO_SINGLE;
                strAction = "Photo_Single";
                break;
            case 5:
                CMD = CTRL_PHOTO_MULTI_DNG;
                strAction = "Photo_Multi_Dng";

                break;
        }
        Map<String, Object> msg = new HashMap<>();
        msg.put("Action", strAction);
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("Ctrl", generateMppCmd(msg));
        // DeviceID is a string in this packet, while the Set and Get packets carry a number.
        ctrl.put("DeviceID", "0xFF");
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", ctrl);
        new SendCameraCmd(CMD).execute(1, Device);
    }

    /**
     * Encoder settings target device 255, which generateSetCmd leaves unchanged whatever mSync is.
     * Size and frame rate travel together under EncodeParm.
     */
    @Override
    public void sendSetVideoSize(String size, int Fps) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("VideoSize_Fps", size);
        msg.put("Fps", Fps);
        Map<String, Object> EncodeParm = new HashMap<>();
        EncodeParm.put("EncodeParm", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(EncodeParm));
        new SendCameraCmd(SET_VIDEO_SIZE).execute(1, finalCmd);

    }

    /**
     * Sends PhotoSize alone under EncodeParm to device 255.
     */
    @Override
    public void sendSetPhotoSize(String size) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("PhotoSize", size);
        Map<String, Object> EncodeParm = new HashMap<>();
        EncodeParm.put("EncodeParm", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(EncodeParm));
        new SendCameraCmd(SET_VIDEO_SIZE).execute(1, finalCmd);
    }

    /**
     * The picture profile goes under CtrlSetting rather than EncodeParm, addressed to device 255.
     */
    @Override
    public void sendSetPictureProfile(String StyleMode) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("StyleMode", StyleMode);
        Map<String, Object> CtrlSettingParm = new HashMap<>();
        CtrlSettingParm.put("CtrlSetting", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(CtrlSettingParm));
        new SendCameraCmd(SET_PICTURE_PROFILE).execute(1, finalCmd);
    }

    /**
     * Asks one camera for its whole Mpp state; the requested key gets an empty string as its
     * value, as in the other Get packets. The command type is offset by lens, so lens 3 sends
     * GET_MPP_1 + 2 and onSuccess recovers camera index 2 from it before calling parserMpp. With
     * mSync on, the lens is forced to 1, so the reply is parsed as index 0.
     */
    @Override
    public void sendGetMppCmd(int lensIndex) {
        if (mSync) {
            lensIndex = 1;
        }
        Map<String, Object> Mpp = new HashMap<>();
        Mpp.put("Mpp", "");
        Map<String, Object> Get = new HashMap<>();
        Get.put("Get", Mpp);
        Get.put("DeviceID", lensIndex);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", Get);
        new SendCameraCmd(GET_MPP_1 + lensIndex - 1).execute(lensIndex, Device);
    }


    /**
     * Sends the current mSync state as ON or OFF rather than an argument, so setSync must be
     * called before this. ISPMode 1 targets WB and tags the reply SET_WB_SYNC; any other value
     * targets Exposure with SET_EXPOSURE_SYNC.
     */
    @Override
    public void sendSetSync(int ISPMode) {
        Map<String, Object> msg = new HashMap<>();
        int CMD = SET_EXPOSURE_SYNC;
        String WBorExPosure = "Exposure";
        switch (ISPMode) {
            case 0:
                CMD = SET_EXPOSURE_SYNC;
                WBorExPosure = "Exposure";
                break;
            case 1:
                CMD = SET_WB_SYNC;
                WBorExPosure = "WB";
                break;
        }
        msg.put("Sync", getSyncSwitchString());
        Map<String, Object> ISP = new HashMap<>();
        ISP.put(WBorExPosure, msg);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(MppMap));
        new SendCameraCmd(CMD).execute(1, finalCmd);
    }

    /**
     * Both photo queries ask for the same Photo state, and only the command type tells their
     * replies apart in the callback. An unknown ShootMode sends an empty key tagged GET_RECODE.
     * The query is always addressed to device 1 and skips generateSetCmd, so mSync has no effect
     * on it.
     */
    @Override
    public void sendGetShootState(int ShootMode) {
        int CMD = GET_RECODE;
        String BusinussState = "";
        switch (ShootMode) {
            case GET_RECORD_ACTION:
                BusinussState = "Record";
                CMD = GET_RECODE;
                break;
            case GET_PHOTO_TIMELAPSE_ACTION:
                BusinussState = "Photo";
                CMD = GET_TIMELAPSE_PHOTO;
                break;
            case GET_PHOTO_ACTION:
                BusinussState = "Photo";
                CMD = GET_PHOTO;
                break;
        }
        Map<String, Object> State = new HashMap<>();
        State.put(BusinussState, "");
        Map<String, Object> Businuss = new HashMap<>();
        Businuss.put("BusinussState", State);
        Map<String, Object> Mpp = new HashMap<>();
        Mpp.put("Mpp", Businuss);
        Map<String, Object> Get = new HashMap<>();
        Get.put("Get", Mpp);
        Get.put("DeviceID", 1);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", Get);
        new SendCameraCmd(CMD).execute(1, Device);
    }

    /**
     * The KeepAlive packet sits directly under Device with no Set or Get wrapper, and its reply
     * arrives tagged CTRL_HEART_BEAT.
     */
    @Override
    public void setHeartBeat() {
        Map<String, Object> msg = new HashMap<>();
        msg.put("KeepAlive", "");
        msg.put("DeviceID", "0xFF");
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", msg);
        new SendCameraCmd(CTRL_HEART_BEAT).execute(1, Device);
    }

    /**
     * The Time object is passed to generateSetCmd without generateMppCmd, so it sits directly
     * under Set: {"Device":{"Set":{"Time":{"SystemTime":PhoneTime}},"DeviceID":255}}. The string
     * is sent as given.
     */
    @Override
    public void sycnTime(String PhoneTime) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("SystemTime", PhoneTime);
        Map<String, Object> time = new HashMap<>();
        time.put("Time", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, time);
        new SendCameraCmd(SET_SYCN_TIME).execute(1, finalCmd);
    }

    /**
     * The photo format goes under CtrlSetting to device 255, tagged SET_PICTURE_FORMAT.
     */
    @Override
    public void sendsSetPictureFormat(String Format) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("PictureFormat", Format);
        Map<String, Object> CtrlSettingParm = new HashMap<>();
        CtrlSettingParm.put("CtrlSetting", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(CtrlSettingParm));
        new SendCameraCmd(SET_PICTURE_FORMAT).execute(1, finalCmd);
    }

    /**
     * Adds a video size for two bitrates: 100 takes DataFormatUtil.getMinVideoSize() and 60 takes
     * getMaxVideoSize(). Either one is sent with the frame rate held in CameraControlManage.mFps,
     * which parserMpp last set from an EncodeParm reply. Any other bitrate, or a null size, sends
     * BitRate alone.
     */
    @Override
    public void sendSetVideoBitrate(int VideoBitrate) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("BitRate", VideoBitrate);
        String Videosize = null;
        if (VideoBitrate == 100) {
            Videosize = DataFormatUtil.getMinVideoSize();
        } else if (VideoBitrate == 60) {
            Videosize = DataFormatUtil.getMaxVideoSize();
        }
        if (Videosize != null) {
            msg.put("VideoSize_Fps", Videosize);
            msg.put("Fps", CameraControlManage.mFps);
        }
        Map<String, Object> EncodeParm = new HashMap<>();
        EncodeParm.put("EncodeParm", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(EncodeParm));
        new SendCameraCmd(SET_VIDEO_BITRATE).execute(1, finalCmd);
    }

    /**
     * LapseTime goes under CtrlSetting as an integer to device 255.
     */
    @Override
    public void sendSetTime_Lapse(int Lapse) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("LapseTime", Lapse);
        Map<String, Object> CtrlSettingParm = new HashMap<>();
        CtrlSettingParm.put("CtrlSetting", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(CtrlSettingParm));
        new SendCameraCmd(SET_TIME_LAPSE).execute(1, finalCmd);
    }

    /**
     * The camera index is both the DeviceID in the packet and the first argument of execute. The
     * packet is built without generateSetCmd, so mSync does not redirect it.
     */
    @Override
    public void sendGetProductInfo(int CameraIndex) {
        Map<String, Object> ProductInfo = new HashMap<>();
        ProductInfo.put("ProductInfo", "");
        Map<String, Object> Get = new HashMap<>();
        Get.put("Get", ProductInfo);
        Get.put("DeviceID", CameraIndex);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", Get);
        new SendCameraCmd(GET_PRODUCT_INFO).execute(CameraIndex, Device);
    }

    /**
     * SD is requested inside ProductInfo. The command type is offset by camera, so camera 2 uses
     * GET_CAMERA_1_SD + 1, and the callback can tell which card a reply describes.
     */
    @Override
    public void sendGetSDCapacity(int CameraIndex) {
        Map<String, Object> SD = new HashMap<>();
        SD.put("SD", "");
        Map<String, Object> ProductInfo = new HashMap<>();
        ProductInfo.put("ProductInfo", SD);
        Map<String, Object> Get = new HashMap<>();
        Get.put("Get", ProductInfo);
        Get.put("DeviceID", CameraIndex);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", Get);
        new SendCameraCmd(CameraIndex + GET_CAMERA_1_SD - 1).execute(CameraIndex, Device);
    }

    /**
     * As with the product-info query, deviceId goes both into the packet and to execute, and mSync
     * does not change it.
     */
    @Override
    public void sendGetVersionInfo(int deviceId) {
        Map<String, Object> VersionInfo = new HashMap<>();
        VersionInfo.put("Version", "");
        Map<String, Object> Get = new HashMap<>();
        Get.put("Get", VersionInfo);
        Get.put("DeviceID", deviceId);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", Get);
        new SendCameraCmd(GET_VERSION_INFO).execute(deviceId, Device);
    }

    /**
     * The codec string goes under EncodeParm to device 255.
     */
    @Override
    public void sendSetVideoEncode(String VideoEncode) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("VideoEncode", VideoEncode);
        Map<String, Object> EncodeParm = new HashMap<>();
        EncodeParm.put("EncodeParm", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(EncodeParm));
        new SendCameraCmd(SET_VIDEO_ENCODE).execute(1, finalCmd);

    }


    /**
     * Forces Auto exposure and sets its ISO range, so Exposure becomes
     * {"Auto":{"ISOSet":{"Min":...,"Max":...}},"Mode":"Auto"}. The + "" leaves the strings as they
     * are and turns a null into the text "null".
     */
    @Override
    public void sendSetISORange(int lensIndex, String ISOMin, String ISOMax) {
        Map<String, Object> MppMap = new HashMap<>();
        Map<String, Object> msg = new HashMap<>();
        msg.put("Min", ISOMin + "");
        msg.put("Max", ISOMax + "");
        Map<String, Object> IsoSet = new HashMap<>();
        IsoSet.put("ISOSet", msg);
        Map<String, Object> Exposure = new HashMap<>();
        Exposure.put("Auto", IsoSet);
        Exposure.put("Mode", "Auto");
        Map<String, Object> ISP = new HashMap<>();
        ISP.put("Exposure", Exposure);
        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_ISO_RANGE).execute(1, finalCmd);
    }

    /**
     * getAppMode turns the mode constant into the name sent to the camera; an unknown constant
     * sends an empty AppMode.
     */
    @Override
    public void sendSetAppSwitchMode(int Mode) {
        String strAppMode = getAppMode(Mode);
        Map<String, Object> msg = new HashMap<>();
        msg.put("AppMode", strAppMode);
        Map<String, Object> AppSwitchMode = new HashMap<>();
        AppSwitchMode.put("AppSwitchMode", msg);
        Map<String, Object> finalCmd = generateSetCmd(255, generateMppCmd(AppSwitchMode));
        new SendCameraCmd(SET_APP_SWITCH_MODE).execute(1, finalCmd);
    }

    /**
     * Shared by sendSetAppSwitchMode and setTemplate so both send the same names; it returns an
     * empty string for any mode not listed.
     */
    private String getAppMode(int mode) {
        String strAppMode = "";
        switch (mode) {
            case CAMERA_MODE_TIME_LAPSE:
                strAppMode = "Photo_Lapse";
                break;
            case CAMERA_MODE_VIDEO:
                strAppMode = "Record";
                break;
            case CAMERA_MODE_PHOTO:
                strAppMode = "Photo_Single";
                break;
            case CAMERA_MODE_MULTIDNG:
                strAppMode = "MultiDng";
                break;
        }
        return strAppMode;
    }

    /**
     * Same shape as sendSetShutterAngle, with the pair under PhotoExposureTime and the reply
     * tagged SET_PHOTO_EXPOSURE_TIME.
     */
    @Override
    public void sendSetPhotoExposureTime(int lensIndex, int mode, int Numerator, int Denominator,
                                          boolean
                                                  sync) {
        String strMode = "";
        switch (mode) {
            case 0:
                strMode = "Manual";
                break;
            case 2:
                strMode = "I-Mode";
                break;
            case 3:
                strMode = "S-Mode";
                break;
        }
        Map<String, Object> msg = new HashMap<>();
        Map<String, Object> photoExposureTime = new HashMap<>();
        photoExposureTime.put("Numerator", Numerator);
        photoExposureTime.put("Denominator", Denominator);
        msg.put("PhotoExposureTime", photoExposureTime);
        Map<String, Object> Exposure = new HashMap<>();
        Exposure.put(strMode, msg);
        Exposure.put("Mode", strMode);
        Map<String, Object> ISP = new HashMap<>();
        ISP.put("Exposure", Exposure);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_PHOTO_EXPOSURE_TIME).execute(1, finalCmd);
    }

    /**
     * Same shape again, with the pair under LapseExposureTime and the reply tagged
     * SET_LAPSE_EXPOSURE_TIME.
     */
    @Override
    public void sendSetLapseExposureTime(int lensIndex, int mode, int Numerator, int Denominator,
                                         boolean sync) {
        String strMode = "";
        switch (mode) {
            case 0:
                strMode = "Manual";
                break;
            case 2:
                strMode = "I-Mode";
                break;
            case 3:
                strMode = "S-Mode";
                break;
        }
        Map<String, Object> msg = new HashMap<>();
        Map<String, Object> lapseExposureTime = new HashMap<>();
        lapseExposureTime.put("Numerator", Numerator);
        lapseExposureTime.put("Denominator", Denominator);
        msg.put("LapseExposureTime", lapseExposureTime);
        Map<String, Object> Exposure = new HashMap<>();
        Exposure.put(strMode, msg);
        Exposure.put("Mode", strMode);
        Map<String, Object> ISP = new HashMap<>();

        ISP.put("Exposure", Exposure);
        Map<String, Object> MppMap = new HashMap<>();

        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_LAPSE_EXPOSURE_TIME).execute(1, finalCmd);
    }

    @Override
    public void removeCallBack() {

    }

    @Override
    public void getAllISP() {

    }

    /**
     * Requests DeviceInfo inside ProductInfo from device 1; the reply is tagged GET_MAC.
     */
    @Override
    public void sendGetMac() {
        Map<String, Object> DeviceInfo = new HashMap<>();
        DeviceInfo.put("DeviceInfo", "");
        Map<String, Object> ProductInfo = new HashMap<>();
        ProductInfo.put("ProductInfo", DeviceInfo);
        Map<String, Object> Get = new HashMap<>();
        Get.put("Get", ProductInfo);
        Get.put("DeviceID", 1);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", Get);
        new SendCameraCmd(GET_MAC).execute(1, Device);
    }

    /**
     * Applies a saved template in two stages. First, one global packet with the app mode, control
     * and encoder settings goes to device 255 as SET_GLOBAL_TEMPLATE. Then, only when the template
     * yields exactly six ISP entries, a new thread sends each camera's ISP through setCameraISP,
     * 200 ms apart. The method returns before any ISP packet is sent.
     */
    @Override
    public void setTemplate(final TemplateData templateData) {
        // Cleared before the worker starts so flags from an earlier template do not carry into
        // this one; only entry 0 can set them again.
        mEXSycn = false;
        mWBSycn = false;
        // Keys are camera indexes; the loop below sends key i to device i + 1.
        final Map<Integer, ISP> ISPData = DataFormatUtil.getCurISPData(templateData.AllISP);
        TemplateStruct mpp = new TemplateStruct();
        mpp.AppSwitchMode.AppMode = getAppMode(templateData.shootMode);
        mpp.CtrlSetting.LapseTime = templateData.TimeLapse;
        mpp.CtrlSetting.StyleMode = templateData.PictureProfile;
        mpp.CtrlSetting.PictureFormat = templateData.PhotoFormat;
        mpp.EncodeParm.BitRate = templateData.VideoBitrate;
        mpp.EncodeParm.VideoEncode = templateData.VideoCodec;
        mpp.EncodeParm.VideoSize_Fps = templateData.VideoSize;
        mpp.EncodeParm.Fps = templateData.Fps;
        // Copied into a final local so the anonymous Runnable can read it.
        final int AppMode = templateData.shootMode;
        // generateTemplateCmd wraps the bean itself rather than a map, so Gson writes its fields
        // by name, and execute renames them for SET_GLOBAL_TEMPLATE.
        Map<String, Object> finalCmd = generateSetCmd(255, generateTemplateCmd(mpp));
        new SendCameraCmd(SET_GLOBAL_TEMPLATE).execute(1, finalCmd);

        // With any other number of entries, no per-camera ISP is sent at all, only the global
        // packet.
        if (ISPData.size() == 6) {
            // Send each camera's ISP settings one after another, spaced out
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The sleep comes before each send, so the first ISP packet leaves about 200
                    // ms after the global template and the sixth about 1.2 s after it. An
                    // interrupt only prints the trace, and the loop carries on.
                    for (int i = 0; i < 6; i++) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (ISPData.containsKey(i)) {
                            ISP isp = ISPData.get(i);
                            if (isp != null) {
                                // The flags are read from entry 0 before its own packet is built,
                                // so all six packets carry the first camera's Sync choice. The
                                // Sync values of the other entries are not read.
                                if (i == 0) {
                                    if (isp.mExposure.Sync.equals("ON")) {
                                        mEXSycn = true;
                                    }
                                    if (isp.mWB.Sync.equals("ON")) {
                                        mWBSycn = true;
                                    }
                                }
                                setCameraISP(i + 1, isp, AppMode);
                            }
                        }
                    }
                }
            });
            // The thread is not kept anywhere, so setTemplate can neither wait for it nor cancel
            // it.
            thread.start();
        }
    }


    /**
     * A format request is a Ctrl packet with the camera id inside. Its command type is
     * CTRL_FORMAT_SD for camera 1, plus one for each camera after it.
     */
    @Override
    public void FormatSDById(int deviceId) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("SD", "format");
        Map<String, Object> SDInfo = new HashMap<>();
        SDInfo.put("Device", msg);
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("Ctrl", SDInfo);
        ctrl.put("DeviceID", deviceId);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", ctrl);
        new SendCameraCmd(deviceId + CTRL_FORMAT_SD - 1).execute(1, Device);
    }

    /**
     * Same layout as FormatSDById, but it asks for SdActionStatus and is tagged
     * GET_FORMAT_SD_STATE, offset by camera in the same way.
     */
    @Override
    public void GetFormatSdStateById(int deviceId) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("SdActionStatus", "");
        Map<String, Object> SDInfo = new HashMap<>();
        SDInfo.put("Device", msg);
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("Ctrl", SDInfo);
        ctrl.put("DeviceID", deviceId);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", ctrl);
        new SendCameraCmd(deviceId + GET_FORMAT_SD_STATE - 1).execute(1, Device);
    }

    /**
     * Same shape as the other exposure-time setters, with the pair under MultiDngExposureTime.
     */
    @Override
    public void sendSetMultiDngExposureTime(int lensIndex, int mode, int Numerator, int Denominator,
                                             boolean sync) {
        String strMode = "";
        switch (mode) {
            case 0:
                strMode = "Manual";
                break;
            case 2:
                strMode = "I-Mode";
                break;
            case 3:
                strMode = "S-Mode";
                break;
        }
        Map<String, Object> msg = new HashMap<>();
        Map<String, Object> MultiDngExposureTime = new HashMap<>();
        MultiDngExposureTime.put("Numerator", Numerator);
        MultiDngExposureTime.put("Denominator", Denominator);
        msg.put("MultiDngExposureTime", MultiDngExposureTime);
        Map<String, Object> Exposure = new HashMap<>();
        Exposure.put(strMode, msg);
        Exposure.put("Mode", strMode);
        Map<String, Object> ISP = new HashMap<>();
        ISP.put("Exposure", Exposure);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);
        Map<String, Object> finalCmd = generateSetCmd(lensIndex, generateMppCmd(MppMap));
        new SendCameraCmd(SET_LAPSE_EXPOSURE_TIME).execute(1, finalCmd);
    }

    /**
     * Wraps the TemplateStruct bean under Mpp; the bean's fields go through Gson's naming policy,
     * while map keys do not.
     */
    private Map<String, Object> generateTemplateCmd(TemplateStruct mpp) {
        Map<String, Object> Mpp = new HashMap<>();
        Mpp.put("Mpp", mpp);
        return Mpp;
    }

    /**
     * Builds one camera's full ISP packet from a template entry, with WB and Exposure objects
     * under ISP, and sends it to deviceID as SET_ISO_TEMPLATE. Which exposure values are included
     * depends on both the exposure mode and the app mode. Both Sync values come from mWBSycn and
     * mEXSycn, not from isp.
     */
    private void setCameraISP(int deviceID, ISP isp, int Appmode) {
        Map<String, Object> WB = new HashMap<>();
        WB.put("Mode", isp.mWB.Mode);
        // Rounds the entry's EvVal to one decimal in place, so the ISP object held in the template
        // map changes too; 0.34 becomes 0.3.
        isp.mExposure.EvVal = (float) Math.round(isp.mExposure.EvVal * 10) / 10;
        // ColorTemp and Tint are sent only for Manual white balance; other modes send only Mode
        // and Sync.
        if (isp.mWB.Mode.equals("Manual")) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("ColorTemp", isp.mWB.ColorTemp);
            msg.put("Tint", isp.mWB.Tint);
            WB.put("Manual", msg);
        }

        if (mWBSycn) {
            WB.put("Sync", "ON");
        } else {
            WB.put("Sync", "OFF");
        }

        String strMode = isp.mExposure.Mode;
        Map<String, Object> msg1 = new HashMap<>();
        msg1.put("ISO", isp.mExposure.ISO);
        // In Manual mode, the exposure time that matches the app mode is sent; an app mode outside
        // the four cases adds only ISO.
        if (strMode.equals("Manual")) {
            switch (Appmode) {
                case CAMERA_MODE_TIME_LAPSE:
                    Map<String, Object> LapseExposureTime = new HashMap<>();
                    LapseExposureTime.put("Numerator", isp.mExposure.LapseExposureTimeNumerator);
                    LapseExposureTime.put("Denominator", isp.mExposure.LapseExposureTimeDenominator);
                    msg1.put("LapseExposureTime", LapseExposureTime);
                    break;
                case CAMERA_MODE_VIDEO:
                    Map<String, Object> ExposureTime = new HashMap<>();
                    ExposureTime.put("Numerator", isp.mExposure.ExposureTimeNumerator);
                    ExposureTime.put("Denominator", isp.mExposure.ExposureTimeDenominator);
                    msg1.put("ExposureTime", ExposureTime);
                    break;
                case CAMERA_MODE_PHOTO:
                    Map<String, Object> PhotoExposureTime = new HashMap<>();
                    PhotoExposureTime.put("Numerator", isp.mExposure.PhotoExposureTimeNumerator);
                    PhotoExposureTime.put("Denominator", isp.mExposure.PhotoExposureTimeDenominator);
                    msg1.put("PhotoExposureTime", PhotoExposureTime);
                    break;
                case CAMERA_MODE_MULTIDNG:
                    Map<String, Object> MultiDngExposureTime = new HashMap<>();
                    MultiDngExposureTime.put("Numerator", isp.mExposure.MultiDngExposureTimeNumerator);
                    MultiDngExposureTime.put("Denominator", isp.mExposure.MultiDngExposureTimeDenominator);
                    msg1.put("MultiDngExposureTime", MultiDngExposureTime);
                    break;
            }

        } else if (strMode.equals("I-Mode")) {
            // I-Mode sends EvVal next to ISO and no exposure time.
            msg1.put("EvVal", isp.mExposure.EvVal);
        } else if (strMode.equals("S-Mode")) {
            // In S-Mode, photo and time-lapse both take the LapseExposureTime fields, while video
            // and multi-DNG use their own pairs.
            msg1.put("EvVal", isp.mExposure.EvVal);
            switch (Appmode) {
                case CAMERA_MODE_TIME_LAPSE:
                case CAMERA_MODE_PHOTO:
                    Map<String, Object> LapseExposureTime = new HashMap<>();
                    LapseExposureTime.put("Numerator", isp.mExposure.LapseExposureTimeNumerator);
                    LapseExposureTime.put("Denominator", isp.mExposure.LapseExposureTimeDenominator);
                    msg1.put("LapseExposureTime", LapseExposureTime);
                    break;
                case CAMERA_MODE_VIDEO:
                    Map<String, Object> ExposureTime = new HashMap<>();
                    ExposureTime.put("Numerator", isp.mExposure.ExposureTimeNumerator);
                    ExposureTime.put("Denominator", isp.mExposure.ExposureTimeDenominator);
                    msg1.put("ExposureTime", ExposureTime);
                    break;
                case CAMERA_MODE_MULTIDNG:
                    Map<String, Object> MultiDngExposureTime = new HashMap<>();
                    MultiDngExposureTime.put("Numerator", isp.mExposure.MultiDngExposureTimeNumerator);
                    MultiDngExposureTime.put("Denominator", isp.mExposure.MultiDngExposureTimeDenominator);
                    msg1.put("MultiDngExposureTime", MultiDngExposureTime);
                    break;
            }


        } else if (strMode.equals("Auto")) {
            // Auto sends EvVal, plus the ISO range only when VersionUtil.SUPPORT_DNG_FUNCTION is
            // set.
            msg1.put("EvVal", isp.mExposure.EvVal);
            if (VersionUtil.SUPPORT_DNG_FUNCTION) {
                Map<String, Object> msg = new HashMap<>();
                msg.put("Min", isp.mExposure.ISO_Min);
                msg.put("Max", isp.mExposure.ISO_Max);
                msg1.put("ISOSet", msg);
            }
        }
        Map<String, Object> Exposure = new HashMap<>();
        // The exposure values sit under a key named after the mode, the same shape that sendSetIso
        // and the other setters use.
        Exposure.put(strMode, msg1);

        // The Sync copied from isp is replaced on the following lines, so the packet's Sync always
        // reflects mEXSycn.
        Exposure.put("Sync", isp.mExposure.Sync);
        if (mEXSycn) {
            Exposure.put("Sync", "ON");
        } else {
            Exposure.put("Sync", "OFF");
        }
        Exposure.put("Mode", strMode);

        Map<String, Object> ISP = new HashMap<>();
        ISP.put("WB", WB);
        ISP.put("Exposure", Exposure);
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("ISP", ISP);
        // generateSetCmd applies mSync here as well, so with sync on all six packets carry
        // DeviceID 1.
        Map<String, Object> finalCmd = generateSetCmd(deviceID,generateMppCmd(MppMap));
        new SendCameraCmd(SET_ISO_TEMPLATE).execute(1, finalCmd);

    }

    /**
     * Reads mSync at call time; only sendSetSync uses it.
     */
    private String getSyncSwitchString() {
        return mSync ? "ON" : "OFF";
    }

    /**
     * Wraps a payload as {"Device":{"Set":cmd,"DeviceID":id}}. Example: lens 3 stays 3 with mSync
     * off and becomes 1 with it on; 255 stays 255 either way.
     */
    private Map<String, Object> generateSetCmd(int lensIndex, Map<String, Object> cmd) {
        // In sync mode every non-broadcast command goes to camera 1
        int deviceId = (mSync && lensIndex != 255) ? 1 : lensIndex;
        Map<String, Object> Set = new HashMap<>();
        Set.put("Set", cmd);
        Set.put("DeviceID", deviceId);
        Map<String, Object> Device = new HashMap<>();
        Device.put("Device", Set);
        return Device;

    }

    /**
     * Adds the Mpp level used by most Set payloads and by sendCtrlAction's Ctrl payload.
     */
    private Map<String, Object> generateMppCmd(Map<String, Object> cmd) {
        Map<String, Object> MppMap = new HashMap<>();
        MppMap.put("Mpp", cmd);
        return MppMap;
    }

    private String getCameraUrl(int index) {
        if (CameraManager.getLensIp(index) == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Util.showToast(R.string.connect_failed);
                }
            });
        }
        return "http://" + CameraManager.getLensIp(index) + ":8080/ctrl ";
    }


    /**
     * One-shot sender: the command type given at construction tags the reply passed to mCallBack.
     * Each request gets a new instance, so onSuccess can rewrite cmdType without affecting other
     * requests.
     */
    private class SendCameraCmd {
        private int cmdType = 0;

        public SendCameraCmd(int cmdtype) {
            cmdType = cmdtype;
        }

        /**
         * Serializes data with Gson and passes it, together with deviceId, to DataManager.sendCMD;
         * the reply arrives in the StringCallback. A null map sends nothing, and no callback
         * follows.
         */
        public void execute(int deviceId, Map<String, Object> data) {
            // The naming policy applies only to Java bean fields such as those of TemplateStruct;
            // map keys are written as they are, so every packet built from maps keeps its key
            // spelling.
            Gson gson = new GsonBuilder().
                    setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

            if (data != null) {

                String msg = gson.toJson(data);
                if (cmdType == SET_GLOBAL_TEMPLATE){
                    // Template fields are serialized from bean names; restore the camera's key names
                    msg = DataFormatUtil.toCamelhump(msg).replace("MExposure","Exposure").replace("MWB",
                            "WB");
                }
                LogU.d("httpdata=1==" + msg);
                // deviceId is the argument given to execute, which most callers set to 1, and is
                // separate from the DeviceID written inside the JSON.
                DataManager.getInstance().sendCMD(deviceId, msg, new StringCallback() {
                    // Parses the body as JSON; a body that is not valid JSON only prints a trace,
                    // and the callback is not called. The code is read with optInt, so a reply
                    // without a code counts as 0.
                    @Override
                    public void onSuccess(String s, Call call, Response response, int deviceId, int sendCmd) {
                        try {
                            JSONObject result = new JSONObject(s);
                            int retCode = 0;
                            if (result != null) {
                                try {
                                    retCode = result.optInt("code");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Mpp query replies carry the camera index in their command type
                                if (cmdType >= GET_MPP_1 && cmdType <= 323 && retCode != 404) {
                                    try {
                                        // Subtracting GET_MPP_1 turns the per-camera type back
                                        // into a zero-based index, so GET_MPP_1 + 2 is parsed as
                                        // camera 2.
                                        parserMpp(result, cmdType - GET_MPP_1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Once the parse has run, even if it failed, the callback
                                    // receives GET_MPP instead of the per-camera type.
                                    cmdType = GET_MPP;
                                } else if (retCode == 404) {
                                    // A 404 code shows the connection-failed toast, and the
                                    // callback below still runs with that code and the unchanged
                                    // type.
                                    Util.showToast(R.string.connect_failed);
                                }
                                // Every reply that parses as JSON reaches the callback, including
                                // those with error codes.
                                mCallBack.DataCallBack(cmdType, retCode, result);
                            } else {
                                Util.showToast(R.string.connect_failed);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Transport failures only show a toast; mCallBack is not called, so no reply
                    // is delivered for that command.
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        Util.showToast(R.string.connect_failed);
                    }
                });
            }

        }
    }

    /**
     * Copies one camera's Mpp reply into the Mpp object held by GlobalSettings, editing it in
     * place. It also updates static fields read elsewhere: DataFormatUtil's bitrate and sizes,
     * CameraControlManage.mFps, GlobalSettings.SycnEVValue and CameraManager.LongExposureTime.
     * Each value arrives wrapped in an object of its own name, such as
     * {"LapseTime":{"LapseTime":10}}, hence the getJSONObject(x).optString(x) pairs. CameraIndex
     * is zero-based and picks the ISP slot given to setISP.
     */
    private void parserMpp(JSONObject jsonObject, int CameraIndex) {
        if (mGlobalSettings == null) {
            mGlobalSettings = GlobalSettings.getInstance();
        }
        // The same Mpp instance serves every camera, so fields missing from this reply keep values
        // from an earlier reply, possibly from another camera.
        Mpp mpp = mGlobalSettings.getMpp();
        try {
            // org.json's getJSONObject throws when the key is missing or is not an object, while
            // optJSONObject returns null. Members checked for null are read with optJSONObject and
            // skipped when missing; a missing member read with getJSONObject ends the whole parse
            // in the catch below. Fields already written stay changed, and setISP is not reached.
            JSONObject jsonAppSwitchMode = jsonObject.getJSONObject("Mpp").optJSONObject
                    ("AppSwitchMode");
            if (jsonAppSwitchMode != null) {
                mpp.AppMode = jsonAppSwitchMode.getJSONObject("AppMode").optString("AppMode");
            }
            JSONObject jsonCtrlSetting = jsonObject.getJSONObject("Mpp").optJSONObject("CtrlSetting");
            if (jsonCtrlSetting != null) {
                mpp.mCtrlSetting.LapseTime = jsonCtrlSetting.getJSONObject("LapseTime").optInt
                        ("LapseTime");
                mpp.mCtrlSetting.VideoDuration = jsonCtrlSetting.getJSONObject("VideoDuration")
                        .optString("VideoDuration");
                mpp.mCtrlSetting.StyleMode = jsonCtrlSetting.getJSONObject("StyleMode").optString
                        ("StyleMode");
                mpp.mCtrlSetting.PictureFormat = jsonCtrlSetting.getJSONObject("PictureFormat")
                        .optString
                                ("PictureFormat");
            }
            JSONObject jsonEncodeParam = jsonObject.getJSONObject("Mpp").optJSONObject
                    ("EncodeParm");
            if (jsonEncodeParam != null) {
                mpp.mEncodeParm.VideoSize_Fps = jsonEncodeParam.getJSONObject("VideoSize").optString
                        ("VideoSize");
                mpp.mEncodeParm.PhotoSize = jsonEncodeParam.getJSONObject("PhotoSize").optString
                        ("PhotoSize");
                mpp.mEncodeParm.VideoEncode = jsonEncodeParam.getJSONObject("VideoEncode")
                        .optString("VideoEncode");
                mpp.mEncodeParm.BitRate = jsonEncodeParam.getJSONObject("BitRate").optInt
                        ("BitRate");
                // These DataFormatUtil statics are overwritten by every parsed reply, whichever
                // camera sent it.
                DataFormatUtil.BitRate = mpp.mEncodeParm.BitRate;
                DataFormatUtil.CurVideoSize = mpp.mEncodeParm.VideoSize_Fps;
                DataFormatUtil.CurPhotoSize = mpp.mEncodeParm.PhotoSize;

                mpp.mEncodeParm.RcMode = jsonEncodeParam.getJSONObject("RcMode").optString("RcMode");
                // sendSetVideoBitrate sends this frame rate along with a size. If RcMode is
                // missing, the line above throws and mFps keeps its old value.
                CameraControlManage.mFps = jsonEncodeParam.getJSONObject("Fps").optInt("Fps");
            }
            JSONObject jsonISP = jsonObject.getJSONObject("Mpp").optJSONObject("ISP");
            if (jsonISP != null) {

                mpp.mISP.mWB.Sync = jsonISP.getJSONObject("WB").getJSONObject("Sync").optString
                        ("Sync");
                mpp.mISP.mWB.Mode = jsonISP.getJSONObject("WB").getJSONObject("Mode").optString
                        ("Mode");
                // ColorTemp and Tint are read only for Manual and Auto white balance; other modes
                // keep the previous values in the shared object.
                if (mpp.mISP.mWB.Mode.equals("Manual")) {

                    JSONObject jsonWBManual = jsonISP.getJSONObject("WB").optJSONObject("Manual");
                    if (jsonWBManual != null) {
                        mpp.mISP.mWB.ColorTemp = jsonWBManual.optInt("ColorTemp");
                        mpp.mISP.mWB.Tint = jsonWBManual.optInt("Tint");
                    }

                } else if (mpp.mISP.mWB.Mode.equals("Auto")) {
                    // Reads ColorTemp and Tint from the same Mode object that held the mode name;
                    // a key missing there reads as 0.
                    JSONObject jsonWBAuto = jsonISP.getJSONObject("WB").optJSONObject("Mode");
                    if (jsonWBAuto != null) {
                        mpp.mISP.mWB.ColorTemp = jsonWBAuto.optInt("ColorTemp");
                        mpp.mISP.mWB.Tint = jsonWBAuto.optInt("Tint");
                    }
                }

                mpp.mISP.mExposure.Sync = jsonISP.getJSONObject("Exposure").getJSONObject("Sync")
                        .optString("Sync");

                // The exposure mode decides which sub-object is read, and that sub-object is keyed
                // by the mode's own name, as in the Set packets.
                mpp.mISP.mExposure.Mode = jsonISP.getJSONObject("Exposure").getJSONObject("Mode")
                        .optString("Mode");
                if (mpp.mISP.mExposure.Mode.equals("Auto")) {
                    JSONObject jsonEXAuto = jsonISP.getJSONObject("Exposure").optJSONObject("Auto");
                    if (jsonEXAuto != null) {

                        // optString returns an empty string for a missing EvVal, so the length
                        // check keeps the old value; a non-numeric string makes parseFloat throw
                        // and ends the parse in the catch.
                        String ev = jsonEXAuto.optString("EvVal");
                        if (ev != null && ev.length() > 0) {
                            mpp.mISP.mExposure.EvVal = Float.parseFloat(ev);
                            // Only camera 0's Auto EV becomes the global synced EV value.
                            if (CameraIndex == 0) {
                                GlobalSettings.SycnEVValue = mpp.mISP.mExposure.EvVal;
                            }
                        }

                        JSONObject jsonISOSet = jsonEXAuto.optJSONObject("ISOSet");
                        if (jsonISOSet != null) {
                            mpp.mISP.mExposure.ISO_Min = jsonISOSet.optString("Min");
                            mpp.mISP.mExposure.ISO_Max = jsonISOSet.optString("Max");
                        }
                        mpp.mISP.mExposure.ISO = jsonEXAuto.optString("ISO");
                        // ExposureTime is divided by 1,000,000 into a float, so 33333 reads as
                        // about 0.033333. A missing key makes optDouble return NaN, and the result
                        // stays NaN after the division.
                        mpp.mISP.mExposure.ReadExposureTime = (float) jsonEXAuto.optDouble
                                ("ExposureTime") / 1000000.0f;
                        // optInt gives 0 when these keys are missing.
                        mpp.mISP.mExposure.ReadLapseExposureTime = jsonEXAuto.optInt
                                ("LapseExposureTime");
                        mpp.mISP.mExposure.ReadMultiDngExposureTime =jsonEXAuto.optInt
                                ("MultiDngExposureTime");

                        mpp.mISP.mExposure.LongExpISO=jsonEXAuto.optString
                                ("LongExpISO");
                    }
                } else if (mpp.mISP.mExposure.Mode.equals("Manual")) {
                    JSONObject jsonEXManual = jsonISP.getJSONObject("Exposure").optJSONObject
                            ("Manual");
                    if (jsonEXManual != null) {
                        mpp.mISP.mExposure.ISO = jsonEXManual.optString("ISO");

                        JSONObject jsonExposureTimeNew = jsonEXManual.optJSONObject
                                ("ExposureTimeNew");
                        if (jsonExposureTimeNew != null) {
                            mpp.mISP.mExposure.ExposureTimeNumerator = jsonExposureTimeNew.optInt
                                    ("Numerator");
                            mpp.mISP.mExposure.ExposureTimeDenominator = jsonExposureTimeNew
                                    .optInt("Denominator");
                        }

                        JSONObject jsonPhotoExposureTimeNew = jsonEXManual.optJSONObject
                                ("PhotoExposureTimeNew");
                        if (jsonPhotoExposureTimeNew != null) {
                            int Numerator = jsonPhotoExposureTimeNew.optInt("Numerator");
                            int Denominator = jsonPhotoExposureTimeNew.optInt("Denominator");
                            mpp.mISP.mExposure.PhotoExposureTimeNumerator = Numerator;
                            mpp.mISP.mExposure.PhotoExposureTimeDenominator = Denominator;
                            // Integer division: 30/1 gives 30, but 1/50 gives 0. The Denominator >
                            // 0 test keeps a missing or zero denominator from dividing by zero,
                            // and only camera 0 updates the value.
                            if (Denominator>0&&CameraIndex==0){
                                CameraManager.LongExposureTime=Numerator/Denominator;
                            }
                        }
                        JSONObject jsonLapseExposureTimeNew = jsonEXManual.optJSONObject
                                ("LapseExposureTimeNew");
                        if (jsonLapseExposureTimeNew != null) {
                            mpp.mISP.mExposure.LapseExposureTimeNumerator = jsonLapseExposureTimeNew
                                    .optInt("Numerator");
                            mpp.mISP.mExposure.LapseExposureTimeDenominator =
                                    jsonLapseExposureTimeNew
                                    .optInt("Denominator");
                        }

                        // The multi-DNG pair is read from MultiDngExposureTime, without the New
                        // suffix that the other pairs use.
                        JSONObject MultiDngExposureTimeNew = jsonEXManual.optJSONObject
                                ("MultiDngExposureTime");
                        if (MultiDngExposureTimeNew != null) {
                            mpp.mISP.mExposure.MultiDngExposureTimeNumerator =
                                    MultiDngExposureTimeNew
                                    .optInt("Numerator");
                            mpp.mISP.mExposure.MultiDngExposureTimeDenominator =
                                    MultiDngExposureTimeNew
                                    .optInt("Denominator");
                        }
                    }
                } else if (mpp.mISP.mExposure.Mode.equals("S-Mode")) {
                    JSONObject jsonEXSMode = jsonISP.getJSONObject("Exposure").optJSONObject
                            ("S-Mode");
                    if (jsonEXSMode != null) {
                        mpp.mISP.mExposure.ISO = jsonEXSMode.optString("ISO");

                        mpp.mISP.mExposure.LongExpISO=jsonEXSMode.optString
                                ("LongExpISO");
                        String ev = jsonEXSMode.optString("EvVal");
                        if (ev != null && ev.length() > 0) {
                            mpp.mISP.mExposure.EvVal = Float.parseFloat(ev);
                        }

                        JSONObject jsonExposureTimeNew = jsonEXSMode.optJSONObject
                                ("ExposureTimeNew");
                        if (jsonExposureTimeNew != null) {
                            mpp.mISP.mExposure.ExposureTimeNumerator = jsonExposureTimeNew.optInt
                                    ("Numerator");
                            mpp.mISP.mExposure.ExposureTimeDenominator = jsonExposureTimeNew
                                    .optInt("Denominator");
                        }
                        JSONObject jsonLapseExposureTimeNew = jsonEXSMode.optJSONObject
                                ("LapseExposureTimeNew");
                        if (jsonLapseExposureTimeNew != null) {
                            mpp.mISP.mExposure.LapseExposureTimeNumerator =
                                    jsonLapseExposureTimeNew
                                    .optInt("Numerator");
                            mpp.mISP.mExposure.LapseExposureTimeDenominator =
                                    jsonLapseExposureTimeNew
                                    .optInt("Denominator");
                        }
                        JSONObject MultiDngExposureTimeNew = jsonEXSMode.optJSONObject
                                ("MultiDngExposureTime");
                        if (MultiDngExposureTimeNew != null) {
                            mpp.mISP.mExposure.MultiDngExposureTimeNumerator =
                                    MultiDngExposureTimeNew
                                    .optInt("Numerator");
                            mpp.mISP.mExposure.MultiDngExposureTimeDenominator =
                                    MultiDngExposureTimeNew
                                    .optInt("Denominator");
                        }
                    }
                } else if (mpp.mISP.mExposure.Mode.equals("I-Mode")) {
                    JSONObject jsonEXIMode = jsonISP.getJSONObject("Exposure").optJSONObject
                            ("I-Mode");
                    if (jsonEXIMode != null) {
                        mpp.mISP.mExposure.ISO = jsonEXIMode.optString("ISO");

                        String ev = jsonEXIMode.optString("EvVal");
                        if (ev != null && ev.length() > 0) {
                            mpp.mISP.mExposure.EvVal = Float.parseFloat(ev);
                        }

                        // As in the Auto branch, ExposureTime is divided by 1,000,000, and the
                        // lapse and multi-DNG times are read as plain integers.
                        mpp.mISP.mExposure.ReadExposureTime = (float) jsonEXIMode.optDouble
                                ("ExposureTime") / 1000000.0f;
                        mpp.mISP.mExposure.ReadLapseExposureTime = jsonEXIMode.optInt
                                ("LapseExposureTime");
                        mpp.mISP.mExposure.ReadMultiDngExposureTime =jsonEXIMode.optInt
                                ("MultiDngExposureTime");
                    }
                }
                // Reached only when every getJSONObject call above succeeded; the shared mISP
                // object is handed over for this camera index, and then setCameraWBFlag runs.
                mGlobalSettings.setISP(CameraIndex, mpp.mISP);
                mGlobalSettings.setCameraWBFlag();
                LogU.d("isp====id==" + CameraIndex+"===isp==="+mpp.mISP);
            }

            // Read last with optJSONObject. If BusinussMode is absent, the chained optString
            // throws a NullPointerException that the catch absorbs. Every field set above,
            // including the ISP already given to setISP, stays as written.
            mpp.BusinussMode = jsonObject.getJSONObject("Mpp").optJSONObject("BusinussMode")
                    .optString
                            ("BusinussMode");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
