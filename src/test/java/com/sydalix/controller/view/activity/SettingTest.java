/*
 * Drives the Settings screen against values set on the lenses of the camera object. The info rows
 * are compared with the camera's serial number, MAC, firmware, app version and clock. Each
 * parameter row is changed through CameraParamsSetingActivity, then checked on one lens and on a
 * Settings screen opened again. Before reopening, a test waits until GlobalSettings or
 * CameraControlManage holds the new value read back from the camera. A third test toggles the sync
 * EV switch and checks that lens 1's EV reaches other lenses.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;

import org.junit.Test;

import java.util.function.IntSupplier;

/** Settings: the info rows, each parameter row through CameraParamsSetingActivity, sync EV. */
public class SettingTest extends CameraJobTest {

    /**
     * Finds the row for the named setting with settingRow, then reads that row's value column.
     */
    private static String valueOf(SettingActivity settings, int nameId) {
        ListView rows = settings.findViewById(R.id.camera_setting);
        return ((TextView) row(rows, settingRow(settings, nameId)).findViewById(R.id.item_value)).getText().toString();
    }

    /**
     * Taps the row, picks option in CameraParamsSetingActivity, waits for its tick, goes back, and
     * checks the row shows the option's label.
     */
    private String choose(SettingActivity settings, int nameId, int option) {
        tapSetting(settings, nameId);
        CameraParamsSetingActivity params = next(CameraParamsSetingActivity.class);
        // The parameter screen's title is the setting's name, which proves the tap opened the
        // right row.
        assertEquals(settings.getString(nameId), ((TextView) params.findViewById(R.id.title_bar_name)).getText().toString());
        ListView options = params.findViewById(R.id.list_params);
        // The label is read before the tap so it can be compared with the Settings row afterwards.
        String label = ((TextView) row(options, option).findViewById(R.id.setting_item_name)).getText().toString();
        click(options, option);
        // Back is pressed only once the chosen row shows its tick, so the result handed to
        // Settings carries this choice.
        waitUntil(() -> row(options, option).findViewById(R.id.setting_item_select).getVisibility() == View.VISIBLE, 5000);
        params.findViewById(R.id.image_back).performClick();
        assertTrue(params.isFinishing());
        // Hands the closed parameter screen's result to Settings, whose row is then expected to
        // show the label.
        returnResult(settings, params);
        assertEquals(label, valueOf(settings, nameId));
        return label;
    }

    /**
     * Settings reads the firmware version and the MAC once: it opens after the camera screen's
     * Version and MAC replies. It then asks for the parameters of the lenses not read yet, and
     * each reply refreshes its rows: the first step waits for them.
     */
    private SettingActivity openSettingsOnceRead(CameraActivity cameraScreen) {
        waitUntil(() -> GetProductInfo.getInstance(app).getUpdateVersion() != null
                && GetProductInfo.getInstance(app).getMAC() != null, 15000);
        SettingActivity settings = openSettings(cameraScreen);
        // Six ISP entries mean that the parameters of every lens have been read.
        waitUntil(() -> GlobalSettings.getInstance().getISPList().size() == 6, 15000);
        return settings;
    }

    @Test
    public void theInfoRowsShowTheCameraAndEachVideoParameterReachesTheCameraAndShowsBack() {
        // Every lens starts in Record with a known style, bitrate and encoder, so the choices made
        // below differ from the starting values.
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        setAllLenses("Standard", "CtrlSetting", "StyleMode");
        setAllLenses(60, "EncodeParm", "BitRate");
        setAllLenses("H264", "EncodeParm", "VideoEncode");
        CameraActivity cameraScreen = openCamera();
        SettingActivity settings = openSettingsOnceRead(cameraScreen);
        // The serial number belongs to the camera as a whole, while the MAC and the firmware are
        // lens 1's.
        assertEquals(camera.getSerialNumber(), valueOf(settings, R.string.str_sn));
        assertEquals(camera.lens(1).getMac(), valueOf(settings, R.string.str_mac));
        assertEquals(camera.lens(1).getFirmwareVersion(), valueOf(settings, R.string.fw_version));
        assertEquals(Util.getAppVersion(), valueOf(settings, R.string.app_version));
        // The clock row is polled because it is compared with the camera's clock text only once
        // that text arrives.
        waitUntil(() -> valueOf(settings, R.string.camera_time).equals(camera.getClockText()), 15000);

        // Option 1 of the picture profile is Vivid, and the value is checked on lens 3.
        assertEquals("Vivid", choose(settings, R.string.picture_profile, 1));
        assertEquals("Vivid", camera.lens(3).get("CtrlSetting", "StyleMode"));
        // The first option comes back as result code 0, the value of RESULT_CANCELED.
        assertEquals("Standard", choose(settings, R.string.picture_profile, 0));
        // Standard is written to the lens even though it is option 0.
        assertEquals("Standard", camera.lens(3).get("CtrlSetting", "StyleMode"));
        assertEquals("100 Mbps", choose(settings, R.string.video_bitrate, 1));
        // The label 100 Mbps is sent to the lens as the number 100.
        assertEquals(100, camera.lens(6).get("EncodeParm", "BitRate"));
        // The size/framerate label is kept for the reopen check; option 4 sets 60 fps.
        String size = choose(settings, R.string.video_size_framerate, 4);
        assertEquals(60, camera.lens(2).get("EncodeParm", "Fps"));
        assertEquals("H.265", choose(settings, R.string.video_encode, 1));
        assertEquals("H.265", camera.lens(1).get("EncodeParm", "VideoEncode"));
        // The shutter label is kept for the reopen check.
        String shutter = choose(settings, R.string.shutter_mode, 1);
        // Unset, the template on connect is "Ask every time"; "Always apply" is option 0.
        String always = choose(settings, R.string.operation_parameter_title, 0);
        // Always apply is stored as default parameter mode 0.
        assertEquals(0, Util.getDefaultParameterMode());

        // Settings opened again show what the app read back from the camera.
        waitUntil(() -> "H.265".equals(GlobalSettings.getInstance().getMpp().mEncodeParm.VideoEncode)
                && CameraControlManage.mFps == 60, 5000);
        // Closes this Settings screen; a new one is then opened from the same camera screen.
        settings.findViewById(R.id.image_back).performClick();
        SettingActivity again = openSettings(cameraScreen);
        // Each row of the new screen shows the value read back, which matches the label chosen
        // earlier.
        assertEquals("Standard", valueOf(again, R.string.picture_profile));
        assertEquals("100 Mbps", valueOf(again, R.string.video_bitrate));
        assertEquals(size, valueOf(again, R.string.video_size_framerate));
        assertEquals("H.265", valueOf(again, R.string.video_encode));
        assertEquals(shutter, valueOf(again, R.string.shutter_mode));
        assertEquals(always, valueOf(again, R.string.operation_parameter_title));
    }

    @Test
    public void inTimeLapseThePictureFormatAndTheIntervalReachTheCamera() {
        // Every lens is in time-lapse photo mode with JPG and a 5 s interval.
        setAllLenses("Photo_Lapse", "AppSwitchMode", "AppMode");
        setAllLenses("JPG", "CtrlSetting", "PictureFormat");
        setAllLenses(5, "CtrlSetting", "LapseTime");
        CameraActivity cameraScreen = openCamera();
        SettingActivity settings = openSettingsOnceRead(cameraScreen);
        // A LapseTime of 5 shows as 5s.
        assertEquals("5s", valueOf(settings, R.string.time_lapse_shooting));

        // DNG is option 1 of the picture format.
        assertEquals("DNG", choose(settings, R.string.picture_format, 1));
        assertEquals("DNG", camera.lens(4).get("CtrlSetting", "PictureFormat"));

        // Once the camera's parameters are read back, the DNG intervals are offered: from 3s.
        waitUntil(() -> "DNG".equals(GlobalSettings.getInstance().getMpp().mCtrlSetting.PictureFormat), 5000);
        // With DNG read back, option 3 is 10s, and it is sent to the lens as 10.
        assertEquals("10s", choose(settings, R.string.time_lapse_shooting, 3));
        assertEquals(10, camera.lens(5).get("CtrlSetting", "LapseTime"));

        // Waits for the 10 s interval to be read back so the reopened screen shows it.
        waitUntil(() -> GlobalSettings.getInstance().getMpp().mCtrlSetting.LapseTime == 10, 5000);
        settings.findViewById(R.id.image_back).performClick();
        SettingActivity again = openSettings(cameraScreen);
        assertEquals("DNG", valueOf(again, R.string.picture_format));
        assertEquals("10s", valueOf(again, R.string.time_lapse_shooting));
    }

    @Test
    public void theSyncEvSwitchGivesEveryLensTheFirstLensEv() {
        // Every lens starts in auto exposure at EV 0.0, then lens 1 alone is set to 0.7, so a
        // copied EV is easy to tell apart.
        setAllLenses("Auto", "ISP", "Exposure", "Mode");
        setAllLenses(0.0, "ISP", "Exposure", "Auto", "EvVal");
        camera.lens(1).set(0.7, "ISP", "Exposure", "Auto", "EvVal");
        SettingActivity settings = openSettings();
        ListView rows = settings.findViewById(R.id.camera_setting);
        // The sync row is the first row that has a switch icon; its position depends on how many
        // rows come before it.
        int sync = 0;
        while (row(rows, sync).findViewById(R.id.btn_checkIcon) == null) {
            sync++;
        }
        // An effectively final copy, so the lambda below can capture the row position.
        int syncRow = sync;
        IntSupplier switchImage = () -> shadowOf(((ImageView) row(rows, syncRow).findViewById(R.id.btn_checkIcon))
                .getDrawable()).getCreatedFromResId();
        // btn_shutdown is the switch's off image, and btn_open its on image.
        assertEquals(R.mipmap.btn_shutdown, switchImage.getAsInt());
        waitUntil(() -> GlobalSettings.getInstance().getISPList().size() == 6, 15000);

        click(rows, syncRow);
        // The tap turns the switch on at once; lens 1's 0.7 then shows up on lens 6 and lens 2,
        // the lenses checked.
        assertEquals(R.mipmap.btn_open, switchImage.getAsInt());
        waitUntil(() -> ((Number) camera.lens(6).get("ISP", "Exposure", "Auto", "EvVal")).doubleValue() == 0.7, 5000);
        assertEquals(0.7, ((Number) camera.lens(2).get("ISP", "Exposure", "Auto", "EvVal")).doubleValue(), 0);

        // A second tap turns the switch off, and the stored sync value returns to 0; the lenses'
        // EV is not checked after this.
        click(rows, syncRow);
        assertEquals(R.mipmap.btn_shutdown, switchImage.getAsInt());
        assertEquals(0, GlobalSettings.getInstance().getSycnEv());
    }
}
