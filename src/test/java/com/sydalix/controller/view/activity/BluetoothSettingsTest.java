package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.standin.StandInBluetoothCamera;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;

/** The settings screen over Bluetooth: parameters, the camera clock, templates, SD format. */
public class BluetoothSettingsTest extends BluetoothJobTest {

    /**
     * Finds the row by its title and returns the value text beside it.
     */
    private static String valueOf(SettingActivity settings, int nameId) {
        ListView rows = settings.findViewById(R.id.camera_setting);
        return ((TextView) row(rows, settingRow(settings, nameId)).findViewById(R.id.item_value)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row, picks the option, waits for the camera's tick, goes back (the options screen
     * is destroyed, as Android does with a finished one); the row shows the option.
     */
    private String choose(SettingActivity settings, int nameId, int option) {
        tapSetting(settings, nameId);
        ActivityController<CameraParamsSetingActivity> params = nextScreen(CameraParamsSetingActivity.class);
        ListView options = params.get().findViewById(R.id.list_params);
        // The label is read before the tap so the row's value can be compared with it afterwards.
        String label = text(row(options, option), R.id.setting_item_name);
        click(options, option);
        // The tick appears only after the camera has answered the set.
        await(() -> row(options, option).findViewById(R.id.setting_item_select).getVisibility() == View.VISIBLE, 5000);
        params.get().findViewById(R.id.image_back).performClick();
        // Robolectric does not deliver a finished activity's result, so it is handed to Settings
        // by hand.
        returnResult(settings, params.get());
        // Destroyed so the options screen's handlers stop before the next choice.
        params.pause().stop().destroy();
        await(() -> label.equals(valueOf(settings, nameId)), 5000);
        return label;
    }

    @Test
    public void eachVideoParameterReachesTheCameraAndShowsBack() {
        SettingActivity settings = openSettings(openBluetoothCamera());
        assertEquals("Y1SN000001", valueOf(settings, R.string.str_sn));

        // The second option is "Vivid", sent to the camera as style 1.
        assertEquals("Vivid", choose(settings, R.string.picture_profile, 1));
        assertEquals(1, bt.getStyle());
        choose(settings, R.string.video_size_framerate, 4);
        assertEquals(3, bt.getVideoSize());
        assertEquals(60, bt.getFps());
        assertEquals("100 Mbps", choose(settings, R.string.video_bitrate, 1));
        assertEquals(100, bt.getBitrate());
        assertEquals("H.265", choose(settings, R.string.video_encode, 1));
        assertEquals(2, bt.getEncode());
    }

    @Test
    public void inTimeLapseThePictureFormatAndTheIntervalReachTheCamera() {
        bt.setAppMode(StandInBluetoothCamera.MODE_LAPSE);
        SettingActivity settings = openSettings(openBluetoothCamera());
        assertEquals("5s", valueOf(settings, R.string.time_lapse_shooting));

        // DNG is sent to the camera as picture format 2.
        assertEquals("DNG", choose(settings, R.string.picture_format, 1));
        assertEquals(2, bt.getPictureFormat());
        // Once the camera's parameters are read back, the DNG intervals are offered: from 3s.
        await(() -> "DNG".equals(GlobalSettings.getInstance().getMpp().mCtrlSetting.PictureFormat), 5000);
        // In the DNG list the fourth option is "10s".
        assertEquals("10s", choose(settings, R.string.time_lapse_shooting, 3));
        assertEquals(10, bt.getLapseInterval());
    }

    @Test
    public void theCameraClockShowsAndSyncSetsItToThePhone() {
        // Epoch seconds for 2019-03-05 08:00 UTC.
        bt.setClock(LocalDateTime.of(2019, 3, 5, 8, 0).toEpochSecond(ZoneOffset.UTC));
        SettingActivity settings = openSettings(openBluetoothCamera());
        tapSetting(settings, R.string.camera_time);
        View clock = next(CameraTimeActivity.class).getWindow().getDecorView();
        await(() -> "2019-03-05".equals(text(clock, R.id.Camera_date)), 5000);

        clock.findViewById(R.id.btn_syn).performClick();
        // The phone's date in the default zone, which sync must give the camera.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        await(() -> today.equals(text(clock, R.id.Camera_date)), 5000);
    }

    @Test
    public void aTemplateSavedOnTheCameraScreenIsAppliedBack() {
        // With both syncs off, lens 1's exposure and lens 2's white balance differ from the other
        // lenses, so the template has per-lens values to keep.
        bt.setExposureSync(false);
        bt.setWbSync(false);
        bt.lens(1).setExposureMode(StandInBluetoothCamera.EX_MANUAL);
        bt.lens(1).setIso(400);
        bt.lens(1).setExposure(StandInBluetoothCamera.EXPOSURE_VIDEO, 1, 120);
        bt.lens(2).setWbMode(0);
        bt.lens(2).setWhiteBalance(3200, 5);
        CameraActivity screen = openBluetoothCamera();
        // The template is saved only after the app holds six ISP entries read from the camera.
        await(() -> GlobalSettings.getInstance().getISPList().size() == 6, 5000);
        screen.findViewById(R.id.img_preset).performClick();
        // The latest dialog asks for the template's name.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_template_name)).setText("dusk");
        name.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(screen.getString(R.string.str_template_success), ShadowToast.getTextOfLatestToast());

        // Since then the camera was changed.
        bt.lens(1).setIso(1600);
        bt.lens(1).setExposure(StandInBluetoothCamera.EXPOSURE_VIDEO, 1, 30);
        bt.lens(2).setWhiteBalance(6500, 0);
        // The interval is changed too, so the check below shows the template also carries the 5 s
        // interval.
        bt.setLapseInterval(30);

        SettingActivity settings = openSettings(screen);
        tapSetting(settings, R.string.str_template);
        TemplateActivity templates = next(TemplateActivity.class);
        ListView list = templates.findViewById(R.id.template_list);
        assertEquals("dusk", text(row(list, 0), R.id.template_name));
        click(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.details_button_ok).performClick();
        // The wait layout is hidden once applying has finished.
        await(() -> templates.findViewById(R.id.layout_wait).getVisibility() != View.VISIBLE, 15000);
        assertEquals(templates.getString(R.string.str_set_template_success), ShadowToast.getTextOfLatestToast());
        assertEquals(400, bt.lens(1).getIso());
        assertArrayEquals(new int[]{1, 120}, bt.lens(1).getExposure(StandInBluetoothCamera.EXPOSURE_VIDEO));
        assertEquals(3200, bt.lens(2).getColorTemp());
        assertEquals(5, bt.lens(2).getTint());
        assertEquals(5, bt.getLapseInterval());
    }

    @Test
    public void theSelectedCardsAreFormattedAndTheCardlessLensIsLeftOut() {
        bt.lens(4).setSd(0, 0);
        SettingActivity settings = openSettings(openBluetoothCamera());
        tapSetting(settings, R.string.sd_format);
        SDFormatActivity format = next(SDFormatActivity.class);
        ListView cards = format.findViewById(R.id.sd_list);
        // 1024 MiB of used space is shown as "1024.0MB".
        assertEquals("1024.0MB", text(row(cards, 0), R.id.temperature_item_value));

        click(cards, 0);
        // "All" is tapped after the first card, and the format below leaves out the lens without a
        // card.
        format.findViewById(R.id.btn_all).performClick();
        format.findViewById(R.id.btn_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is followed by the result dialog.
        await(() -> ShadowDialog.getLatestDialog() != progress, 30000);
        // Cards are named from #1, so lens index 4 is #5, the one left out.
        assertEquals(format.getString(R.string.sd_format_success, "#1,#2,#3,#4,#6"),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.style_dialog_content));
        // One bit per lens index: bits 0 to 3 and 5 are set and bit 4 is clear, so 0b101111 = 47.
        assertEquals(0b101111, bt.lastFrame(StandInBluetoothCamera.CMD_FORMAT).data[0]);
        assertEquals(0, bt.lens(0).getSdUsedMib());
        // The list row now shows the card as empty.
        assertEquals("0.0MB", text(row(cards, 0), R.id.temperature_item_value));
        // The lens without a card was never formatted.
        assertEquals(StandInBluetoothCamera.FORMAT_NONE, bt.lens(4).getFormatState());
    }
}
