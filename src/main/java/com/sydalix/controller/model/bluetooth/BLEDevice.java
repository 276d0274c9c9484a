/*
 * Wraps one BLE peripheral. The constructor registers a receiver for GATT broadcast intents and
 * binds RFStarBLEService, whose connection callback hands the device to the service. Incoming
 * intents update the shared BlueToothManage.BlueToothConnected flag, show a disconnect dialog,
 * trigger subclass characteristic discovery, or feed notification chunks from the ffe4
 * characteristic into a reassembly buffer. Complete frames (AA 55, length, command, group,
 * payload, XOR checksum) are checked, split into command, group and payload, and handed to the
 * delegate registered for that group. Read, write and notification calls go through bleService,
 * which is only set once the asynchronous bind has completed.
 */
package com.sydalix.controller.model.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sydalix.controller.R;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.HexTools;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.activity.ConnectModeActivity;
import com.sydalix.controller.view.dialog.StyleDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BLEDevice {

    public String deviceName = null;
    public String deviceMac = null;
    public BluetoothDevice device = null;

    /**
     * Delegates keyed by command group byte; parsed frames go to the entry matching the frame's
     * group, and the CONNECT_GROUP_CMD entry also receives every raw GATT intent.
     */
    public Map<Byte, RFStarBLEBroadcastReceiver> mListDelegate = null;
    protected Context context = null;
    protected RFStarBLEService bleService = null;
    private StyleDialog mDisconnectDialog = null;
    /**
     * Holds boxed Byte values of the frame being reassembled across notification chunks;
     * receiveData clears it once a frame is complete.
     */
    private ArrayList mReceiveBuffer = null;
    /**
     * Expected total frame length taken from the header's length byte; 0 until a header chunk
     * arrives.
     */
    private int RevDataLength = 0;
    /**
     * The binder is cast to RFStarBLEService.LocalBinder, so the service has to run in this
     * process; bleService stays null until this callback fires.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((RFStarBLEService.LocalBinder) service).getService();
            bleService.initBluetoothDevice(device);
            LogU.d("bbbbbbbbbbb gatt is init");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            LogU.d("bbbbbbbbbbb gatt is onServiceDisconnected");
        }
    };
    /**
     * 用于计数，记录未连接的条数
     */
    private int countDisconted = 0;
    private BroadcastReceiver gattUpdateRecevice = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            LogU.d("====action===" + intent.getAction());
            // Read before the action dispatch so the CONNECT_GROUP_CMD delegate receives it for
            // every action, not only for data.
            String characteristicUUID = intent.getStringExtra("com.rfstar.kevin.service.characteristic");
            if ("com.rfstar.kevin.service.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
                LogU.d("connect is succed");
                BlueToothManage.BlueToothConnected = true;
                countDisconted = 0;
            }
            if ("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                BlueToothManage.BlueToothConnected = false;
                showTipDialog();
            }
            else if ("com.rfstar.kevin.service.ACTION_GATT_SERVICES_DISCOVERED".equals(intent.getAction())) {
                LogU.d("=========ACTION_GATT_SERVICES_DISCOVERED===");
                discoverCharacteristicsFromService();
            }
            else if ("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE".equals(intent.getAction())) {
                byte[] data = intent.getByteArrayExtra("com.rfstar.kevin.service.EXTRA_DATA");
                // Only chunks whose characteristic UUID string contains "ffe4" enter reassembly;
                // data from other characteristics reaches delegates only through the raw forward
                // below.
                if (characteristicUUID.contains("ffe4") && data != null) {
                    LogU.d("btdata=rev==" + HexTools.byte2Hex(data));
                    receiveData(data);
                }
            }

            // Runs after the action handling for every action, so for a data intent any frame it
            // completed has already been dispatched through parseData before this raw forward.
            if (mListDelegate != null && mListDelegate.containsKey(Constans.CONNECT_GROUP_CMD)) {
                mListDelegate.get(Constans.CONNECT_GROUP_CMD).onReceive(context, intent, device.getAddress(),
                        characteristicUUID);
            }
        }
    };
    Intent serviceIntent;

    /**
     * With a null device nothing is set up: no receiver, no binding, and context, mListDelegate
     * and mReceiveBuffer stay null.
     */
    public BLEDevice(Context context, BluetoothDevice device) {
        if (device != null) {
            this.device = device;
            this.deviceName = this.device.getName();
            this.deviceMac = this.device.getAddress();

            mListDelegate = new HashMap<Byte, RFStarBLEBroadcastReceiver>();
            mReceiveBuffer = new ArrayList();
            this.context = context;

            this.registerReceiver();
            //绑定BLE连接服务
            if (serviceIntent == null) {
                serviceIntent = new Intent(this.context, RFStarBLEService.class);
                // BIND_AUTO_CREATE starts the service if needed; bleService is assigned later in
                // onServiceConnected, not by this call.
                this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void registerReceiver() {

        context.registerReceiver(gattUpdateRecevice, bleIntentFilter());
    }

    /**
     * Subclasses can override to listen for more actions. RSSI and CONNECTING are registered, but
     * onReceive only passes them on to the CONNECT_GROUP_CMD delegate.
     */
    protected IntentFilter bleIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rfstar.kevin.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.rfstar.kevin.service.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.rfstar.kevin.service.RSSI");
        intentFilter.addAction("com.rfstar.kevin.service.ACTION_GATT_CONNECTING");
        return intentFilter;
    }

    /**
     * Called when the service reports ACTION_GATT_SERVICES_DISCOVERED; subclasses locate the
     * characteristics they use there.
     */
    protected abstract void discoverCharacteristicsFromService();


    /**
     * Only shown after the main activity has been entered and when no disconnect dialog is already
     * showing, so repeated disconnect broadcasts do not stack dialogs. OK restarts
     * ConnectModeActivity in a cleared task.
     */
    private void showTipDialog() {
        if (Util.gEnterMainActivity && (mDisconnectDialog == null || !mDisconnectDialog.isShowing())) {

            mDisconnectDialog = new StyleDialog(Util.getCurActivity(), false, StyleDialog.REMINDER_STYLE);
            mDisconnectDialog.setMsg(Util.getStringById(R.string.bluetooth_disconnected));
            mDisconnectDialog.setCallBack(new StyleDialog.DialogCallBack() {
                @Override
                public void onclickOk() {
                    Intent intent = new Intent(Util.getmContext(), ConnectModeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Util.getmContext().startActivity(intent);
                }

                @Override
                public void onclickCancel() {
                }
            });
            if (!mDisconnectDialog.isShowing())
                mDisconnectDialog.show();
        }
    }


    /**
     * The first delegate for a group wins; a later one for the same CmdMode is ignored until
     * removeDelegate drops the key.
     */
    public void setBLEBroadcastDelegate(Byte CmdMode, RFStarBLEBroadcastReceiver delegate) {
        if (mListDelegate != null && !mListDelegate.containsKey(CmdMode)) {
            mListDelegate.put(CmdMode, delegate);
        }
    }

    /**
     * Removes by key alone, whichever delegate is passed.
     */
    public void removeDelegate(byte CmdMode, RFStarBLEBroadcastReceiver delegate) {
        if (mListDelegate != null && mListDelegate.containsKey(CmdMode)) {
            mListDelegate.remove(CmdMode);
        }
    }


    /**
     * read characteristic value
     *
     * @param characteristic
     */
    public void readValue(BluetoothGattCharacteristic characteristic) {
        // bleService is dereferenced directly, so this and the other GATT calls need the service
        // connection to have completed.
        if (characteristic != null) {
            bleService.readValue(device, characteristic);
        }
    }

    /**
     * write characteristic value
     *
     * @param characteristic
     */
    public void writeValue(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            LogU.d("charaterUUID write is success  : " + characteristic.getUuid().toString());
            bleService.writeValue(device, characteristic);
        }
    }

    /**
     * set characteristic notification
     *
     * @param characteristic
     * @param enable
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enable) {
        if (characteristic != null) {
            bleService.setCharacteristicNotification(device, characteristic, enable);
        }
    }

    /**
     * disconnect
     */
    public void disconnectedDevice() {
        // Clears delegates first so no callbacks run during teardown, asks the service to
        // disconnect the GATT link, then unregisters and unbinds. Nulling the receiver and
        // connection makes a second call skip those steps.
        if (mListDelegate != null) {
            mListDelegate.clear();
        }
        if (bleService != null) {
            bleService.disconnect(device);
        }
        if (gattUpdateRecevice != null) {
            context.unregisterReceiver(gattUpdateRecevice);
            gattUpdateRecevice = null;
        }
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            bleService = null;
            serviceConnection = null;
        }
    }

    /**
     * Unlike disconnectedDevice this leaves the GATT link, delegates and fields as they are and
     * only drops the receiver and the binding.
     */
    public void closeDevice() {
        ungisterReceiver();
        context.unbindService(serviceConnection);
    }

    public void ungisterReceiver() {
        context.unregisterReceiver(gattUpdateRecevice);
    }

    public List<BluetoothGattService> getBLEGattServices() {
        return bleService.getSupportedGattServices(device);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //Data Process
    //
    ///////////////////////////////////////////////////////////////////////////

    private void receiveData(byte[] RevData) {
        // When mergeData reports a complete frame, the buffer is copied out and the state reset
        // before validation, so a rejected frame does not carry into the next one.
        if (mergeData(RevData)) {
            int len = mReceiveBuffer.size();
            Byte[] ValidData = new Byte[len];
            mReceiveBuffer.toArray(ValidData);

            RevDataLength = 0;
            mReceiveBuffer.clear();

            if (checkDataValidity(ValidData)) {
                parseData(ValidData);
                LogU.d("数据合法");
            } else {
                LogU.d("数据不合法");
            }

        }

    }

    /**
     * Appends each notification chunk to mReceiveBuffer and reports true once the buffer holds at least
     * the expected frame length. Only a chunk longer than 3 bytes that starts with 0xAA 0x55 sets
     * that length, from its third byte, and drops what a lost chunk left of the frame before it;
     * any other chunk counts as a continuation. Before any
     * header the expected length is 0, so any chunk completes at once. Byte is signed, so a length
     * byte of 0x80 or more gives a negative target that any buffer size meets. Example: a 12-byte
     * chunk AA 55 18 ... waits, and a second 12-byte chunk brings the size to 24 = 0x18 and
     * completes it.
     */
    private boolean mergeData(byte[] Data) {
        boolean MergeSuccess = false;

        if (Data.length > 3) {
            if (Data[0] == (byte) 0xAA && Data[1] == 0x55) {
                mReceiveBuffer.clear();
                RevDataLength = Data[2];
            }
        }

        for (int i = 0; i < Data.length; i++) {
            mReceiveBuffer.add(Byte.valueOf(Data[i]));
        }

        if (mReceiveBuffer.size() >= RevDataLength) {
            MergeSuccess = true;
        }

        return MergeSuccess;
    }

    /**
     * Accepts only a frame longer than 3 bytes whose total size equals its length byte, that
     * starts with AA 55, and whose last byte equals the XOR of the length byte and bytes 3 through
     * size-2. Example: AA 55 05 10 15 is valid since 05 ^ 10 = 15. A buffer that overran its
     * length is rejected.
     */
    private boolean checkDataValidity(Byte[] Data) {
        boolean bValidity = false;
        int length = Data.length;

        if (length > 3 && length == Data[2]) {
            if (Data[0] == (byte) 0xAA && Data[1] == 0x55) {
                byte verifyData = Data[2];
                for (int i = 3; i < length - 1; i++) {
                    verifyData = (byte) (verifyData ^ Data[i]);
                }
                if (verifyData == Data[length - 1]) {
                    bValidity = true;
                }
            }
        }

        return bValidity;
    }

    /**
     * Frame layout: AA 55 len cmd group payload checksum. For SET_TOTAL_CMD the real command sits
     * at index 5 and the payload starts at 6. Example: a normal frame with len 8 gives payload
     * bytes 5 and 6; a SET_TOTAL_CMD frame with len 9 gives command byte 5 and payload bytes 6 and
     * 7.
     */
    public void parseData(Byte[] RevData) {

        if (RevData.length < 6) {
            return;
        }
        byte Cmd = RevData[3];
        int len = RevData[2];
        byte cmdGroup = RevData[4];
        // The lower bound keeps the payload size len-6 or len-7 non-negative, and the upper bound
        // keeps the copy within RevData.
        if (len > RevData.length || len < (Cmd == Constans.SET_TOTAL_CMD ? 7 : 6)) {
            return;
        }
        byte Data[] = null;
        if (Cmd == Constans.SET_TOTAL_CMD) {
            Cmd = RevData[5];
            Data = new byte[len - 7];
            for (int i = 0; i < len - 7; i++) {
                Data[i] = RevData[i + 6];
            }
            LogU.d("btdata=set==back==" + HexTools.byte2Hex(Data));
        }
        else {
            Data = new byte[len - 6];
            for (int i = 0; i < len - 6; i++) {
                Data[i] = RevData[i + 5];
            }
        }

        // Frames whose group has no registered delegate are dropped; serviceUUID is always passed
        // as "ffe4".
        if (mListDelegate != null && mListDelegate.containsKey(cmdGroup)) {
            mListDelegate.get(cmdGroup).receiveCameraData("ffe4", Cmd, cmdGroup, Data);
        }
    }

    /**
     * 获取系统当前时间
     * 返回byte 顺序为王年 年 月 日 时 分 秒
     */
    protected byte[] getSystemTime() {
        // The year is split little-endian across the first two bytes (low byte first); the
        // remaining fields are single bytes.
        byte[] cal = new byte[7];
        Calendar calendar = Calendar.getInstance();
        cal[0] = (byte) (calendar.get(Calendar.YEAR) & 0xFF);
        cal[1] = (byte) ((calendar.get(Calendar.YEAR) >> 8) & 0xFF);
        cal[2] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xFF);//calendar 获取的月份 比实际月份小1 所以此处需要对其加1
        cal[3] = (byte) ((calendar.get(Calendar.DATE)) & 0xFF);
        cal[4] = (byte) ((calendar.get(Calendar.HOUR_OF_DAY)) & 0xFF);
        cal[5] = (byte) ((calendar.get(Calendar.MINUTE)) & 0xFF);
        cal[6] = (byte) ((calendar.get(Calendar.SECOND)) & 0xFF);

        return cal;
    }

    /**
     * BLE Broadcast Receiver
     */
    public interface RFStarBLEBroadcastReceiver {
        /**
         * Only the delegate stored under CONNECT_GROUP_CMD receives this, once for each GATT
         * intent.
         */
        void onReceive(Context context, Intent intent, String address, String characteristicUUID);

        /**
         * Receives each parsed frame's command, group and payload; Cmd is the inner command for
         * SET_TOTAL_CMD frames.
         */
        void receiveCameraData(String serviceUUID, byte Cmd, byte cmdGroup, byte[] data);
    }


}
