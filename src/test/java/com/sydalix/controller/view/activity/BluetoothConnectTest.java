package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.view.animation.SecurityPasswordEditText;
import com.sydalix.standin.StandInBluetoothCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Start → Bluetooth → scan → the camera list → PIN → connect → handshake → the camera screen. */
public class BluetoothConnectTest extends BluetoothJobTest {

    /** Types the PIN into the dialog's entry, one digit at a time as the keyboard does. */
    private static void typePin(String pin) {
        // The PIN dialog is the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        SecurityPasswordEditText entry = dialog.findViewById(R.id.security_linear);
        // The field that takes typing is the entry's child at index PIN_LENGTH.
        EditText field = (EditText) entry.getChildAt(SecurityPasswordEditText.PIN_LENGTH);
        // Appending one character at a time lets the entry react to each digit, as with keyboard
        // input.
        for (char digit : pin.toCharArray()) {
            field.append(String.valueOf(digit));
        }
    }

    @Test
    public void theScanListsTheCameraAndWithoutPinItConnectsAndShakesHands() {
        BTCameraListActivity list = openBluetoothList();
        ListView cameras = list.findViewById(R.id.bt_list_camera);
        assertEquals("Obsidian -Y1SN000001(-60)", ((TextView) cameras.getAdapter().getView(0, null, cameras)
                .findViewById(R.id.item_list_tv_name_s)).getText().toString());

        select(list);
        connected();
        // The handshake frame was answered, and notifications were turned on afterwards.
        assertTrue(bt.lastFrame(StandInBluetoothCamera.CMD_HANDSHAKE).handled);
        assertTrue(bt.isNotifying(StandInBluetoothCamera.NOTIFY));
    }

    @Test
    public void aNewPinIsSavedAndUsedAgainAndTheParametersTheCameraWasLeftWithAreSetBack() {
        bt.setPin("246810");
        select(openBluetoothList());
        typePin("246810");
        CameraActivity camera = connected();
        // The single write is the entered PIN twice over: "246810" + "246810".
        assertEquals(Arrays.asList("246810246810"), bt.getPinWrites());

        // Back to the list, which scans again; meanwhile the camera is changed. The camera is
        // selected again: no PIN is asked, only whether to set back the parameters it was left with.
        camera.findViewById(R.id.btn_list_back).performClick();
        // Robolectric does not drive these lifecycles itself, so the camera screen is ended and
        // the list brought back by hand.
        cameraScreen.pause().stop().destroy();
        listScreen.restart().resume();
        bt.lens(0).setWhiteBalance(3000, 0);
        bt.setLapseInterval(30);
        // Waits for the link to be gone and the camera to be seen by the new scan before it is
        // selected again.
        await(() -> !bt.isConnected() && bt.advertise() > 0, 5000);
        select(listScreen.get());
        awaitDialog(R.string.set_default_parameters_warning).findViewById(R.id.style_button_ok).performClick();
        connected();
        assertEquals(Arrays.asList("246810246810", "246810246810"), bt.getPinWrites());
        // The values the camera was left with (5600 K and 5 s) are back, not the changed 3000 K
        // and 30 s.
        assertEquals(5600, bt.lens(0).getColorTemp());
        assertEquals(5, bt.getLapseInterval());
    }

    @Test
    public void whenTheCameraDropsTheLinkTheCameraScreenTellsAndOkGoesBackToTheStart() {
        openBluetoothCamera();
        bt.dropLink();
        awaitDialog(R.string.bluetooth_disconnected).findViewById(R.id.style_button_ok).performClick();
        assertEquals(ConnectModeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPinIsToldAndTheScanStartsAgain() {
        bt.setPin("246810");
        select(openBluetoothList());
        typePin("135791");
        Dialog told = awaitDialog(R.string.Password_mismatch);
        assertFalse(bt.isPinAccepted());
        // No handshake is sent after a refused PIN.
        assertNull(bt.lastFrame(StandInBluetoothCamera.CMD_HANDSHAKE));

        told.findViewById(R.id.style_button_ok).performClick();
        await(() -> bt.advertise() == 1, 2000);
        // The restarted scan opens no new screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void inAirplaneModeTheDetectionFailsAndTappingRetries() {
        // In airplane mode detection reports that no cameras are found.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Robolectric.buildActivity(ConnectModeActivity.class).setup().get().findViewById(R.id.buletooth_icon).performClick();
        HomeActivity home = next(HomeActivity.class);
        TextView status = home.findViewById(R.id.tex_status);
        await(() -> status.getText().toString().equals(home.getString(R.string.msg_no_cameras)), 5000);

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Tapping the detect line retries once airplane mode is off, and this time reaches the
        // camera list.
        home.findViewById(R.id.line_detect).performClick();
        await(() -> bt.advertise() > 0 && home.isFinishing(), 5000);
        next(BTCameraListActivity.class);
    }
}
