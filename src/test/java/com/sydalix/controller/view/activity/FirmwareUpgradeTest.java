/*
 * Runs camera firmware upgrades end to end against the camera's upgrade dialogue. Once the pack is
 * sent, the app waits 120 s of main-looper time before it asks how the install went. The test
 * advances that time with idleFor instead of real time, and the app then polls the camera's
 * upgrade state until it sees success, failure or its time limit. The Settings path sends a pack
 * stored in the cache directory when that pack is newer than the camera's firmware. The
 * camera-list path forces the bundled asset pack onto a camera below 95 and shows a low-battery
 * warning under a failure title. cameraReady resets the camera before each test because tests
 * change its state.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sydalix.controller.R;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.Util;
import com.sydalix.standin.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * The camera firmware upgrade over the dialogue on TCP 1901: from Settings' firmware row with the
 * stored pack, and forced from the camera list with the bundled pack.
 */
public class FirmwareUpgradeTest extends CameraJobTest {

    /**
     * Firmware version, upgrade state, install time and battery live on the shared camera, so each
     * test starts from these values.
     */
    @Before
    public void cameraReady() {
        camera.setFirmwareVersion("Y1AU095");
        camera.setUpgradeState("IDLE");
        camera.setUpgradeMillis(0);
        camera.setBattery(100);
    }

    /**
     * One overload serves views inside an overlay or row, and the other serves whole screens.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The app waits 120 s after the camera took the pack before it asks how the install went. */
    private static void waitForTheInstall() {
        // Util.Updating turns true once the app has begun the upgrade. Only after that does
        // advancing the looper move the app's 120 s wait.
        waitUntil(() -> Util.Updating, 5000);
        // Idling the main looper for 120 s runs at once all delayed work due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
    }

    /** Settings, once its firmware row offers the stored pack 96 (the camera has 95). */
    private SettingActivity openFirmwareRow() throws Exception {
        // The pack written to the cache and recorded with saveUpdateFileName(96) is what the
        // firmware row offers.
        byte[] pack = StandInCamera.firmwarePack("Y1AU", 96);
        try (FileOutputStream out = new FileOutputStream(FileManager.getInstance().getCacheDir() + "Y1AU_96_.yak")) {
            out.write(pack);
        }
        FileManager.getInstance().saveUpdateFileName(96);

        // the camera screen pauses as Settings opens over it
        CameraActivity cameraScreen = openCamera();
        // The app must have read the camera's 95 before Settings opens, so the row can compare it
        // with 96.
        waitUntil(() -> GetProductInfo.getInstance(app).getUpdateVersionCode() == 95, 5000);
        cameraScreen.findViewById(R.id.img_setting).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(cameraScreen);
        SettingActivity settings = next(SettingActivity.class);
        ListView rows = settings.findViewById(R.id.camera_setting);
        // The firmware row is the third from the end of the settings list.
        int fw = rows.getAdapter().getCount() - 3;
        assertEquals(settings.getString(R.string.fw_version), text(row(rows, fw), R.id.item_name));
        // The update icon appears once the row has found the stored 96 newer than the camera's 95.
        waitUntil(() -> row(rows, fw).findViewById(R.id.can_update_fireware_icon).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Y1AU095", text(row(rows, fw), R.id.item_value));

        click(rows, fw);
        View overlay = settings.findViewById(R.id.whether_update);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(settings.getString(R.string.upgrade_content), text(overlay, R.id.warning_content));
        settings.findViewById(R.id.button_ok).performClick();

        // layout_update_ok shows when the transfer ends, and the camera then reports the pack as
        // taken.
        waitUntil(() -> settings.findViewById(R.id.layout_update_ok).getVisibility() == View.VISIBLE, 20000);
        waitUntil(() -> camera.getUpgradeState().equals("update success"), 5000);
        assertArrayEquals(pack, camera.getReceivedPack());
        assertEquals(100, ((ProgressBar) settings.findViewById(R.id.update_probar)).getProgress());
        // upgrading_content is formatted with 100, and a literal percent sign is appended.
        assertEquals(settings.getString(R.string.upgrading_content, 100) + "%", text(overlay, R.id.warning_content));
        return settings;
    }

    @Test
    public void settingsSendsTheStoredPackAndTheAppRestartsAfterTheInstall() throws Exception {
        SettingActivity settings = openFirmwareRow();
        waitForTheInstall();
        waitUntil(() -> settings.findViewById(R.id.whether_update).getVisibility() == View.VISIBLE, 20000);
        assertEquals(settings.getString(R.string.upgrade_success_title), text(settings, R.id.waring_title));
        // Success is confirmed on the camera too: lens 1 now reports the new version.
        assertEquals("Y1AU096", camera.lens(1).getFirmwareVersion());

        Button ok = settings.findViewById(R.id.button_cancel);
        assertEquals(settings.getString(R.string.str_ok), ok.getText().toString());
        ok.performClick();
        // OK restarts the app at the launch screen, and the camera returns to IDLE.
        next(ConnectModeActivity.class);
        waitUntil(() -> camera.getUpgradeState().equals("IDLE"), 5000);
    }

    @Test
    public void aFailedInstallIsShownWithRetry() throws Exception {
        SettingActivity settings = openFirmwareRow();
        // The state is set after the transfer, so the first poll after 120 s reads the failure.
        camera.setUpgradeState("update err");
        waitForTheInstall();
        waitUntil(() -> settings.findViewById(R.id.whether_update).getVisibility() == View.VISIBLE, 20000);
        assertEquals(settings.getString(R.string.update_failed), text(settings, R.id.waring_title));
        assertEquals(settings.getString(R.string.update_state_fail), text(settings, R.id.warning_content));
        assertEquals(settings.getString(R.string.retry), text(settings, R.id.button_ok));

        camera.setUpgradeState("IDLE");
        // The retry must send exactly one more pack than before.
        long sent = packsReceived();
        settings.findViewById(R.id.button_ok).performClick();
        waitUntil(() -> packsReceived() == sent + 1
                && settings.findViewById(R.id.layout_update_ok).getVisibility() == View.VISIBLE, 20000);
    }

    @Test
    public void aRetriedUpgradeWaitsItsFullTimeForTheInstall() throws Exception {
        SettingActivity settings = openFirmwareRow();
        View overlay = settings.findViewById(R.id.whether_update);
        camera.setUpgradeState("IDLE"); // the install says nothing at the polls at 120, 130 and 140 s
        waitForTheInstall();
        // The 20 s covers the polls at 130 and 140 s, and the error set next is first read at 150
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        camera.setUpgradeState("update err");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> overlay.getVisibility() == View.VISIBLE, 20000);
        assertEquals(settings.getString(R.string.update_state_fail), text(settings, R.id.warning_content));

        camera.setUpgradeState("IDLE");
        long sent = packsReceived();
        settings.findViewById(R.id.button_ok).performClick();
        waitUntil(() -> packsReceived() == sent + 1
                && settings.findViewById(R.id.layout_update_ok).getVisibility() == View.VISIBLE, 20000);
        waitUntil(() -> camera.getUpgradeState().equals("update success"), 5000);
        camera.setUpgradeState("IDLE"); // again silent at 120 to 150 s: still within the app's 180 s
        waitForTheInstall();
        // The 30 s covers the polls at 130, 140 and 150 s. A hidden overlay means no failure was
        // declared, so this attempt's limit is counted from its own pack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertNotEquals(View.VISIBLE, overlay.getVisibility());

        camera.setUpgradeState("update success");
        // A success reported at a later poll shows the success overlay.
        waitUntil(() -> overlay.getVisibility() == View.VISIBLE, 20000);
        assertEquals(settings.getString(R.string.upgrade_success_title), text(settings, R.id.waring_title));
    }

    private static long packsReceived() {
        // Each camera message that starts with the pack marker is one pack received.
        return camera.getUpgradeMessages().stream().filter(m -> m.startsWith("> (pack of")).count();
    }

    /** The upgrade prompt the camera list shows for firmware below 95; taps its OK. */
    private void acceptForcedUpgrade() {
        // The prompt appears once the list has read the camera's version below 95.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(Util.getStringById(R.string.update_content),
                ((TextView) prompt.findViewById(R.id.style_dialog_content)).getText().toString());
        prompt.findViewById(R.id.style_button_ok).performClick();
    }

    @Test
    public void aCameraBelow95TakesTheBundledPackRetryingAfterAFailure() throws Exception {
        camera.setFirmwareVersion("Y1AU094");
        camera.setBattery(10);
        CameraListActivity list = openCameraList();
        click(list.findViewById(R.id.list_camera), 0);
        acceptForcedUpgrade();
        waitUntil(() -> text(list, R.id.warning_forced_content).equals(list.getString(R.string.battery_low_warning)), 20000);
        assertEquals(list.getString(R.string.update_failed), text(list, R.id.forced_update_title));

        // The battery is raised so the retry gets past the low-battery check.
        camera.setBattery(80);
        Button retry = list.findViewById(R.id.retry);
        assertEquals(list.getString(R.string.retry), retry.getText().toString());
        retry.performClick();
        acceptForcedUpgrade();
        waitUntil(() -> list.findViewById(R.id.layout_update_ok).getVisibility() == View.VISIBLE, 20000);
        // The forced path records the bundled pack's name and version 95, as a download does.
        waitUntil(() -> "Y1AU_95_.yak".equals(FileManager.getInstance().getUpdatePackFileName()), 5000);
        // The camera must receive the asset's bytes exactly.
        try (InputStream bundled = list.getAssets().open("Y1AU_95_.yak")) {
            assertArrayEquals(bundled.readAllBytes(), camera.getReceivedPack());
        }
        assertEquals(95, Util.getLocalUpdateVersionCode());

        waitForTheInstall();
        waitUntil(() -> text(list, R.id.forced_update_title).equals(list.getString(R.string.upgrade_success_title)), 20000);
        assertEquals("Y1AU095", camera.lens(1).getFirmwareVersion());
        // After success the retry button reads OK, and tapping it restarts the app.
        assertEquals(list.getString(R.string.str_ok), retry.getText().toString());
        retry.performClick();
        next(ConnectModeActivity.class);
    }

    @Test
    public void aRetryAfterAnInstallThatTimedOutSendsThePackAndWaitsAgain() throws Exception {
        camera.setFirmwareVersion("Y1AU094");
        camera.setUpgradeMillis(3_600_000); // the install goes on past the app's 480 s
        CameraListActivity list = openCameraList();
        click(list.findViewById(R.id.list_camera), 0);
        acceptForcedUpgrade();
        waitUntil(() -> list.findViewById(R.id.layout_update_ok).getVisibility() == View.VISIBLE, 20000);
        waitForTheInstall();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(360)); // 36 more polls: 480 s ends them
        // The timed-out install ends under the failure title, which is the state the retry is
        // tested from.
        waitUntil(() -> text(list, R.id.forced_update_title).equals(list.getString(R.string.update_failed)), 20000);

        // The state is reset so the camera takes a new pack. The install time stays long.
        camera.setUpgradeState("IDLE");
        list.findViewById(R.id.retry).performClick();
        acceptForcedUpgrade();
        waitUntil(() -> list.findViewById(R.id.layout_update_ok).getVisibility() == View.VISIBLE, 20000);
        waitForTheInstall();
        // At 220 s after the new pack the title is the reminder, not a failure, so the retry
        // restarted the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(list.getString(R.string.upgrade_reminder), text(list, R.id.forced_update_title));
    }
}
