package com.sydalix.controller.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.standin.StandInBluetoothCamera;
import com.sydalix.standin.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The jobs of communication mode 2: the phone's Bluetooth is on and the stand-in camera is in
 * range; start → Bluetooth → scan → the camera list → connect → the camera screen.
 */
abstract class BluetoothJobTest extends CameraJobTest {
    protected StandInBluetoothCamera bt;
    /** The camera list and the camera screen, to take them through their lifecycle. */
    protected ActivityController<BTCameraListActivity> listScreen;
    protected ActivityController<CameraActivity> cameraScreen;

    @Before
    public void bluetoothCamera() {
        StandInPhone.bluetoothOn();
        bt = new StandInBluetoothCamera();
        bt.install();
    }

    /** Ends the link as leaving the camera screen does, so no reply of this camera reaches the next test. */
    @After
    public void leaveCamera() {
        if (cameraScreen != null && !cameraScreen.get().isDestroyed()) {
            cameraScreen.pause().stop().destroy();
        }
    }

    /** Lets the app and the camera run until the condition holds (the app's threads run in real time). */
    protected void await(BooleanSupplier condition, long millis) {
        assertTrue("timed out", bt.runUntil(condition, millis));
    }

    /** Waits for the app's dialog (StyleDialog) that tells the message, and returns it. */
    protected Dialog awaitDialog(int message) {
        String text = app.getString(message);
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView content = latest == null ? null : latest.findViewById(R.id.style_dialog_content);
            return latest != null && latest.isShowing() && content != null && text.equals(content.getText().toString());
        }, 20000);
        return ShadowDialog.getLatestDialog();
    }

    /** The screen the app opened last, created and resumed, with its controller. */
    protected <T extends Activity> ActivityController<T> nextScreen(Class<T> expected) {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Start → the Bluetooth icon → the scan, which finds the advertising camera → the camera list. */
    protected BTCameraListActivity openBluetoothList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(ConnectModeActivity.class, launch).setup().get();
        start.findViewById(R.id.buletooth_icon).performClick();
        HomeActivity home = next(HomeActivity.class);
        await(() -> bt.advertise() > 0 && home.isFinishing(), 5000);
        listScreen = nextScreen(BTCameraListActivity.class);
        ListView cameras = listScreen.get().findViewById(R.id.bt_list_camera);
        assertEquals(1, cameras.getAdapter().getCount());
        return listScreen.get();
    }

    /** Taps the first camera of the list. */
    protected static void select(BTCameraListActivity list) {
        ListView cameras = list.findViewById(R.id.bt_list_camera);
        cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
    }

    /** How often the camera screen (command group 1) has asked for the camera's parameters. */
    protected long screenReads() {
        return bt.getFrames().stream().filter(f -> f.cmd == StandInBluetoothCamera.CMD_GLOBAL && f.group == 1).count();
    }

    /**
     * Waits for the camera screen to have asked for the camera's parameters again since reads,
     * and for the app to have handled every answer so far, that one included.
     */
    protected void awaitRead(long reads) {
        await(() -> screenReads() > reads && bt.allAnswered(), 10000);
    }

    /**
     * Waits for the connection and handshake to open the camera screen, which covers the list,
     * and for the screen to have read the camera's parameters (command group 1).
     */
    protected CameraActivity connected() {
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null, 15000);
        listScreen.pause().stop();
        long reads = screenReads();
        cameraScreen = nextScreen(CameraActivity.class);
        awaitRead(reads);
        return cameraScreen.get();
    }

    /** Start → Bluetooth → the list → the camera (no PIN) → the camera screen. */
    protected CameraActivity openBluetoothCamera() {
        select(openBluetoothList());
        return connected();
    }
}
