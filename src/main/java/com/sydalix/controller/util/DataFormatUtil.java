/*
 * Converts between the numeric values the camera protocol uses (1-based indices, command codes,
 * shoot modes) and display strings taken from string-array resources, in both directions. Most
 * Format methods subtract one from a 1-based index and read the array, and the matching get
 * methods scan the same array and add the match position to a base. Video-size lookups also read
 * shared static state: the camera type in CameraManager, BitRate, CurVideoSize, CurPhotoSize and
 * CameraControlManage.mFps, so callers must set these before asking for a size or index. Command
 * codes are remapped to internal constants, template JSON is parsed into ISP maps, and underscore
 * keys are turned into capitalised camel case.
 */
package com.sydalix.controller.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.bean.camera.setting.ISP;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataFormatUtil implements Constans {

    /**
     * When this equals 100, getFormatVideoSizeList swaps one entry for a reduced size string; any
     * other value leaves the resource list as it is.
     */
    public static int BitRate = 60;
    /**
     * Read by the no-argument getVideoSizeIndex, getMinVideoSize, getMaxVideoSize and
     * needSetPhotoSize; it must hold an exact entry of the format list to match.
     */
    public static String CurVideoSize = "";
    public static String CurPhotoSize = "";

    /**
     * Takes a 1-based camera code and decrements it before lookup. The code 0 is also read as
     * entry 0. A code past the end of the list yields an empty string.
     */
    public static String FormatVideoSize_Fps(int VideoSize) {
        String strVideoSize = "";
        if (VideoSize > 0) {
            VideoSize--;
        }

        //part of the resolution of the trans
        switch (VideoSize) {
            // After the decrement, codes 16 and 19 fold onto entry 0 and codes 5 and 17 onto entry
            // 1, which mirrors getVideoSizeIndex(String). For example, 20 becomes 19 and then 0,
            // which is the first size.
            case 16:
            case 19:
                VideoSize = 0;
                break;
            case 5:
            case 17:
                VideoSize = 1;
                break;

            default:
                break;
        }

        String[] aVideoSize = getFormatVideoSizeList();

        if (VideoSize < aVideoSize.length) {
            strVideoSize = aVideoSize[VideoSize];
        }

        return strVideoSize;
    }

    /**
     * Camera types other than OBSIDIANR use the S list. With BitRate at 100, the full-size entry
     * is replaced by the reduced string that getMinVideoSize pairs with it.
     */
    public static String[] getFormatVideoSizeList() {
        String[] aVideoSize;
        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            aVideoSize = Util.getStringArrayById(R.array.obsidian_r_video_size_value_array);
            if (BitRate == 100) {
                aVideoSize[0] = "3420x2700@30";
            }
        } else {
            aVideoSize = Util.getStringArrayById(R.array.obsidian_s_video_size_value_array);
            if (BitRate == 100) {
                aVideoSize[1] = "2700x1944@50";
            }

        }

        return aVideoSize;
    }

    /**
     * Inverse of FormatVideoSize_Fps: the base is 1 for OBSIDIANS and 17 otherwise, plus the match
     * position. For an R camera, a match at position 1 gives 18, which formats back through 17 to
     * entry 1. An unmatched string keeps the bare base.
     */
    public static int getVideoSizeIndex(String strVideoSize) {
        int ret;
        String[] aSVideoSize;
        if (CameraManager.CameraType == CameraManager.OBSIDIANS) {
            ret = 1;
            aSVideoSize = Util.getStringArrayById(R.array.obsidian_s_video_size_value_array);
        } else {
            ret = 17;
            aSVideoSize = Util.getStringArrayById(R.array.obsidian_r_video_size_value_array);
        }
        if (aSVideoSize != null) {
            for (int i = 0; i < aSVideoSize.length; i++) {
                if (aSVideoSize[i].equals(strVideoSize)) {
                    ret += i;
                    break;
                }
            }
        }

        //part of the resolution of the trans
        if (strVideoSize.equals("3420x2700@30")) {
            ret = 20;
        } else if (strVideoSize.equals("2700x1944@50")) {
            ret = 6;
        }

        return ret;
    }

    /**
     * 1-based: 1 reads entry 0 and 2 reads entry 1, and 0 also reads entry 0. Only the first two
     * entries can ever be returned.
     */
    public static String FormatVideoEncode(int VideoEncode) {
        String strVideoEncode = "";
        if (VideoEncode > 0) {
            VideoEncode--;
        }
        if (VideoEncode >= 0 && VideoEncode < 2) {
            strVideoEncode = Util.getStringArrayById(R.array.video_encode)[VideoEncode];
        }
        return strVideoEncode;
    }


    /**
     * Returns position plus one, so the result feeds FormatVideoEncode directly; an unknown string
     * gives 1.
     */
    public static int getVideoEncode(String strEncode) {
        int ret = 1;
        String[] aVideoEncode = Util.getStringArrayById(R.array.video_encode);
        for (int i = 0; i < aVideoEncode.length; i++) {
            if (strEncode.equals(aVideoEncode[i])) {
                ret += i;
                break;
            }
        }
        return ret;
    }

    /**
     * Unlike most lookups here, this index is 0-based and is not decremented, matching
     * getPictureStyle.
     */
    public static String FormatPictureStyle(int PictureStyle) {
        String strPictureStyle = "";
        if (PictureStyle >= 0 && PictureStyle < 3) {
            strPictureStyle = Util.getStringArrayById(R.array.picture_profile_array)[PictureStyle];
        }
        return strPictureStyle;
    }

    /**
     * Codes 1 to 4 name the modes, and any other code falls back to "Record", the same as 3.
     */
    public static String FormatShootMode(int mode) {
        String strAppMode = "Record";
        switch (mode) {
            case 1:
                strAppMode = "Photo_Single";
                break;
            case 2:
                strAppMode = "Photo_Lapse";
                break;
            case 3:
                strAppMode = "Record";
                break;

            case 4:
                strAppMode = "MultiDng";
                break;

            default:
                break;
        }

        return strAppMode;
    }

    /**
     * 1-based like the ISO and encode lookups; 0 reads the first entry and an out-of-range code
     * gives an empty string.
     */
    public static String FormatPictureFormat(int mode) {
        String strPictureFormat = "";
        if (mode > 0) {
            mode--;
        }
        String[] aPictureFormat = Util.getStringArrayById(R.array.picture_format);
        if (mode < aPictureFormat.length && mode >= 0) {
            strPictureFormat = aPictureFormat[mode];
        }

        return strPictureFormat;
    }

    /**
     * Position plus one, so unknown strings map to 1, the first format.
     */
    public static int getPictureFormatIndex(String strPictureFormat) {
        int ret = 1;
        String[] aPictureFormat = Util.getStringArrayById(R.array.picture_format);

        for (int i = 0; i < aPictureFormat.length; i++) {
            if (strPictureFormat.equals(aPictureFormat[i])) {
                ret += i;
                break;
            }
        }
        return ret;
    }

    /**
     * 0-based inverse of FormatPictureStyle; an unknown style gives 0.
     */
    public static int getPictureStyle(String strPictureStyle) {
        int ret = 0;
        String[] aPictureStyle = Util.getStringArrayById(R.array.picture_profile_array);
        for (int i = 0; i < aPictureStyle.length; i++) {
            if (strPictureStyle.equals(aPictureStyle[i])) {
                ret += i;
                break;
            }
        }
        return ret;
    }

    /**
     * 0-based, and only the first four exposure-mode entries are reachable.
     */
    public static String FormatParameterMode(int mode) {


        String strMode = "";
        if (mode >= 0 && mode < 4) {
            strMode = Util.getStringArrayById(R.array.exposure_mode)[mode];
        }
        return strMode;
    }

    /**
     * Only 0 and 1 are accepted; these index the switch_state array.
     */
    public static String FormatSyncState(int SyncState) {
        String strSynState = "";
        if (SyncState >= 0 && SyncState <= 1) {
            strSynState = Util.getStringArrayById(R.array.switch_state)[SyncState];
        }

        return strSynState;
    }


    /**
     * Same 1-based decrement-then-lookup as FormatISO. Index 3 reads aISO[2].
     */
    public static String FormatISOByIndex(int index) {
        String strISO = "";
        if (index > 0) {
            index--;
        }
        String[] aISO = Util.getStringArrayById(R.array.ios_array);
        if (index < aISO.length && index >= 0) {
            strISO = aISO[index];
        }
        return strISO;
    }


    /**
     * 1-based, as FormatISOByIndex reads it back. An unknown ISO string yields 1.
     */
    public static int getISOIndex(String ISO) {
        int IsoIndex = 1;
        String[] aISO = Util.getStringArrayById(R.array.ios_array);
        for (int i = 0; i < aISO.length; i++) {
            if (ISO.equals(aISO[i])) {
                IsoIndex += i;
                break;
            }
        }
        return IsoIndex;
    }

    /**
     * Produces the 1 to 4 codes that FormatShootMode reads. Unlisted modes give 3, which
     * FormatShootMode shows as "Record".
     */
    public static int getShootMode(int mode) {
        int ret = 3;
        switch (mode) {
            case CAMERA_MODE_TIME_LAPSE:
                ret = 2;
                break;
            case CAMERA_MODE_VIDEO:
                ret = 3;
                break;
            case CAMERA_MODE_PHOTO:
                ret = 1;
                break;
            case CAMERA_MODE_MULTIDNG:
                ret = 4;
                break;

            default:
                break;
        }

        return ret;
    }

    public static String FormatISO(int ISOIndex) {
        String strISO = "";
        if (ISOIndex > 0) {
            ISOIndex--;
        }

        String[] aISO = Util.getStringArrayById(R.array.ios_array);
        if (ISOIndex >= 0 && ISOIndex < aISO.length) {
            strISO = aISO[ISOIndex];
        }

        return strISO;
    }

    /**
     * Maps BLE control constants from Constans onto CTRL constants. Any other value passes through
     * unchanged.
     */
    public static int TransformationShootCmd(int Cmd) {
        int retCmd = Cmd;
        switch (Cmd) {
            case BLE_CAM_CONTROL_VIDEO_START:
                retCmd = CTRL_RECORD_ON;
                break;
            case BLE_CAM_CONTROL_VIDEO_STOP:
                retCmd = CTRL_RECOED_OFF;
                break;
            case BLE_CAM_CONTROL_TIMELAPS_START:
                retCmd = CTRL_PHOTO_LAPSE_ON;
                break;
            case BLE_CAM_CONTROL_TIMELAPS_STOP:
                retCmd = CTRL_PHOTO_LAPSE_OFF;
                break;
            case BLE_CAM_CONTROL_SNAPSHOT:
                retCmd = CTRL_PHOTO_SINGLE;
                break;

            case BLE_CAM_CONTROL_MULTI_DNG:
                retCmd = CTRL_PHOTO_MULTI_DNG;
                break;
            default:
                break;
        }
        return retCmd;
    }

    /**
     * The byte is widened to int, so an unlisted code with the high bit set comes back negative.
     * Some pairs collapse into one target: WB mode and exposure mode both become SET_ISP_MODE, and
     * timelapse and multi-DNG exposure time both become SET_LAPSE_EXPOSURE_TIME.
     */
    public static int CommandTransformation(byte Cmd) {
        int retCmd = Cmd;
        switch (Cmd) {
            case SET_IMAGE_STYLE_CMD:
                retCmd = SET_PICTURE_PROFILE;
                break;
            case SET_WB_SYNC_TYPE_CMD:
                retCmd = SET_WB_SYNC;
                break;
            case SET_WB_MODE_TYPE_CMD:
            case SET_EXPOSURE_MODE_TYPE_CMD:
                retCmd = SET_ISP_MODE;
                break;
            case SET_MANUAL_WB_COLOR_TEMP_TINT_TYPE_CMD:
                retCmd = SET_WHITE_BALANCE;
                break;
            case SET_EXPOSURE_SYNC_TYPE_CMD:
                retCmd = SET_EXPOSURE_SYNC;
                break;
            case SET_CAMERA_TIME_CMD:
                retCmd = SET_SYCN_TIME;
                break;
            case SET_AUTO_EXPOSURE_EVVAL_TYPE_CMD:
                retCmd = SET_EV;
                break;
            case SET_MANUAL_EXPOSURE_ISO_TYPE_CMD:
                retCmd = SET_ISO;
                break;
            case SET_MANUAL_EXPOSURE_TIME_TYPE_CMD:
                retCmd = SET_SHUTTER_ANGLE;
                break;
            case SET_MANUAL_SINGLE_EXPOSURE_TIME_TYPE_CMD:
                retCmd = SET_PHOTO_EXPOSURE_TIME;
                break;
            case SET_MANUAL_TIMELAPSE_EXPOSURE_TIME_TYPE_CMD:
            case SET_MANUAL_MULTIDNG_EXPOSURE_TIME_TYPE_CMD:
                retCmd = SET_LAPSE_EXPOSURE_TIME;
                break;
            case SET_SWITCH_MODE_CMD:
                retCmd = SET_APP_SWITCH_MODE;
                break;
            case SET_TEMPLATE_CMD:
                retCmd = SET_GLOBAL_TEMPLATE;
                break;

            case SET_TIME_LAPSE_CMD:
                retCmd = SET_TIME_LAPSE;
                break;
            case SET_VIDEO_SIZE_CMD:
            case SET_VIDEO_SIZE_FPS:
                retCmd = SET_VIDEO_SIZE;
                break;
            case SET_VIDEO_BITRATE_CMD:
                retCmd = SET_VIDEO_BITRATE;
                break;
            case SET_VIDEO_CODEC_CMD:
                retCmd = SET_VIDEO_ENCODE;
                break;
            case SET_AUTO_ISO_MIN_MAX:
                retCmd = SET_ISO_RANGE;
                break;
            default:
                break;
        }
        return retCmd;
    }


    public static Map<Integer, ISP> getCurISPData(String templateData) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the Map<Integer, ISP> generic type at runtime, so
        // Gson converts the JSON object keys to Integer rather than leaving them as strings.
        Type type = new TypeToken<Map<Integer, ISP>>() {
        }.getType();
        return gson.fromJson(templateData, type);
    }


    /**
     * Works in two passes. The first drops each underscore that comes before a lowercase letter
     * and uppercases that letter, then capitalises the first character. The second uppercases any
     * lowercase letter that follows a double quote, so keys inside JSON text are capitalised too.
     * For example, "\"iso_min\"" becomes "\"isoMin\"" and then "\"IsoMin\"".
     */
    public static String toCamelhump(String str) {
        Matcher matcher = Pattern.compile("_[a-z]").matcher(str);
        StringBuilder builder = new StringBuilder(str);
        int i = 0;

        while (matcher.find()) {
            // Each replacement shortens the builder by one character, while the matcher reports
            // positions in the unchanged string, so i shifts them back. In "ab_cd_ef", the second
            // match at 5–7 is applied at 4–6.
            builder.replace(matcher.start() - i, matcher.end() - i, matcher
                    .group().substring(1).toUpperCase());
            i++;
        }

        if (Character.isLowerCase(builder.charAt(0))) {
            builder.replace(0, 1, String.valueOf(Character.toUpperCase(builder
                    .charAt(0))));
        }

        str = builder.toString();
        StringBuilder builder2 = new StringBuilder(str);
        Matcher matcher2 = Pattern.compile("\"[a-z]").matcher(str);
        i = 0;
        while (matcher2.find()) {
            // The replacement keeps the same length, so no offset is needed in this pass.
            builder2.replace(matcher2.start(), matcher2.end(), matcher2.group()
                    .toUpperCase());
            i++;
        }

        return builder2.toString();
    }

    /**
     * Only 1 means "shooting"; every other value reads as "Idle".
     */
    public static String FormatBusinussMode(int mode) {

        String BusinussMode = "Idle";

        if (mode == 1) {
            BusinussMode = "shooting";
        }

        return BusinussMode;
    }

    /**
     * Display labels, as opposed to the value strings that getFormatVideoSizeList returns; the
     * type check is the same.
     */
    public static String[] getVideoSizeList() {
        String[] aVideoSize;
        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            aVideoSize = Util.getStringArrayById(R.array.video_r_size_array);
        } else {
            aVideoSize = Util.getStringArrayById(R.array.video_s_size_array);
        }

        return aVideoSize;
    }

    /**
     * Finds CurVideoSize in the format list, or uses position 0 when it is absent, and then
     * expands that position into a combined size-and-rate index using mFps. A rate not listed for
     * a size leaves the raw position.
     */
    public static int getVideoSizeIndex() {
        String[] aVideoSize = getFormatVideoSizeList();
        int ret = 0;

        for (int i = 0; i < aVideoSize.length; i++) {
            if (CurVideoSize.equals(aVideoSize[i])) {
                ret = i;
                break;
            }
        }
        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            // For R cameras, entry 0 spreads over 0 to 2 for 15, 25 and 30 fps, and entry 1 over 3
            // and 4 for 50 and 60 fps.
            switch (ret) {
                case 0:
                    switch (CameraControlManage.mFps) {
                        case 15:
                            ret = 0;
                            break;
                        case 25:
                            ret = 1;

                            break;
                        case 30:
                            ret = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (CameraControlManage.mFps) {
                        case 50:
                            ret = 3;
                            break;
                        case 60:
                            ret = 4;

                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // For S cameras: entry 0 gives 0 to 2, entry 1 gives 3 whatever the rate, entry 2
            // gives 4 to 6 for 60, 75 and 80 fps, and entry 3 gives 7 to 9 for 90, 100 and 120
            // fps. Entry 2 at 75 fps yields 5.
            switch (ret) {
                case 0:
                    switch (CameraControlManage.mFps) {
                        case 15:
                            ret = 0;
                            break;
                        case 25:
                            ret = 1;

                            break;
                        case 30:
                            ret = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    ret = 3;
                    break;
                case 2:
                    switch (CameraControlManage.mFps) {
                        case 60:
                            ret = 4;
                            break;
                        case 75:
                            ret = 5;
                            break;
                        case 80:
                            ret = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (CameraControlManage.mFps) {
                        case 90:
                            ret = 7;
                            break;
                        case 100:
                            ret = 8;
                            break;
                        case 120:
                            ret = 9;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        return ret;
    }


    /**
     * Reverses the grouping of getVideoSizeIndex(). For example, S index 5 falls in 4 to 6 and
     * reads entry 2. On R cameras, every index outside 0 to 2, including negative ones, selects
     * entry 1.
     */
    public static String getVideoSizeByIndex(int index) {
        String[] aVideoSize = getFormatVideoSizeList();
        String VideoSize = "";
        int i = 0;
        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            if ((index >= 0 && index <= 2)) {
                i = 0;
            } else {
                i = 1;
            }
        } else {
            if ((index >= 0 && index <= 2)) {
                i = 0;
            } else if (index == 3) {
                i = 1;
            } else if (index >= 4 && index <= 6) {
                i = 2;
            } else {
                i = 3;
            }
        }

        // A group past the end of a shorter list gives an empty string.
        if (i < aVideoSize.length) {
            VideoSize = aVideoSize[i];
        }
        return VideoSize;
    }

    /**
     * Returns the reduced counterpart of the full size currently set, and null for any other
     * current size.
     */
    public static String getMinVideoSize() {
        String VideoSize = null;

        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            if (CurVideoSize.equals("3800x3000@30")) {
                VideoSize = "3420x2700@30";
            }
        } else {
            if (CurVideoSize.equals("3000x2160@56")) {
                VideoSize = "2700x1944@50";
            }
        }
        return VideoSize;
    }

    /**
     * Inverse of getMinVideoSize: it is non-null only while CurVideoSize holds the reduced string.
     */
    public static String getMaxVideoSize() {
        String VideoSize = null;

        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            if (CurVideoSize.equals("3420x2700@30")) {
                VideoSize = "3800x3000@30";
            }
        } else {
            if (CurVideoSize.equals("2700x1944@50")) {
                VideoSize = "3000x2160@56";
            }
        }

        return VideoSize;
    }

    public static boolean needSetPhotoSize() {
        //CurVideoSize.contains(CurPhotoSize)表示视频分辨率与照片分辨率一致
        if (!(CurVideoSize.contains(CurPhotoSize)) || CameraControlManage.mFps != 30) {
            return true;
        }
        return false;
    }

    /**
     * "Manual", "S-Mode" and "I-Mode" map to their localised labels, any other non-null name maps
     * to the auto label, and null gives an empty string.
     */
    public static String ModelTransformation(String Model) {
        if (Model != null) {
            return Model.equals("Manual") ? Util.getStringById(R.string.exposure_manual)
                    : (Model.equals("S-Mode") ? Util.getStringById(R.string.exposure_s_mode)
                    : (Model.equals("I-Mode") ? Util.getStringById(R.string.exposure_i_mode) : Util.getStringById(R.string.exposure_auto)));
        } else {
            return "";
        }
    }
}
