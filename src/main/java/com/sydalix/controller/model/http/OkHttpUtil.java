/*
 * Wraps the process-wide OkGo client for talking to cameras over HTTP. The constructor sets global
 * defaults: 8 s timeouts, no cache, no retries and a JSON Content-Type header on every request.
 * Each request method stores the device ID, and where given the command code, on the callback and
 * sets the global timeouts again. It then posts the bytes of a JSON string, or issues a GET, to an
 * address built from CameraManager.getLensIp. Because the timeouts live on the shared OkGo
 * instance, each method sets its own values before building its request instead of relying on
 * earlier ones.
 */
package com.sydalix.controller.model.http;

import com.sydalix.controller.util.CameraManager;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.callback.BitmapCallback;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.logging.Level;

public class OkHttpUtil {

    private int DEFAULT_TIMEOUT_MILLISECONDS = 2500;
    private boolean OKGO_DEBUG = true;
    private int RETRY_COUNT = 0;

    public OkHttpUtil() {

        HttpHeaders headers = new HttpHeaders();
        headers.put("Content-Type", "application/json");
        OkGo.getInstance()
                .debug("OkGo", Level.INFO, true)
                .setConnectTimeout(8000) //连接超时时间
                .setReadTimeOut(8000)
                .setWriteTimeOut(8000)
                .setCacheMode(CacheMode.NO_CACHE)//缓存模式
                .setRetryCount(RETRY_COUNT)//请求失败重试次数
                .addCommonHeaders(headers);
    }

    public void cancelAll() {
        OkGo.getInstance().cancelAll();
    }

    public void getUrlResource(int deviceID, final String upContent, AbsCallback absCallback, int Cmd) {
        // The callback carries these values back to onSuccess, so a callback shared across devices
        // can tell which device and command a reply belongs to.
        absCallback.setDeviceId(deviceID);
        absCallback.setSendCmd(Cmd);
        OkGo.getInstance()
                .setConnectTimeout(8000) //连接超时时间
                .setReadTimeOut(8000)
                .setWriteTimeOut(8000);
        OkGo.post(getCameraUrl(deviceID))
                .tag(this)
                .cacheMode(CacheMode.NO_CACHE)
                .upBytes(upContent.getBytes())
                .execute(absCallback);
    }

    /**
     * Posts to the caller's URL rather than a lens address, uses HostNumber as the callback's
     * device ID, and applies a short 1 s timeout.
     */
    public void getUrlMutiCast(String httpUrl, int HostNumber, final String upContent, AbsCallback absCallback) {
        absCallback.setDeviceId(HostNumber);
        OkGo.getInstance()
                .setConnectTimeout(1000) //连接超时时间
                .setReadTimeOut(1000)
                .setWriteTimeOut(1000);
        OkGo.post(httpUrl)
                .tag(this)
                .cacheMode(CacheMode.NO_CACHE)
                .upBytes(upContent.getBytes())
                .execute(absCallback);
    }

    /**
     * Returns an empty string when no lens IP is known for index, and every caller here still
     * passes that empty URL to OkGo.
     */
    private String getCameraUrl(int index)
    {

        String strUrl = "";
        if (CameraManager.getLensIp(index) != null) {
            strUrl = "http://" +CameraManager.getLensIp(index) + ":8080/ctrl ";
        }
        return strUrl;
    }

    public void getUrlCMDResource(int deviceID, final String upContent, AbsCallback absCallback) {
        absCallback.setDeviceId(deviceID);
        String URL = getCameraUrl(deviceID);
        // When this check skips the request, the callback is never invoked, so a caller waiting on
        // a reply gets none.
        if (!URL.contains("no_ip")) {
            OkGo.getInstance()
                    .setConnectTimeout(3000) //连接超时时间
                    .setReadTimeOut(3000)
                    .setWriteTimeOut(3000);
            OkGo.post(URL)
                    .tag(this)
                    .cacheMode(CacheMode.NO_CACHE)
                    .upBytes(upContent.getBytes())
                    .execute(absCallback);
        }
    }

    public void getBitmapbyUrl(int deviceID,String FileName,BitmapCallback Callback)
    {
        Callback.setDeviceId(deviceID);
        String strUrl  = getCaneraDownloadUrl(deviceID) + FileName;
        OkGo.getInstance()
                .setConnectTimeout(8000) //连接超时时间
                .setReadTimeOut(8000)
                .setWriteTimeOut(8000);
        OkGo.get(strUrl)
                .tag(this)
                .execute(Callback);
    }

    private String getCaneraDownloadUrl(int index)
    {
        String strUrl = "";
        if(CameraManager.getLensIp(index) !=null)
        {
            // FileName is appended as is, so for A.JPG the file is fetched from port 8080 under
            // /download/A.JPG.
            strUrl = "http://" +CameraManager.getLensIp(index) + ":8080/download/";
        }
        return strUrl;
    }

    public void downLoadFile(int  deviceID,String FileName,FileCallback Callback)
    {
        Callback.setDeviceId(deviceID);
        String strUrl  = getCaneraDownloadUrl(deviceID) + FileName;
        OkGo.getInstance()
                .setConnectTimeout(8000) //连接超时时间
                .setReadTimeOut(8000)
                .setWriteTimeOut(8000);
        OkGo.get(strUrl)
                .tag(this)
                .execute(Callback);
    }
}
