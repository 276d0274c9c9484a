/*
 * Finds cameras on the phone's Wi-Fi subnet and keeps their lens IP addresses in static state that
 * the rest of the app reads. getCameraIP probes hosts .1 to .254 over HTTP and feeds each reply,
 * in the same message format the native code uses, into cameraMsgFromNative. That method groups
 * lens IPs into one map per serial number. When every camera found has six IPs, or the 15-second
 * timer fires, the handler ends the blocking wait in getCameraIP. setSelectedCamera then picks one
 * map, and the SN, lens IP and preview URL getters read from it.
 */
package com.sydalix.controller.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.model.http.DataManager;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraManager {
    /**
     * Metadata keys in each camera map; the same map also stores lens IPs keyed by the device id
     * from the discovery message.
     */
    public static final int CAMERA_MODE_FLAG = 7;
    public static final int CAMERA_SN = 8;
    public static final int FIRST_CLICK = 9;
    public static final String TRUE = "true";
    public static final String FLASE = "flase";
    public static final int JUDGE_STOP = 100;
    public static final int STOP_GETIP = 101;
    private static final String TAG = "CameraManager";
    public static String OBSIDIANS_PREFIX = "_S";
    public static String OBSIDIANR_PREFIX = "_R";
    public static String OBSIDIAN_R = "OBSIDIAN_R";
    public static String OBSIDIAN_S = "OBSIDIANR_S";
    public static int OBSIDIANS = 100;
    public static int OBSIDIANR = 101;
    public static int CameraType = OBSIDIANS;
    /**
     * Total lens IPs stored across all camera maps; compared with six per camera to decide when
     * discovery is complete.
     */
    public static int CameraIPCount = 0;
    public static int LongExposureTime = 0;
    public static boolean CanbackPerview = true;
    private static String mSubnetNumber = "";
    /**
     * Volatile so that a clear made on the handler's thread is seen by the wait loop in
     * getCameraIP.
     */
    private static volatile boolean DepthSearch = true;
    /**
     * One map per discovered camera, in discovery order; setSelectedCamera indexes into this list.
     */
    private static List<Map<Integer, String>> mCameraList = new ArrayList<Map<Integer, String>>();
    private static Map<Integer, String> mCalibrationParametersList = new HashMap<Integer, String>();
    private static int SCAN_MAX_TIME = 15 * 1000;


    static {
        // setStopScanFlag and startScanCamera are native methods and need this library loaded
        // before they are called.
        System.loadLibrary("kandao_multicast");
    }

    @SuppressLint("HandlerLeak")
    public static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case JUDGE_STOP:
                    // The count is checked again 500 ms after it first matched; if another
                    // camera's first lens has arrived in the meantime, the check fails and the
                    // scan goes on.
                    if (mCameraList.size() * 6 == CameraIPCount) {
                        DataManager.getInstance().cancelAll();
                        CameraManager.stopGetCameraIp();
                        setStopScanFlag(false);
                    }
                    break;
                case STOP_GETIP:
                    CameraManager.stopGetCameraIp();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The count is reset along with the list so the six-per-camera check starts from zero.
     */
    public static void clearCameraData() {
        if (mCameraList != null) {
            mCameraList.clear();
            CameraIPCount = 0;
        }
    }

    public native static void setStopScanFlag(boolean stopFlag);

    /**
     * Clearing DepthSearch is what lets getCameraIP return; the pending timeout is removed so it
     * does not fire after a scan has already ended.
     */
    public static void stopGetCameraIp() {
        if (mHandler.hasMessages(STOP_GETIP)) {
            mHandler.removeMessages(STOP_GETIP);
        }
        DepthSearch = false;
    }

    /**
     * In Bluetooth mode the SN comes from GetProductInfo; otherwise it comes from the selected
     * camera map, which is empty, so null, until setSelectedCamera runs.
     */
    public static String getSN() {
        String strSN = "";

        if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
            strSN = GetProductInfo.getInstance(null).getSN();
        } else {
            strSN = mCameraMap.get(CAMERA_SN);
        }

        return strSN;
    }

    public static String getLen1Ip() {
        return mCameraMap.get(1);
    }

    /**
     * Parses messages shaped like "dev_Obsidian_3_ABC_R": part 2 is the lens index (3) and part 3
     * is the SN ("ABC"). A trailing "_S" or "_R" sets the mode, and anything else defaults to
     * OBSIDIAN_S. Fewer than four parts or a non-numeric index throws.
     */
    public static int cameraMsgFromNative(final String cameraMsg, String cameraIp) {
        Log.d(TAG, "cameraMsg " + cameraMsg + " cameraIp " + cameraIp);
        Integer index = 0;
        String[] msg = cameraMsg.split("_");
        for (int i = 0; i < msg.length; i++) {
            Log.d(TAG, " i = " + i + " msg " + msg[i]);
        }
        index = Integer.parseInt(msg[2]);
        String SN = msg[3];
        String CameraMode = OBSIDIAN_S;
        if (cameraMsg.toUpperCase().endsWith(OBSIDIANS_PREFIX)) {
            CameraMode = OBSIDIAN_S;
        } else if (cameraMsg.toUpperCase().endsWith(OBSIDIANR_PREFIX)) {
            CameraMode = OBSIDIAN_R;
        }

        // The first message creates the first map and counts its IP. The loop below then finds
        // that SN with the index already present, so the IP is not counted twice.
        if (mCameraList != null && mCameraList.size() == 0) {
            Map<Integer, String> map = new HashMap<Integer, String>();
            map.put(CAMERA_SN, SN);
            map.put(CAMERA_MODE_FLAG, CameraMode);
            map.put(FIRST_CLICK, TRUE);
            map.put(index, cameraIp);
            CameraIPCount++;
            mCameraList.add(map);
        }

        boolean bExist = false;
        for (int i = 0; i < mCameraList.size(); i++) {
            if (SN.equals(mCameraList.get(i).get(CAMERA_SN))) {
                bExist = true;
                // A lens index already stored for this SN is neither overwritten nor counted
                // again, so repeated replies do not inflate CameraIPCount.
                if (!mCameraList.get(i).containsKey(index)) {
                    CameraIPCount++;
                    mCameraList.get(i).put(index, cameraIp);
                }
                break;
            }
        }
        if (!bExist) {
            Map<Integer, String> map = new HashMap<Integer, String>();
            map.put(CAMERA_SN, SN);
            map.put(CAMERA_MODE_FLAG, CameraMode);
            map.put(FIRST_CLICK, TRUE);
            map.put(index, cameraIp);
            CameraIPCount++;
            mCameraList.add(map);
        }

        // Example: two cameras complete at 12 IPs, and the stop check is posted to run 500 ms
        // later.
        if (mCameraList.size() * 6 == CameraIPCount) {
            mHandler.sendEmptyMessageDelayed(JUDGE_STOP, 500);
        }
        return 0;
    }

    public static int getCameraMapSize() {
        int size = mCameraList.size();
        Log.d(TAG, " size " + size);
        return size;
    }

    /**
     * index must be within getCameraMapSize(). CameraType becomes OBSIDIANR only for an R-mode
     * camera.
     */
    public static void setSelectedCamera(int index) {
        mCameraMap = mCameraList.get(index);
        if (mCameraMap.get(CAMERA_MODE_FLAG).equals(OBSIDIAN_R)) {
            CameraType = OBSIDIANR;
        } else
            CameraType = OBSIDIANS;
    }

    /**
     * Returns null unless the active network is connected Wi-Fi; otherwise it returns the
     * three-octet subnet prefix, not the full address.
     */
    public static String getIPAddress() {
        String ip = null;
        ConnectivityManager cm = (ConnectivityManager) Util.getmContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if ((ni != null) && (ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
            WifiManager wifiManager = (WifiManager) Util.getmContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            ip = intIP2StringIP(ipAddress);
        }
        return ip;
    }

    // Returns only the first three octets, i.e. the subnet prefix
    public static String intIP2StringIP(int ip) {
        // WifiInfo stores the first octet in the low byte, so 0x0A01A8C0 yields "192.168.1".
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF);
    }

    public native static void startScanCamera(String ip);

    /**
     * Blocks the calling thread until DepthSearch is cleared by the timeout, the completion check,
     * or stopGetCameraIp. If the caller is the thread that runs mHandler, those messages cannot
     * run. When Wi-Fi is off, it returns at once with the list emptied.
     */
    public static void getCameraIP() {
        clearCameraData();
        DepthSearch = true;

        mSubnetNumber = getIPAddress();

        if (mSubnetNumber != null) {
            if (mHandler != null && mHandler.hasMessages(STOP_GETIP)) {
                mHandler.removeMessages(STOP_GETIP);
            }
            // Starts the upper bound on the scan: after SCAN_MAX_TIME (15 s), STOP_GETIP ends the
            // wait even if no camera is complete.
            mHandler.sendEmptyMessageDelayed(STOP_GETIP, SCAN_MAX_TIME);
            // Probes hosts 1 to 254 on the subnet; the callback gets the host number back, which
            // rebuilds the responding IP.
            for (int i = 1; i < 255; i++) {
                String httpUrl = getCameraUrl(mSubnetNumber + "." + i);
                DataManager.getInstance().getMutiCastIp(httpUrl, i, "{\"Device\":{\"Get\":{\"ProductInfo\":{\"DeviceInfo\":\"\"}}}}", new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response, int HostNumber, int sendCmd) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject != null) {
                                JSONObject DeviceInfoJsonObject = jsonObject.getJSONObject("DeviceInfo");
                                if (DeviceInfoJsonObject != null) {
                                    String SN = DeviceInfoJsonObject.optString("SN");
                                    int DeviceId = DeviceInfoJsonObject.optInt("DeviceId");
                                    String strCameraType = DeviceInfoJsonObject.optString("ProductCode");
                                    String strCameraPrefix = parseCameraType(strCameraType);
                                    // Builds the same underscore-separated message that
                                    // cameraMsgFromNative parses, so HTTP replies and native
                                    // messages share one path.
                                    String strCallBack = String.format("dev_Obsidian_%d_%s_%s", DeviceId, SN, strCameraPrefix);
                                    String strIP = mSubnetNumber + "." + HostNumber;
                                    cameraMsgFromNative(strCallBack, strIP);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Block until the scan is stopped
            while (DepthSearch) {

            }
        }

    }

    /**
     * Only the exact code "ObsidianR" maps to "R"; null or any other code maps to "S".
     */
    private static String parseCameraType(String CameraType) {
        String ObsidianType = "S";

        if (CameraType != null && CameraType.equals("ObsidianR")) {
            ObsidianType = "R";
        }
        return ObsidianType;
    }

    /**
     * A null address gives an empty URL.
     */
    private static String getCameraUrl(String strIp) {
        String strUrl = "";
        if (strIp != null) {
            strUrl = "http://" + strIp + ":8080/ctrl ";
        }
        return strUrl;
    }

    /**
     * The selected camera; starts as an empty map, so lens lookups give "no_ip" until
     * setSelectedCamera replaces it.
     */
    private static Map<Integer, String> mCameraMap = new HashMap<Integer, String>();

    public static List<Map<Integer, String>> getCameraList() {
        return mCameraList;
    }

    public static Map<Integer, String> getCameraMap() {
        return mCameraMap;
    }

    /**
     * Returns "no_ip" when the selected camera has no entry for this index.
     */
    public static String getLensIp(int index) {
        String ip = "no_ip";
        try {
            Log.d(TAG, "index " + index + " ip " + mCameraMap.get(index));
            if (mCameraMap.containsKey(index)) {
                ip = mCameraMap.get(index);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ip;
    }

    public static String getCameraPreviewUrl(int index) {
        return "rtsp://" + getLensIp(index) + ":8554/preview/";
    }

    public static void setCalibrationParameterById(int DeviceId, String Parameter) {
        mCalibrationParametersList.put(DeviceId, Parameter);
    }

    /**
     * Returns the string "no_ip" when no parameter has been stored for this device id.
     */
    public static String getCalibrationParameterById(int deviceId) {
        String parameter = "no_ip";
        try {
            if (mCalibrationParametersList.containsKey(deviceId)) {
                parameter = mCalibrationParametersList.get(deviceId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return parameter;
    }
}
