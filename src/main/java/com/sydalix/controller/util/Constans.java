/*
 * Collects the fixed values that other code shares: byte command and group IDs, a separate set of
 * int codes mostly in the 0x100 to 0x152 range, short BLE service and characteristic IDs,
 * broadcast action strings, preference keys, update-package file names and server paths. Nothing
 * here holds state or runs code, so there is no call order to keep. Values are compared only by
 * number or string equality, so two constants with the same value cannot be told apart.
 */
package com.sydalix.controller.util;

/**
 * Interface fields are implicitly public static final, and these primitive and String values are
 * compile-time constants that Java copies into each class that uses them, so changing a value
 * needs those classes recompiled.
 */
public interface Constans {
    //Global
    byte GLOBAL_PARAMETERS_CMD = (byte) 0xe3;
    //Heart Beat
    byte HEART_BEAT_CMD = (byte) 0xe1;
    //No Set Control commands
    byte GET_LENS_PARAMETERS_CMD = (byte) 0xe2;
    // Set Control commands
    byte CTRL_SHOOT_CMD = 0x03;
    byte CTRL_FORMAT_CMD = 0x21;
    //Shoot commands
    byte SET_VIDEO_SIZE_CMD = 0x05;
    /**
     * Decimal 86 is 0x56.
     */
    byte SET_VIDEO_SIZE_FPS = 86;
    byte SET_VIDEO_BITRATE_CMD = 0x08;
    byte SET_TIME_LAPSE_CMD = 0x03;
    //group
    byte HEARTBEAT_GROUP_CMD = 0x00;
    byte EX_GROUP_CMD = 0x02;
    byte HOME_GROUP_CMD = 0x01;
    byte WB_GROUP_CMD = 0x03;
    byte SHOOT_GROUP_CMD = 0x04;
    byte PRODUCTINFO_GROUP_CMD = 0x06;
    byte SETTING_GROUP_CMD = 0x08;
    byte PREVIEW_GROUP_CMD = 0x09;
    byte TEMPLATE_GROUP_CMD = 0x0c;
    //system
    byte SET_SWITCH_MODE_CMD = 0x19;
    byte INITIALIZE_CMD = 0x0b;
    byte SET_CAMERA_TIME_CMD = 0x12;
    byte FORMAT_SD_GROUP_CMD = 0x0d;
    //sd
    byte GET_SD_CMD = (byte) 0xa2;
    byte GET_SHOOT_STATE_CMD = (byte) 0xa0;
    byte SET_VIDEO_CODEC_CMD = 0x09;
    byte SET_TOTAL_CMD = 0x0d;
    byte SET_MANUAL_SINGLE_EXPOSURE_TIME_TYPE_CMD = 0x16;
    byte SET_MANUAL_TIMELAPSE_EXPOSURE_TIME_TYPE_CMD = 0x17;
    byte SET_MANUAL_MULTIDNG_EXPOSURE_TIME_TYPE_CMD = 0x2f;
    //ev //white balance
    byte SET_EXPOSURE_SYNC_TYPE_CMD = 0x10;
    byte SET_WB_SYNC_TYPE_CMD = 0x0d;
    byte SET_WB_MODE_TYPE_CMD = 0x0e;
    byte SET_MANUAL_WB_COLOR_TEMP_TINT_TYPE_CMD = 0x0f;
    byte SET_EXPOSURE_MODE_TYPE_CMD = 0x11;
    byte SET_MANUAL_EXPOSURE_ISO_TYPE_CMD = 0x14;
    //image style
    byte SET_IMAGE_STYLE_CMD = 11;
    byte SET_PICTURE_FORMAT_CMD = 12;
    byte SET_TEMPLATE_CMD = (byte) 0x60;
    //initial time
    int SET_SYCN_TIME = 288;
    int SET_TIME_LAPSE = 290;
    byte CAMERAPARAMS_SETING_CMD = 7;
    byte CONNECT_GROUP_CMD = 5;
    /**
     * 0x82 is stored as -126; it differs from HANDSHAKE_RESPOND_CMD (0x02) only in the 0x80 bit.
     */
    byte HANDSHAKE_SEND_CMD = (byte) 0x82;
    byte HANDSHAKE_RESPOND_CMD = 0x02;

    //frame control
    byte SET_AUTO_ISO_MIN_MAX = 37;
    byte SET_MANUAL_EXPOSURE_TIME_TYPE_CMD = 0x15;
    byte SET_AUTO_EXPOSURE_EVVAL_TYPE_CMD = 19;
    int SET_PICTURE_FORMAT = 289;

    String SYCN_CHANGE_STATE_ACTION = "sycn_change_state_action";
    String REFRESH_SD_STATE_ACTION = "action_refresh_sd_state";
    byte GET_FORMAT_STATE = (byte) 0xa1;

    /**
     * Kept as four-hex-digit lowercase strings rather than UUID objects.
     */
    String IO_SERVICE_UUID = "fff0";
    String IO_DIRECTION_UUID = "fff1";
    String IO_WRITE_UUID = "fff2";

    String DATA_CHANNEL_SERVICE_UUID = "ffe5";
    String DATA_CHANNEL_CHARACTERISTIC_UUID = "ffe9";
    String MODULE_PARAMETERS_SERVICE_UUID = "ff90";
    String DATA_NOTIFY_CHANNEL_UUID = "ffe4";

    String RENAME_UUID = "ff91";
    String BIT_RATE_UUID = "ff93";
    String BROADCAST_PERIOD_UUID = "ff95";
    String BROADCAST_INFO_UUID = "ff98";
    String PASSWORD_NOTIFY_UUID = "ffc2";

    /**
     * Values 1 to 5 rise in the same order as the percentages in the names; the two charging
     * values follow as 6 and 7.
     */
    int BATTERY_20 = 1;
    int BATTERY_40 = 2;
    int BATTERY_60 = 3;
    int BATTERY_80 = 4;
    int BATTERY_100 = 5;
    int BATTERY_CHARGING = 6;
    int CHARGING = 7;
    int DEFAULT_LAST_TIME = 0;
    /**
     * cmd
     */
    int CTRL_ACTION = 0x110;
    int SET_APP_SWITCH_MODE = 0x127;
    int SET_LAPSE_EXPOSURE_TIME = 0x129;
    int SET_PHOTO_EXPOSURE_TIME = 0x128;
    int SET_VIDEO_SIZE = 0x100;
    int SET_ISO = 0x101;
    int SET_SHUTTER_ANGLE = 0x102;
    int SET_EV = 0x103;
    int SET_WHITE_BALANCE = 0x104;
    int SET_EXPOSURE_SYNC = 0x108;
    int SET_WB_SYNC = 0x109;
    int GET_VIDEOSIZE = 0x105;
    int GET_MPP = 0x106;
    int SET_ISP_MODE = 0x107;
    int SET_PICTURE_PROFILE = 0x111;

    int GET_TIMELAPSE_PHOTO = 275;
    int GET_RECODE = 274;
    int CHECK_APK_UPDATE = 1;
    int CHECK_FIRMWARE_UPDATE = 2;
    int ENFORCE_UPGRADE_CODE = 95;
    /**
     * Formatting UPDATE_PACK_FILE_NAME with ENFORCE_UPGRADE_CODE 95 gives exactly this name, and
     * with 30 gives UPDATE_FIIRMWARE_PACKAGE_NAME. Every one starts with UPDATE_PACK_FILE_PREFIX.
     */
    String ENFORCE_UPGRADE_NAME = "Y1AU_95_.yak";
    String UPDATE_PACK_FILE_NAME = "Y1AU_%d_.yak";
    String UPDATE_PACK_FILE_PREFIX = "Y1AU";
    String UPDATE_APK_PACKAGE_NAME = "update.apk";
    String UPDATE_FIIRMWARE_PACKAGE_NAME = "Y1AU_30_.yak";

    /**
     * about api host
     */
    String API_URL = "https://api.vendor.example";
    String FETCH_APK_PATH = "/app/v1/check/update?title=KDREMOTE";
    /**
     * Arguments must come in the order string, integer, string; a non-integer for %d throws
     * IllegalFormatConversionException.
     */
    String FETCH_FIRMWARE_PATH = "/app/v1/check/update?title=%s&version_code=%d&language=%s";

    int SUCCESS_CODE = 200;

    /**
     * The value begins with a space, which any match must include.
     */
    String LATEST_VERSION_ACTION = " latest_version_is_detected";
    String NO_IP = "no_ip";
    String LAPSE_PHOTO_COUNT_ACTION = "lapse_photo_count_action";
    String PHOTO_NUMBER_ACTION = "statistical_photos_number_action";
    String RECORDING_TIME_ACTION = "recording_time_action";
    String RETRIEVES_RESOLUTION_ACTION = "retrieves_resolution_action";
    String FIND_BLUETOOTH_DEVICE_ACTION = "find_bluetooth_device_action";
    String BLUETOOTH_DEVICE_EXCEPTION_ACTION = "bluetooth_device_exception_action";
    String CHANGE_SHOOT_MODE_ACTION = "change_shoot_mode_action";
    String POWER_DISPLAY_ACTION = "power_display_action";

    int I_MODE = 2;
    int S_MODE = 3;
    //预览模式动作标记
    int WAIT_RECORD_FLAG = 1;
    int RUNNING_FLAG = 2;
    int STOP_FLAG = 3;

    /**
     * 254 is 0xFE, which becomes -2 if cast to byte.
     */
    int ALL_CAMERA_DEVICEID = 254;
    int CAMERA_MODE_TIME_LAPSE = 0;
    int CAMERA_MODE_VIDEO = 1;
    int CAMERA_MODE_PHOTO = 2;
    int CAMERA_MODE_MULTIDNG = 3;
    int GET_PRODUCT_INFO = 292;
    int GET_VERSION_INFO = 293;
    int SET_VIDEO_ENCODE = 294;
    int SET_VIDEO_BITRATE = 291;
    /**
     * Numbered differently from CAMERA_MODE_*: 0 here is record, while camera mode 0 is time
     * lapse, so the two sets cannot be swapped.
     */
    int GET_RECORD_ACTION = 0;
    int GET_PHOTO_TIMELAPSE_ACTION = 1;
    int GET_PHOTO_ACTION = 2;

    /**
     * No values 6 or 7 are defined; MULTI_DNG jumps from 5 to 8.
     */
    int BLE_CAM_CONTROL_VIDEO_START = 1;
    int BLE_CAM_CONTROL_VIDEO_STOP = 2;
    int BLE_CAM_CONTROL_TIMELAPS_START = 3;
    int BLE_CAM_CONTROL_TIMELAPS_STOP = 4;
    int BLE_CAM_CONTROL_SNAPSHOT = 5;
    int BLE_CAM_CONTROL_MULTI_DNG = 8;

    String SETTING_MODE = "SETTING_MODE";
    String PARAMETER_MODE = "PARAMETER_MODE";

    String IDLE_STATE = "Idle";


    int RECORD_ON = 0;
    int RECORD_OFF = 1;
    int PHOTO_LAPSE_ON = 2;
    int PHOTO_LAPSE_OFF = 3;
    int PHOTO_SINGLE = 4;


    String SHOOT_STATE = "shoot_state";
    //visibility
    String TRUE = "true";
    String FALSE = "false";

    String PICKERVIEW_INDEX = "pickerview_index";
    String PICKERVIEW_VALUE = "pickerview_value";

    /**
     * frame control
     */

    byte CAMERA_TIME_CMD = 0x0a;
    int ALWAYS_ASK = 2;

    int NORMAL_FLAG = 0;
    int USE_CAMERA_PARAMETERS = 1;

    String CAMERA_MODE = "camera_mode";
    //action
    String ACTION_PHOTO = "Photo";
    String ACTION_PHOTO_SINGLE = "Photo_Single";
    String ACTION_PHOTO_MULTI_DNG = "Photo_Multi_Dng";
    String ACTION_VIDEO = "Video";
    String ACTION_RECORD_OFF = "Record_Off";
    String ACTION_RECORD_ON = "Record_On";
    String ACTION_PHOTO_LAPSE_ON = "Photo_Lapse_On";
    String ACTION_PHOTO_LAPSE_OFF = "Photo_Lapse_Off";
    String ACTION_LIVE_ON = "Live_On";
    String ACTION_LIVE_OFF = "Live_Off";
    String ACTION_PREVIEW_ON = "Preview_On";
    String ACTION_PREVIEW_OFF = "Preview_Off";

    int CTRL_PHOTO_SINGLE = 0x118;
    int CTRL_PHOTO_LAPSE_ON = 0x116;
    int CTRL_PHOTO_LAPSE_OFF = 0x117;
    int CTRL_PHOTO_MULTI_DNG = 0x152;
    int CTRL_HEART_BEAT = 0x119;
    int CTRL_RECOED_OFF = 0x115;
    int CTRL_RECORD_ON = 0x114;
    int CTRL_FORMAT_SD = 0x147;

    int GET_CAMERA_1_SD = 0x131;
    int GET_CAMERA_2_SD = 0x132;
    int GET_CAMERA_3_SD = 0x133;
    int GET_CAMERA_4_SD = 0x134;
    int GET_CAMERA_5_SD = 0x135;
    int GET_CAMERA_6_SD = 0x136;
    int GET_MAC = 0x137;
    int GET_MPP_1 = 0x138;
    int GET_MPP_2 = 0x139;

    int GET_PHOTO = 0x130;
    int REQUEST_PHOTO_JPG = 100;
    int REQUEST_PHOTO_DNG = 101;
    int GET_FORMAT_SD_STATE = 0x150;

    int GET_MPP_3 = 0x140;
    int GET_MPP_4 = 0x141;
    int GET_MPP_5 = 0x142;
    int GET_MPP_6 = 0x143;
    int GET_ALL_ISP = 0x144;

    int SET_GLOBAL_TEMPLATE = 0x145;
    int SET_ISO_TEMPLATE = 0x146;

    int SET_ISO_RANGE = 0x151;

    int LONG_EXPOSURE_CRITICAL = 35;
    /**
     * current white balance mode
     */
    int INCANDESCENT_LAMP = 0;
    int FLUORESCENT_LAMP = 1;
    int SUNLIGHT = 2;
    int CLOUDY_WB = 3;
    int OVERCAST_SKY = 4;
    /**
     * Resolves to 1, the same number as WHITEBALANCE_MANUAL from an unrelated set; being final it
     * never changes at runtime.
     */
    int WHITE_BALANCE_MODE = FLUORESCENT_LAMP;
    int EXPOSURE_MANUAL = 0;
    int EXPOSURE_AUTO = 1;
    /**
     * Resolves to 0.
     */
    int EXPOSURE_MODE = EXPOSURE_MANUAL;
    int WHITEBALANCE_AUTO = 0;
    int WHITEBALANCE_MANUAL = 1;

    int WB_TEMPLATE = 2;
    int MULTI_DNG = 5;

    /**
     * server
     */

    String TEMPLATE_NAME_SEPARATOR = "+=";
    String ISP_WB = "WB";
    String ISP_EXPOSURE = "Exposure";
}
