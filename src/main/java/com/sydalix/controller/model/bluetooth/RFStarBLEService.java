/*
 * Keeps one GATT connection per device address, each wrapped in a GattLink that owns that device's
 * request queue and callback. The public methods look the link up by address, then either call
 * GATT at once or enqueue an operation. Callbacks from a link that has been replaced or removed
 * fail the isLive check, so a stale connection broadcasts nothing. Each read, characteristic write
 * or descriptor write completion calls operationDone, which frees the queue and starts the next
 * request. The map is guarded by its own monitor, and each link's queue by that link's monitor.
 */
package com.sydalix.controller.model.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sydalix.controller.util.LogU;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE 连接服务（BLEDevice 绑定）：通过 GATT 连接设备、读写特征值、开关通知，并以广播报告结果。
 * <p>
 * Broadcasts (BLEDevice's receiver): ACTION_GATT_CONNECTING when a connection is started,
 * ACTION_GATT_CONNECTED, then ACTION_GATT_SERVICES_DISCOVERED once the services are known
 * (discovery starts by itself on connection), ACTION_GATT_DISCONNECTED when the link drops or
 * cannot be made, and ACTION_DATA_AVAILABLE for every notification and every completed read,
 * carrying the value in EXTRA_DATA and the characteristic's UUID string in EXTRA_CHARACTERISTIC.
 * A link closed through disconnect() sends nothing more.
 * <p>
 * GATT runs one request at a time, so the writes, reads and notification-descriptor writes of a
 * device are queued and each is started when the previous one has completed. A write keeps the
 * value and write type the characteristic had when writeValue was called.
 */
@TargetApi(18)
public class RFStarBLEService extends Service {
    /**
     * Receivers match these exact strings, and broadcastUpdate and broadcastData send them only
     * within this app's package.
     */
    public static final String ACTION_GATT_CONNECTED = "com.rfstar.kevin.service.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.rfstar.kevin.service.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.rfstar.kevin.service.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTING = "com.rfstar.kevin.service.ACTION_GATT_CONNECTING";
    public static final String EXTRA_DATA = "com.rfstar.kevin.service.EXTRA_DATA";
    public static final String EXTRA_CHARACTERISTIC = "com.rfstar.kevin.service.characteristic";
    /** Client Characteristic Configuration descriptor, written to switch notifications. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Given to every binding client; through it a client in the same process calls the service's
     * methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /** One link per device address. */
    private final Map<String, GattLink> mLinks = new HashMap<String, GattLink>();

    /**
     * getService returns the service object itself, so this binder is only usable in-process.
     */
    public class LocalBinder extends Binder {
        public RFStarBLEService getService() {
            return RFStarBLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The links are snapshotted and the map cleared under the lock, then closed outside it.
        // Once the map is cleared, isLive fails for every link, so any late callback broadcasts
        // nothing.
        List<GattLink> links;
        synchronized (mLinks) {
            links = new ArrayList<GattLink>(mLinks.values());
            mLinks.clear();
        }
        for (GattLink link : links) {
            link.close();
        }
        super.onDestroy();
    }

    /**
     * 连接设备。An existing link to the same device is closed first.
     */
    public void initBluetoothDevice(BluetoothDevice device) {
        // The new link is put in the map before connectGatt, so callbacks that fire during or
        // right after the connect call already pass isLive.
        GattLink link = new GattLink();
        GattLink old;
        synchronized (mLinks) {
            old = mLinks.put(device.getAddress(), link);
        }
        // The old link has already left the map, so callbacks caused by its close fail isLive and
        // send no DISCONNECTED broadcast.
        if (old != null) {
            old.close();
        }
        LogU.d("ble===connect==" + device.getAddress());
        broadcastUpdate(ACTION_GATT_CONNECTING);
        // autoConnect is false, so this is a direct connection attempt rather than a background
        // wait for the device.
        BluetoothGatt gatt = device.connectGatt(this, false, link.callback);
        // If the first connection callback already stored the GATT, setGatt keeps that value. If
        // connectGatt returned null, gatt stays null and startNext holds queued requests until a
        // callback supplies one.
        link.setGatt(gatt);
    }

    public void readValue(BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
        // With no link for this address the read is dropped silently. Otherwise its value comes
        // back as ACTION_DATA_AVAILABLE through onRead.
        GattLink link = getLink(device);
        if (link != null) {
            link.enqueue(new GattOperation() {
                @Override
                boolean start(BluetoothGatt gatt) {
                    return gatt.readCharacteristic(characteristic);
                }
            });
        }
    }

    public void writeValue(BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
        GattLink link = getLink(device);
        if (link != null) {
            // Value and write type are captured now because the characteristic object is shared.
            // Example: a caller sets A and writes, then sets B and writes; the queued requests
            // still send A, then B, because start() restores each captured value.
            final byte[] value = characteristic.getValue();
            final int writeType = characteristic.getWriteType();
            link.enqueue(new GattOperation() {
                @Override
                boolean start(BluetoothGatt gatt) {
                    characteristic.setValue(value);
                    characteristic.setWriteType(writeType);
                    return gatt.writeCharacteristic(characteristic);
                }
            });
        }
    }

    /**
     * 开关特征值的通知：本地登记后写入其 CCC 描述符（00002902）。
     */
    public void setCharacteristicNotification(BluetoothDevice device,
                                              BluetoothGattCharacteristic characteristic, boolean enable) {
        GattLink link = getLink(device);
        if (link == null || link.gatt == null) {
            return;
        }
        // The local registration takes effect at once and is not queued. Only the descriptor write
        // to the device waits its turn.
        link.gatt.setCharacteristicNotification(characteristic, enable);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without the CCC descriptor gets only the local registration, with
        // nothing written to the device.
        if (descriptor != null) {
            final byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            link.enqueue(new GattOperation() {
                @Override
                boolean start(BluetoothGatt gatt) {
                    // The descriptor value is set at start time, not at enqueue time, since the
                    // same descriptor object may belong to several queued operations.
                    descriptor.setValue(value);
                    return gatt.writeDescriptor(descriptor);
                }
            });
        }
    }

    /**
     * 断开并释放与设备的连接
     */
    public void disconnect(BluetoothDevice device) {
        GattLink link;
        synchronized (mLinks) {
            // Removal comes before close, so isLive already fails when this link's close-triggered
            // callbacks run.
            link = mLinks.remove(device.getAddress());
        }
        if (link != null) {
            link.close();
        }
    }

    /**
     * The services found on the device; empty before discovery or without a link.
     */
    public List<BluetoothGattService> getSupportedGattServices(BluetoothDevice device) {
        GattLink link = getLink(device);
        if (link == null || link.gatt == null) {
            return new ArrayList<BluetoothGattService>();
        }
        return link.gatt.getServices();
    }

    /**
     * Lookup is by address, so any BluetoothDevice object with the same address finds the same
     * link.
     */
    private GattLink getLink(BluetoothDevice device) {
        synchronized (mLinks) {
            return mLinks.get(device.getAddress());
        }
    }

    /**
     * GattLink does not override equals, so this is an identity scan over the map's links. A link
     * replaced or removed is no longer found.
     */
    private boolean isLive(GattLink link) {
        synchronized (mLinks) {
            return mLinks.containsValue(link);
        }
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastData(BluetoothGattCharacteristic characteristic, byte[] value) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, value);
        // The UUID goes out as a string, and receivers tell characteristics apart by comparing it.
        intent.putExtra(EXTRA_CHARACTERISTIC, characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    /**
     * One queued GATT request. start() runs inside startNext under the link's monitor, on
     * whichever thread drained the queue.
     */
    private abstract static class GattOperation {
        /**
         * Starts the request; false when GATT refused it (no completion callback will follow).
         */
        abstract boolean start(BluetoothGatt gatt);
    }

    /**
     * The GATT connection to one device with its request queue.
     */
    private class GattLink {
        /**
         * Volatile because it is written from the caller's thread and from GATT callback threads,
         * and read without the lock in close and the public methods.
         */
        volatile BluetoothGatt gatt;
        private final LinkedList<GattOperation> mOperations = new LinkedList<GattOperation>();
        /**
         * True while a started request awaits its completion callback; it is guarded by the link's
         * monitor, like the queue.
         */
        private boolean mBusy = false;
        /**
         * Never cleared once set, so a closed link accepts and starts nothing more and cannot be
         * reused.
         */
        private boolean mClosed = false;

        /**
         * Keeps the first non-null GATT, whether it comes from initBluetoothDevice or from the
         * first connection callback.
         */
        void setGatt(BluetoothGatt bluetoothGatt) {
            if (gatt == null) {
                gatt = bluetoothGatt;
            }
        }

        /**
         * Starts the request at once when the link is idle and connected; otherwise it waits
         * behind the others.
         */
        synchronized void enqueue(GattOperation operation) {
            if (mClosed) {
                return;
            }
            mOperations.add(operation);
            startNext();
        }

        /**
         * Called by every completion callback whatever its status, so a failed request still frees
         * the queue.
         */
        synchronized void operationDone() {
            mBusy = false;
            startNext();
        }

        /**
         * Starts queued requests until one is accepted. A completion callback that arrives during
         * start() (on the same thread) starts the following one from inside.
         */
        private synchronized void startNext() {
            // Refused requests are skipped inside this loop. Example: with queue [write1, read2]
            // and write1 refused, mBusy drops back to false and read2 starts in the same call.
            while (!mBusy && !mClosed && gatt != null && !mOperations.isEmpty()) {
                GattOperation operation = mOperations.poll();
                mBusy = true;
                boolean started = false;
                try {
                    started = operation.start(gatt);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (!started) {
                    LogU.d("ble===gatt request refused");
                    mBusy = false;
                }
            }
        }

        synchronized void connectionLost() {
            // Pending requests are dropped because their completion callbacks will not come.
            // mClosed stays false, so the link can still take requests afterwards.
            mOperations.clear();
            mBusy = false;
        }

        void close() {
            synchronized (this) {
                // Setting mClosed under the monitor ensures no queued request starts after this
                // point. The GATT calls then run outside the monitor.
                mClosed = true;
                mOperations.clear();
            }
            // gatt is null only if connectGatt returned null and no callback supplied one; then
            // there is nothing to release.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                // Covers a callback that fires before initBluetoothDevice has stored the value
                // returned by connectGatt.
                setGatt(bluetoothGatt);
                // Stale links stop here, so neither broadcasts nor queue changes come from a
                // replaced or removed connection.
                if (!isLive(GattLink.this)) {
                    return;
                }
                LogU.d("ble===state==" + newState + "==status==" + status);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                    // Discovery starts as soon as the link connects; its outcome arrives in
                    // onServicesDiscovered.
                    bluetoothGatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The queue is emptied before the broadcast, so a receiver reacting to
                    // DISCONNECTED finds no pending requests.
                    connectionLost();
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                // A failed discovery sends no broadcast at all.
                if (isLive(GattLink.this) && status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                }
            }

            // Before API 33 the value arrives in the characteristic.
            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                onRead(characteristic, characteristic.getValue(), status);
            }

            // Both overloads end in onRead, so whichever one the platform calls, the read is
            // broadcast and the queue advances.
            @Override
            public void onCharacteristicRead(BluetoothGatt bluetoothGatt,
                                             BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                onRead(characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt bluetoothGatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                // The status is ignored and nothing is broadcast; success and failure alike just
                // advance the queue.
                operationDone();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor,
                                          int status) {
                // Queued CCC writes complete here and advance the queue the same way, whatever the
                // status.
                operationDone();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                                BluetoothGattCharacteristic characteristic) {
                onChanged(characteristic, characteristic.getValue());
            }

            // Notifications are not queued requests, so neither onCharacteristicChanged overload
            // calls operationDone.
            @Override
            public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                                BluetoothGattCharacteristic characteristic, byte[] value) {
                onChanged(characteristic, value);
            }

            private void onRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                // A failed or stale read broadcasts nothing, but operationDone still runs because
                // the request has finished either way.
                if (status == BluetoothGatt.GATT_SUCCESS && isLive(GattLink.this)) {
                    broadcastData(characteristic, value);
                }
                operationDone();
            }

            private void onChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
                if (isLive(GattLink.this)) {
                    broadcastData(characteristic, value);
                }
            }
        };
    }
}
