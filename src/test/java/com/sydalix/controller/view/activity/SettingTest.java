package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;

import org.junit.Test;

import java.util.function.IntSupplier;

/** Settings: the info rows, each parameter row through CameraParamsSetingActivity, sync EV. */
public class SettingTest extends CameraJobTest {

    private static String valueOf(SettingActivity settings, int nameId) {
        ListView rows = settings.findViewById(R.id.camera_setting);
        return ((TextView) row(rows, settingRow(settings, nameId)).findViewById(R.id.item_value)).getText().toString();
    }

    /** Taps the row, picks option in CameraParamsSetingActivity, waits for the tick, goes back. */
    private String choose(SettingActivity settings, int nameId, int option) {
        tapSetting(settings, nameId);
        CameraParamsSetingActivity params = next(CameraParamsSetingActivity.class);
        assertEquals(settings.getString(nameId), ((TextView) params.findViewById(R.id.title_bar_name)).getText().toString());
        ListView options = params.findViewById(R.id.list_params);
        String label = ((TextView) row(options, option).findViewById(R.id.setting_item_name)).getText().toString();
        click(options, option);
        waitUntil(() -> row(options, option).findViewById(R.id.setting_item_select).getVisibility() == View.VISIBLE, 5000);
        params.findViewById(R.id.image_back).performClick();
        assertTrue(params.isFinishing());
        returnResult(settings, params);
        return label;
    }

    @Test
    public void theInfoRowsShowTheCameraAndEachVideoParameterReachesTheCameraAndShowsBack() {
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        setAllLenses("Standard", "CtrlSetting", "StyleMode");
        SettingActivity settings = openSettings();
        assertEquals(camera.getSerialNumber(), valueOf(settings, R.string.str_sn));
        waitUntil(() -> camera.lens(1).getMac().equals(valueOf(settings, R.string.str_mac)), 5000);
        assertEquals(Util.getAppVersion(), valueOf(settings, R.string.app_version));
        waitUntil(() -> valueOf(settings, R.string.camera_time).equals(camera.getClockText()), 5000);

        assertEquals("Vivid", choose(settings, R.string.picture_profile, 1));
        waitUntil(() -> "Vivid".equals(valueOf(settings, R.string.picture_profile)), 5000);
        assertEquals("Vivid", camera.lens(3).get("CtrlSetting", "StyleMode"));
        // The first option comes back as result code 0, the value of RESULT_CANCELED.
        assertEquals("Standard", choose(settings, R.string.picture_profile, 0));
        waitUntil(() -> "Standard".equals(valueOf(settings, R.string.picture_profile)), 5000);
        assertEquals("Standard", camera.lens(3).get("CtrlSetting", "StyleMode"));

        String size = choose(settings, R.string.video_size_framerate, 4);
        waitUntil(() -> size.equals(valueOf(settings, R.string.video_size_framerate)), 5000);
        assertEquals(60, camera.lens(2).get("EncodeParm", "Fps"));

        assertEquals("100 Mbps", choose(settings, R.string.video_bitrate, 1));
        waitUntil(() -> "100 Mbps".equals(valueOf(settings, R.string.video_bitrate)), 5000);
        assertEquals(100, camera.lens(6).get("EncodeParm", "BitRate"));

        assertEquals("H.265", choose(settings, R.string.video_encode, 1));
        waitUntil(() -> "H.265".equals(valueOf(settings, R.string.video_encode)), 5000);
        assertEquals("H.265", camera.lens(1).get("EncodeParm", "VideoEncode"));

        String shutter = choose(settings, R.string.shutter_mode, 1);
        assertEquals(shutter, valueOf(settings, R.string.shutter_mode));

        // Unset, the template on connect is "Ask every time"; "Always apply" is option 0.
        assertEquals(settings.getResources().getStringArray(R.array.operation_parameter_content)[0],
                choose(settings, R.string.operation_parameter_title, 0));
        assertEquals(0, Util.getDefaultParameterMode());
        assertEquals(settings.getResources().getStringArray(R.array.operation_parameter_content)[0],
                valueOf(settings, R.string.operation_parameter_title));
    }

    @Test
    public void inTimeLapseThePictureFormatAndTheIntervalReachTheCamera() {
        setAllLenses("Photo_Lapse", "AppSwitchMode", "AppMode");
        setAllLenses("JPG", "CtrlSetting", "PictureFormat");
        setAllLenses(5, "CtrlSetting", "LapseTime");
        SettingActivity settings = openSettings();
        waitUntil(() -> "5s".equals(valueOf(settings, R.string.time_lapse_shooting)), 5000);

        assertEquals("DNG", choose(settings, R.string.picture_format, 1));
        waitUntil(() -> "DNG".equals(valueOf(settings, R.string.picture_format)), 5000);
        assertEquals("DNG", camera.lens(4).get("CtrlSetting", "PictureFormat"));

        // Once the camera's parameters are read back, the DNG intervals are offered: from 3s.
        waitUntil(() -> "DNG".equals(GlobalSettings.getInstance().getMpp().mCtrlSetting.PictureFormat), 5000);
        assertEquals("10s", choose(settings, R.string.time_lapse_shooting, 3));
        waitUntil(() -> "10s".equals(valueOf(settings, R.string.time_lapse_shooting)), 5000);
        assertEquals(10, camera.lens(5).get("CtrlSetting", "LapseTime"));
    }

    @Test
    public void theSyncEvSwitchGivesEveryLensTheFirstLensEv() {
        setAllLenses("Auto", "ISP", "Exposure", "Mode");
        setAllLenses(0.0, "ISP", "Exposure", "Auto", "EvVal");
        camera.lens(1).set(0.7, "ISP", "Exposure", "Auto", "EvVal");
        SettingActivity settings = openSettings();
        ListView rows = settings.findViewById(R.id.camera_setting);
        int sync = 0;
        while (row(rows, sync).findViewById(R.id.btn_checkIcon) == null) {
            sync++;
        }
        int syncRow = sync;
        IntSupplier switchImage = () -> shadowOf(((ImageView) row(rows, syncRow).findViewById(R.id.btn_checkIcon))
                .getDrawable()).getCreatedFromResId();
        assertEquals(R.mipmap.btn_shutdown, switchImage.getAsInt());
        waitUntil(() -> GlobalSettings.getInstance().getISPList().size() == 6, 5000);

        click(rows, syncRow);
        assertEquals(R.mipmap.btn_open, switchImage.getAsInt());
        waitUntil(() -> ((Number) camera.lens(6).get("ISP", "Exposure", "Auto", "EvVal")).doubleValue() == 0.7, 5000);
        assertEquals(0.7, ((Number) camera.lens(2).get("ISP", "Exposure", "Auto", "EvVal")).doubleValue(), 0);

        click(rows, syncRow);
        assertEquals(R.mipmap.btn_shutdown, switchImage.getAsInt());
        assertEquals(0, GlobalSettings.getInstance().getSycnEv());
    }
}
