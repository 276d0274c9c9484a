/*
 * Process-wide singleton that scans for BLE cameras whose name starts with "Obsidian" and keeps
 * one map per camera, keyed by the ITEM_* constants. The scan callback posts each result to a
 * handler. There the serial number and PIN flag are cut from the scan record, entries are
 * deduplicated by serial number, and find_bluetooth_device_action is broadcast for the UI.
 * Selecting an entry by index sets the current device, its serial number and
 * CameraManager.CameraType. The static adapter is assigned only when the BLE feature exists, and
 * the scan and enable methods use it directly.
 */
package com.sydalix.controller.model.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.LogU;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlueToothManage {
    /**
     * Keys of each device map; setCurBluetoothDevice reads the same keys as literals "device" and
     * "camera_sn".
     */
    public final static String ITEM_NAME = "buletooth_name";
    public final static String ITEM_RSSI = "rssi";
    public final static String ITEM_SN = "camera_sn";
    public final static String ITEM_DEVICE = "device";
    public final static String ITEM_NEED_PASSWORD = "need_password";
    /**
     * Two characters of the scan record just before the serial number; when they equal this value
     * the device is marked as needing a password.
     */
    public final static String PIN_FLAG = "S1";
    public static BluetoothAdapter bleAdapter = null;
    public static boolean mResetBuletooth = false;
    public static boolean BlueToothConnected = false;
    private static final String BLUETOOTH_PREFIX = "Obsidian";
    private static final int REQUEST_CODE = 1;
    /**
     * Advertisements at or below -120 dBm are ignored.
     */
    private static final int MIN_RSSI = -120;

    private static BlueToothManage instance = null;
    private Context context = null;
    private List<Map<String, Object>> mListBluetoothDevice = null;
    private boolean Running = false;
    private Handler handler = null;
    private BluetoothDevice mCurBluetoothDevice = null;
    /**
     * Time of the last find broadcast, used to throttle refreshes for devices already listed.
     */
    private long mLastTime = 0;
    private String mCurSN = "";
    /**
     * new Handler() binds to the calling thread's looper, so the first getInstance call must come
     * from a looper thread; the scan results are then handled on that thread.
     */
    @TargetApi(18)
    private BlueToothManage(Context context) {
        handler = new Handler();
        mListBluetoothDevice = new ArrayList<Map<String, Object>>();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "不包含蓝牙4.0的标准Jar包", Toast.LENGTH_SHORT).show();
        } else {
            this.context = context;
            // 确保设备支持
            BluetoothManager bleManager = (BluetoothManager) this.context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            bleAdapter = bleManager.getAdapter();
            if (bleAdapter == null) {
                Toast.makeText(context, "不支持ble蓝牙4.0", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Not synchronized; the first caller's context is kept for the life of the process.
     */
    public static BlueToothManage getInstance(Context context) {
        if (instance == null) {
            instance = new BlueToothManage(context);
        }
        return instance;
    }

    public List<Map<String, Object>> getmListBluetoothDevice() {
        return mListBluetoothDevice;
    }

    public void clearBluetoothDevice() {
        mListBluetoothDevice.clear();
    }


    public BluetoothDevice getCurBluetoothDevice() {
        return mCurBluetoothDevice;
    }


    /**
     * A serial number starting with "Y2" selects OBSIDIANR; anything else, including the
     * placeholder "0000000000", selects OBSIDIANS.
     */
    public void setCurBluetoothDevice(int index) {
        mCurBluetoothDevice = (BluetoothDevice) mListBluetoothDevice.get(index).get("device");
        mCurSN = (String) mListBluetoothDevice.get(index).get("camera_sn");
        if (mCurSN.startsWith("Y2")) {
            CameraManager.CameraType = CameraManager.OBSIDIANR;
        }
        else {
            CameraManager.CameraType = CameraManager.OBSIDIANS;
        }
    }

    public String getCurSelectSN() {
        return mCurSN;
    }
    /**
     * 将蓝牙设置为可用状态
     *
     * @param activity
     * @return
     */
    public boolean isEdnabled(Activity activity) {
        // 蓝牙是否可用情况，当用.isEnabled()就知道蓝牙是否已经打开，返回为true，反之false
        boolean enable = false;
        // Returns true only when the adapter was off and enable() was requested; false means it
        // was already on.
        if (!bleAdapter.isEnabled()) {
            if (!bleAdapter.isEnabled()) {
                bleAdapter.enable();
            }
            enable = true;
        }
        return enable;
    }

    public boolean isRunning() {
        return this.Running;
    }

    /**
     * 搜索蓝牙设备
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScanBluetoothDevice() {
        // Running is set before the scan starts so early callbacks pass isRunning; if startLeScan
        // fails an exception broadcast is sent and Running stays true.
        Running = true;
        if (!bleAdapter.startLeScan(bleScanCallback)) {
            context.sendBroadcast(new Intent("bluetooth_device_exception_action"));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopScanBluetoothDevice() {
        if (Running) {
            Running = false;
            bleAdapter.stopLeScan(bleScanCallback);
        }
    }

    /**
     * 回调方法，扫描到的蓝牙设备都封装在此方法中
     */
    private BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            LogU.d("==device==" + device.getName() + "==rssi===" + rssi + "==scanRecord==" + new String(scanRecord));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRunning()) {
                        boolean bNeedPin = false;
                        String SN = "0000000000";

                        String DeviveName = device.getName();
                        device.getAddress();

                        if (DeviveName != null && DeviveName.startsWith(BLUETOOTH_PREFIX) && rssi > MIN_RSSI) {

                            // The scan record is decoded with the default charset. The serial
                            // number is the 10 characters ending two before "Obsidian", e.g. with
                            // "Obsidian" at index 20 the serial number is chars 8 to 17 and the
                            // PIN flag is chars 6 and 7. Without a 'Y' it reverts to the
                            // placeholder.
                            String Record = new String(scanRecord);
                            int index = Record.indexOf("Obsidian");
                            if (index >= 12) {
                                SN = Record.substring(index - 12, index - 2);
                                if (!SN.contains("Y")) {
                                    SN = "0000000000";
                                }
                            }
                            // Deduplication is by serial number, so all devices left with the
                            // placeholder share one entry and only the first is listed.
                            int Existindex = DevicesAlreadyExist(SN);
                            if (Existindex == -1) {
                                if(index >= 14) {
                                    String PinFlag = Record.substring(index - 14, index - 12);
                                    if (PIN_FLAG.equals(PinFlag)) {
                                        bNeedPin = true;
                                    }
                                }

                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put(ITEM_DEVICE, device);
                                map.put(ITEM_RSSI, rssi);
                                // Names are cut to at most 9 characters.
                                if (DeviveName.length() > 9) {
                                    DeviveName = DeviveName.substring(0, 9);
                                }
                                map.put(ITEM_NAME, DeviveName);
                                map.put(ITEM_SN, SN);
                                if (bNeedPin) {
                                    map.put(ITEM_NEED_PASSWORD, "true");
                                }
                                else {
                                    map.put(ITEM_NEED_PASSWORD, "false");
                                }
                                mListBluetoothDevice.add(map);
                                context.sendBroadcast(new Intent("find_bluetooth_device_action"));
                                mLastTime = System.currentTimeMillis();
                            } else {
                                // A known device only gets its RSSI updated, with a broadcast at
                                // most once every 2000 ms after the previous one.
                                Map<String, Object> map = mListBluetoothDevice.get(Existindex);
                                map.put(ITEM_RSSI, rssi);
                                if (System.currentTimeMillis() - mLastTime > 2000) {
                                    mLastTime = System.currentTimeMillis();
                                    context.sendBroadcast(new Intent("find_bluetooth_device_action"));
                                }
                            }
                        }
                    }
                }

            });

        }
    };

    /**
     * Linear search returning the index of the first entry with this serial number, or -1.
     */
    private int DevicesAlreadyExist(String SN) {
        int ExistIndex = -1;

        for (int i = 0; i < mListBluetoothDevice.size(); i++) {
            String targetSN = (String) mListBluetoothDevice.get(i).get(ITEM_SN);
            if (targetSN.equals(SN)) {
                ExistIndex = i;
                break;
            }
        }
        return ExistIndex;
    }


}
