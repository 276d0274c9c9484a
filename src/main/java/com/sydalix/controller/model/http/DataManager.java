/*
 * Builds JSON device commands from the UrlConstants templates and hands each one to a single
 * shared OkHttpUtil, which posts it to the camera address looked up for the device ID. Callers get
 * the reply asynchronously through their own callback, which carries the device ID and command
 * code back so one callback can tell replies apart. getInstance creates the single instance, and
 * with it the OkGo setup, on first use.
 */
package com.sydalix.controller.model.http;

import com.sydalix.controller.util.Constans;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class DataManager implements UrlConstants {

    private OkHttpUtil mHttpUtil = null;

    private DataManager() {
        mHttpUtil = new OkHttpUtil();
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the instance, only on the
     * first getInstance call, and class initialization runs once.
     */
    private static class DataHolder {
        private static DataManager holder = new DataManager();
    }


    public static DataManager getInstance() {
        return DataHolder.holder;
    }


    public void getSdVideoContentById(int deviceId, int startPosition, int endPosition, StringCallback callback, int Cmd) {
        String strConntent = String.format(RequestVedio, deviceId, startPosition, endPosition);
        mHttpUtil.getUrlResource(deviceId, strConntent, callback, Cmd);
    }


    public void cancelAll() {
        mHttpUtil.cancelAll();
    }

    /**
     * Any photoMode other than Constans.REQUEST_PHOTO_JPG is requested as DNG. For device 2, JPG
     * and range 0 to 19, the body is
     * {"Device":{"DeviceID":2,"Get":{"FileList":{"PhotoList":{"Type":"JPG","StartIndex":0,"EndIndex":19}}}}}.
     */
    public void getSdPhotoContentById(int deviceId, int startPosition, int endPosition, StringCallback callback, int photoMode, int Cmd) {
        String strPhotoMode = null;
        if (photoMode == Constans.REQUEST_PHOTO_JPG) {
            strPhotoMode = "JPG";
        } else {
            strPhotoMode = "DNG";
        }
        String strConntent = String.format(RequestPhoto, deviceId, strPhotoMode, startPosition, endPosition);
        mHttpUtil.getUrlResource(deviceId, strConntent, callback, Cmd);
    }

    /**
     * Uses the same JPG/DNG choice as the content request, so a count and its list refer to the
     * same type only when both get the same photoMode.
     */
    public void getSdPhotoCountById(int deviceId, StringCallback callback, int photoMode, int Cmd) {
        String strPhotoMode = null;
        if (photoMode == Constans.REQUEST_PHOTO_JPG) {
            strPhotoMode = "JPG";
        } else {
            strPhotoMode = "DNG";
        }
        String strConntent = String.format(RequestPhotoCount, deviceId, strPhotoMode);
        mHttpUtil.getUrlResource(deviceId, strConntent, callback, Cmd);
    }

    public void getSdVedioCountById(int deviceId, StringCallback callback, int Cmd) {
        String strConntent = String.format(RequestVedioCount, deviceId);
        mHttpUtil.getUrlResource(deviceId, strConntent, callback, Cmd);
    }

    /**
     * msg is sent as given. Unlike the other requests, no command code is set on the callback, and
     * nothing is sent if the camera URL contains no_ip.
     */
    public void sendCMD(int deviceId, String msg, StringCallback callback) {
        mHttpUtil.getUrlCMDResource(deviceId, msg, callback);
    }

    public void getMutiCastIp(String HttpUrl, int HostNumber, String msg, StringCallback callback) {
        mHttpUtil.getUrlMutiCast(HttpUrl, HostNumber, msg, callback);
    }

    public void downLoadFileById(int deviceId, String FileName, FileCallback Callback) {
        mHttpUtil.downLoadFile(deviceId, FileName, Callback);
    }

    public void clearUpdateFlag() {
        String strCmdFormat = "{\"Device\":{\"DeviceID\":%d,\"Ctrl\":{\"Device\":{\"DeviceFlag\":\"update\"}}}}";
        // The DeviceID field gets 0xFF while the request goes to the address of device 1. The
        // empty onSuccess means the reply is dropped.
        String strCmd = String.format(strCmdFormat, 0xFF);
        mHttpUtil.getUrlResource(1, strCmd, new StringCallback() {
            @Override
            public void onSuccess(String body, Call call, Response response, int deviceId, int sendCmd) {
            }
        }, 0);
    }

    public void stopPullingFlow() {
        String strCmdFormat = "{\"Device\":{\"DeviceID\":%d,\"Ctrl\":{\"Mpp\":{\"Action\":\"Preview_Off\"}}}}";
        String strCmd = String.format(strCmdFormat, 0xFF);

        // Same pattern as clearUpdateFlag with a Preview_Off action, so no caller learns whether
        // the camera accepted it.
        mHttpUtil.getUrlResource(1, strCmd, new StringCallback() {
            @Override
            public void onSuccess(String body, Call call, Response response, int deviceId, int sendCmd) {
            }

        }, 0);
    }

    public void deleteFile(int deviceId, String FileName, StringCallback Callback, int Cmd) {
        String strCmd = String.format(Delete_file, deviceId, FileName);
        mHttpUtil.getUrlResource(deviceId, strCmd, Callback, Cmd);
    }
}
