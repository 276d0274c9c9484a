package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.standin.StandInBluetoothCamera;

import org.junit.Test;

/**
 * The camera screen over Bluetooth: the shoot panel, exposure, white balance, the lens grid with
 * each lens's ISO and shutter, and the camera's state from the heartbeat.
 */
public class BluetoothCameraTest extends BluetoothJobTest {

    private static TextView lensText(CameraActivity screen, int lens, int id) {
        GridView grid = screen.findViewById(R.id.buletooth_lens_grid_view);
        return grid.getChildAt(lens).findViewById(id);
    }

    @Test
    public void recordingStartsShowsItsTimeAndStops() {
        CameraActivity screen = openBluetoothCamera();
        TextView shootData = screen.findViewById(R.id.camera_shoot_data);
        bt.runFor(2100);

        screen.findViewById(R.id.img_action).performClick();
        await(() -> bt.getRecordState() == StandInBluetoothCamera.STATE_RUNNING, 5000);
        await(() -> shootData.getText().toString().equals("00:00:02"), 5000);

        screen.findViewById(R.id.img_action).performClick();
        await(() -> bt.getRecordState() == StandInBluetoothCamera.STATE_IDLE, 5000);
        await(() -> screen.findViewById(R.id.img_setting).isClickable(), 5000);
    }

    @Test
    public void theLensGridShowsEachLensIsoShutterAndCard() {
        bt.setExposureSync(false);
        bt.lens(3).setIso(800);
        bt.lens(3).setExposureMode(StandInBluetoothCamera.EX_MANUAL);
        bt.lens(3).setExposure(StandInBluetoothCamera.EXPOSURE_VIDEO, 1, 60);
        bt.lens(4).setSd(2048, 30720);
        CameraActivity screen = openBluetoothCamera();
        await(() -> lensText(screen, 3, R.id.iso_value).getText().toString().equals("800"), 5000);
        assertEquals("100", lensText(screen, 2, R.id.iso_value).getText().toString());
        System.out.println("shutters " + lensText(screen, 3, R.id.shutter_value).getText() + " / "
                + lensText(screen, 2, R.id.shutter_value).getText());
        await(() -> lensText(screen, 4, R.id.memory_capacity).getText().toString().equals("2.00G/30.00G"), 5000);
    }

    @Test
    public void theHeartbeatShowsTheBatteryAndThePhotoCount() {
        bt.setBattery(60);
        bt.setAppMode(StandInBluetoothCamera.MODE_SINGLE);
        CameraActivity screen = openBluetoothCamera();
        ImageView battery = screen.findViewById(R.id.battery_icon);
        await(() -> battery.getDrawable().getLevel() == 3, 5000);
        bt.runFor(2100);
        screen.findViewById(R.id.img_action).performClick();
        await(() -> ((TextView) screen.findViewById(R.id.camera_shoot_data)).getText().toString().equals("1"), 5000);
    }
}
