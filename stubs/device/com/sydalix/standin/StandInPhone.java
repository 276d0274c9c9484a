/*
 * Stand-in for the phone around the app under Robolectric: its Wi-Fi joined to the stand-in
 * camera's network (the loopback subnet 127.0.0.x, where StandInCamera answers), the
 * permissions a user grants when the app asks, and its Bluetooth LE (for StandInBluetoothCamera).
 */
package com.sydalix.standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sydalix.controller.model.bluetooth.RFStarBLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.robolectric.Shadows.shadowOf;

public final class StandInPhone {
    /** The phone's own address on the camera's Wi-Fi: one the camera's lenses don't take. */
    public static final String PHONE_IP = "127.0.0.100";

    private StandInPhone() {
    }

    /** Joins the camera's Wi-Fi and grants the permissions the app asks for. */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(info).setSSID("\"CAMERA-WIFI\"");
        shadowOf(wm).setConnectionInfo(info);
        wm.setWifiEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        return app;
    }

    /**
     * A phone with Bluetooth LE, switched on, on which the app's BLE service (RFStarBLEService,
     * bound by BLEDevice) can be bound as Android would start it.
     */
    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        RFStarBLEService service = Robolectric.setupService(RFStarBLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RFStarBLEService.class), service.onBind(new Intent()));
    }
}
