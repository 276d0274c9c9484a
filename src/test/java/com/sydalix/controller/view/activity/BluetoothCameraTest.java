package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.view.animation.PickerView;
import com.sydalix.standin.StandInBluetoothCamera;

import org.junit.Test;

import java.util.Arrays;

/**
 * The camera screen over Bluetooth: the shoot panel, exposure, white balance, the lens grid with
 * each lens's ISO and shutter, and the camera's state from the heartbeat.
 */
public class BluetoothCameraTest extends BluetoothJobTest {

    /**
     * The grid's child at position lens is that lens's cell; getChildAt gives null if the grid has
     * laid out fewer children.
     */
    private static TextView lensText(CameraActivity screen, int lens, int id) {
        GridView grid = screen.findViewById(R.id.buletooth_lens_grid_view);
        return grid.getChildAt(lens).findViewById(id);
    }

    /** The shot button, tapped more than 2 s after the last tap (the screen ignores quicker ones). */
    private void tapAction(CameraActivity screen) {
        // Running 2100 ms, 100 ms past the 2 s window, also lets the camera and the app's threads
        // move on before the tap.
        bt.runFor(2100);
        screen.findViewById(R.id.img_action).performClick();
    }

    /** Taps the exposure or white balance icon; the panel opens and reads the camera. */
    private void openPanel(CameraActivity screen, int icon) {
        // Counted before the tap, so awaitRead waits for the read the panel makes on opening, not
        // an earlier one.
        long reads = screenReads();
        screen.findViewById(icon).performClick();
        awaitRead(reads);
    }

    @Test
    public void recordingStartsShowsItsTimeAndStops() {
        CameraActivity screen = openBluetoothCamera();
        TextView shootData = screen.findViewById(R.id.camera_shoot_data);

        tapAction(screen);
        await(() -> bt.getRecordState() == StandInBluetoothCamera.STATE_RUNNING, 5000);
        // Zero-padded "HH:MM:SS" text sorts like the time it shows, so a string comparison passes
        // for "00:00:02" or any later time, such as "00:00:03".
        await(() -> shootData.getText().toString().compareTo("00:00:02") >= 0, 5000);

        // The button takes a tap again once the camera's state poll has answered "running".
        await(() -> screen.findViewById(R.id.img_action).isClickable(), 10000);
        tapAction(screen);
        await(() -> bt.getRecordState() == StandInBluetoothCamera.STATE_IDLE, 5000);
        // The settings button turning clickable again is taken as the screen having left
        // recording.
        await(() -> screen.findViewById(R.id.img_setting).isClickable(), 5000);
    }

    @Test
    public void switchingToVideoSetsTheCameraAndItsVideoSizeAndReadsThemBack() {
        bt.setAppMode(StandInBluetoothCamera.MODE_SINGLE);
        bt.setVideoSize(2, 56);
        CameraActivity screen = openBluetoothCamera();
        TextView frameRate = screen.findViewById(R.id.frame_rate);
        // In single photo mode the label shows only the picture size, with no frame rate.
        assertEquals("3000x3000", frameRate.getText().toString());

        long reads = screenReads();
        // One step back on the shoot mode picker leaves single photo for video.
        swipe(screen.findViewById(R.id.shoot_mode), -1);
        // Both are awaited because the app sends the video size as a separate set after the mode
        // change.
        await(() -> bt.getAppMode() == StandInBluetoothCamera.MODE_RECORD && bt.lastSet(StandInBluetoothCamera.SET_VIDEO_SIZE) != null, 5000);
        // The set packs the size index in the upper 16 bits and the frame rate in the lower: 2 <<
        // 16 | 56 = 131072 + 56 = 131128.
        assertEquals(2 << 16 | 56, bt.lastSet(StandInBluetoothCamera.SET_VIDEO_SIZE).value());
        awaitRead(reads);
        assertEquals("3000x2160/56fps", frameRate.getText().toString());
    }

    @Test
    public void aTimeLapseIsChosenStartedCountedAndStopped() {
        // A short interval lets the shot count reach 2 within the 5 s wait.
        bt.setLapseInterval(1);
        CameraActivity screen = openBluetoothCamera();
        TextView shootData = screen.findViewById(R.id.camera_shoot_data);
        swipe(screen.findViewById(R.id.shoot_mode), -1);
        await(() -> bt.getAppMode() == StandInBluetoothCamera.MODE_LAPSE, 5000);

        tapAction(screen);
        await(() -> bt.getLapseState() == StandInBluetoothCamera.STATE_PAUSE, 5000);
        // In time-lapse the shoot data text is a plain count, so it is parsed as a number.
        await(() -> Integer.parseInt(shootData.getText().toString()) >= 2, 5000);

        await(() -> screen.findViewById(R.id.img_action).isClickable(), 10000);
        tapAction(screen);
        await(() -> bt.getLapseState() == StandInBluetoothCamera.STATE_IDLE, 5000);
        await(() -> screen.findViewById(R.id.img_setting).isClickable(), 5000);
    }

    @Test
    public void aPhotoAndAMultiDngShotAreTakenAndCounted() {
        bt.setAppMode(StandInBluetoothCamera.MODE_SINGLE);
        CameraActivity screen = openBluetoothCamera();
        TextView shootData = screen.findViewById(R.id.camera_shoot_data);
        assertEquals("0", shootData.getText().toString());

        tapAction(screen);
        // The button must be clickable again too, or the next tapAction would be ignored.
        await(() -> shootData.getText().toString().equals("1") && screen.findViewById(R.id.img_action).isClickable(), 5000);
        // The first data byte of the last shoot frame carries the shot action.
        assertEquals(StandInBluetoothCamera.ACTION_PHOTO, bt.lastFrame(StandInBluetoothCamera.CMD_SHOOT).data[0]);

        // One step forward from single photo lands on multi-DNG.
        swipe(screen.findViewById(R.id.shoot_mode), 1);
        await(() -> bt.getAppMode() == StandInBluetoothCamera.MODE_MULTI_DNG, 5000);
        tapAction(screen);
        await(() -> shootData.getText().toString().equals("2"), 5000);
        assertEquals(StandInBluetoothCamera.ACTION_MULTI_DNG, bt.lastFrame(StandInBluetoothCamera.CMD_SHOOT).data[0]);
    }

    @Test
    public void theScreenShowsEachLensIsoShutterAndCardAndTheBattery() {
        // With exposure sync off, each lens keeps its own values, so lens 3 can read 800 while
        // lens 2 stays at 100.
        bt.setExposureSync(false);
        bt.lens(3).setIso(800);
        bt.lens(3).setExposureMode(StandInBluetoothCamera.EX_MANUAL);
        // 1/60 s; at 30 fps the screen shows it as 360 × 30 / 60 = 180°.
        bt.lens(3).setExposure(StandInBluetoothCamera.EXPOSURE_VIDEO, 1, 60);
        // Values in MiB: 2048 / 1024 = 2.00 and 30720 / 1024 = 30.00, shown as "2.00G/30.00G".
        bt.lens(4).setSd(2048, 30720);
        bt.setBattery(60);
        CameraActivity screen = openBluetoothCamera();
        await(() -> lensText(screen, 3, R.id.iso_value).getText().toString().equals("800"), 5000);
        assertEquals("180°", lensText(screen, 3, R.id.shutter_value).getText().toString());
        assertEquals("100", lensText(screen, 2, R.id.iso_value).getText().toString());
        // The card line is given a longer wait than the ISO.
        await(() -> lensText(screen, 4, R.id.memory_capacity).getText().toString().equals("2.00G/30.00G"), 15000);
        assertEquals(3, ((ImageView) screen.findViewById(R.id.battery_icon)).getDrawable().getLevel());

        bt.setCharging(true);
        // Charging changes the icon's level while the screen stays open, so the heartbeat state is
        // shown live.
        await(() -> ((ImageView) screen.findViewById(R.id.battery_icon)).getDrawable().getLevel() == 7, 5000);
    }

    @Test
    public void theExposurePanelSetsEvModeIsoAndShutterAndReadsTheCameraBack() {
        CameraActivity screen = openBluetoothCamera();
        openPanel(screen, R.id.btn_exposure);
        PickerView mode = screen.findViewById(R.id.exposure_mode);
        // shown gives the picker's index, here Auto at 1.
        assertEquals(1, shown(mode)); // Auto, as the camera reports

        long reads = screenReads();
        // Three steps up the EV picker give the camera 1000 milli-EV.
        swipe(screen.findViewById(R.id.exposure_ev), 3);
        await(() -> bt.lens(0).getEvMilli() == 1000, 5000);
        awaitRead(reads); // the panel's read after the set, before the next swipe

        swipe(mode, -1);
        // Sets are checked on different lenses, as the panel's set is expected to reach more than
        // the first lens.
        await(() -> bt.lens(5).getExposureMode() == StandInBluetoothCamera.EX_MANUAL, 5000);
        PickerView iso = screen.findViewById(R.id.exposure_iso);
        swipe(iso, 2);
        await(() -> bt.lens(2).getIso() == 400, 5000);
        PickerView shutter = screen.findViewById(R.id.exposure_shutter_angle);
        await(() -> shown(shutter) == 5, 10000); // 180° of the camera's 1/60 s at 30 fps
        // One step back from 180°: the camera gets 150/10800 s, and 360 × 30 × 150 / 10800 = 150°.
        swipe(shutter, -1);
        await(() -> bt.lens(4).getExposure(StandInBluetoothCamera.EXPOSURE_VIDEO)[0] == 150, 5000);
        assertEquals(10800, bt.lens(4).getExposure(StandInBluetoothCamera.EXPOSURE_VIDEO)[1]);
        // The count is taken now, so this waits for a read after the shutter set.
        awaitRead(screenReads());
        // Manual, one step before Auto.
        assertEquals(0, shown(mode));
        assertEquals(2, shown(iso));
        assertEquals(4, shown(shutter));
    }

    @Test
    public void inMultiDngTheExposureTimeReachesTheCameraAndIsReadBack() {
        bt.setAppMode(StandInBluetoothCamera.MODE_MULTI_DNG);
        bt.lens(0).setExposureMode(StandInBluetoothCamera.EX_MANUAL);
        CameraActivity screen = openBluetoothCamera();
        openPanel(screen, R.id.btn_exposure);
        PickerView shutter = screen.findViewById(R.id.exposure_shutter_angle);
        assertEquals(18, shown(shutter)); // the camera's 1/100s

        long reads = screenReads();
        // The camera receives {10, 800}, that is 10/800 s = 1/80 s.
        swipe(shutter, 1); // 1/80s
        await(() -> Arrays.equals(new int[]{10, 800}, bt.lens(3).getExposure(StandInBluetoothCamera.EXPOSURE_MULTI_DNG)), 5000);
        awaitRead(reads);
    }

    @Test
    public void theWhiteBalancePanelSetsModeTemperatureTintAndPreset() {
        CameraActivity screen = openBluetoothCamera();
        openPanel(screen, R.id.btn_wb);
        PickerView mode = screen.findViewById(R.id.white_balance_mode);
        PickerView temperature = screen.findViewById(R.id.white_temperature);
        // Index 31 of the temperature picker stands for 5600 K.
        assertEquals(31, shown(temperature)); // the camera's 5600 K

        swipe(mode, 1);
        await(() -> bt.lens(3).getWbMode() == 0, 5000);
        // Three steps down take 5600 K to 5300 K, 100 K a step.
        swipe(temperature, -3);
        await(() -> bt.lens(1).getColorTemp() == 5300, 5000);
        swipe(screen.findViewById(R.id.white_balance_tint), 2);
        // Setting the tint must leave the temperature at 5300 K.
        await(() -> bt.lens(5).getTint() == 2 && bt.lens(5).getColorTemp() == 5300, 5000);

        swipe(mode, 1);
        // After the next mode step, the cloudy preset gives 6500 K with tint 0.
        screen.findViewById(R.id.cloudy_wb).performClick();
        await(() -> bt.lens(0).getColorTemp() == 6500 && bt.lens(0).getTint() == 0, 5000);
    }
}
