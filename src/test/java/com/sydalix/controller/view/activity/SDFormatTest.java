/*
 * Drives the SD format screen against card sizes set on each lens of the camera object. The list
 * shows one row per lens with its used space, and rows or the all/invert button choose which cards
 * to format. Confirming sends format requests, and the test checks their count, the result dialog
 * and each card's state. A second test sets a low battery and expects the format to stop with a
 * warning and leave the card untouched.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.GetProductInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SD format: each lens's card with its used space, select or select all, format, progress, result. */
public class SDFormatTest extends CameraJobTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource the select mark was built from, or 0 when the mark is not visible, as
     * on the row of a lens with no card.
     */
    private static int mark(ListView list, int position) {
        ImageView mark = row(list, position).findViewById(R.id.img_select);
        return mark.getVisibility() == View.VISIBLE ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
    }

    /** The format commands the app has sent (one per card, all to lens 1's address). */
    private static long formatRequests() {
        // Counts every request sent so far to lens 1 that carries the SD format command, so a test
        // compares counts taken before and after and not absolute totals.
        return camera.lens(1).requests().stream().filter(r -> r.contains("\"SD\":\"format\"")).count();
    }

    @Test
    public void theSelectedCardsAreFormattedAndTheCardlessLensIsLeftOut() {
        camera.setBattery(100);
        // Lens 4 gets 10 * 1024 * 1024 KiB used, which its row shows as 10240.0MB.
        camera.lens(4).setSd(60L * 1024 * 1024, 10L * 1024 * 1024);
        // Lens 5 has no card, so its row shows no select mark and the card is never formatted.
        camera.lens(5).setSd(0, 0);
        SettingActivity settings = openSettings();
        // Waits for all six capacities so the format screen opens with every row filled in.
        waitUntil(() -> GetProductInfo.getInstance(app).getSDCapacityList().size() == 6, 10000);
        tapSetting(settings, R.string.sd_format);
        SDFormatActivity format = next(SDFormatActivity.class);

        ListView cards = format.findViewById(R.id.sd_list);
        assertEquals(6, cards.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View row = row(cards, i);
            assertEquals(format.getString(R.string.str_cam) + (i + 1), text(row, R.id.template_name));
            // The shown value is the used KiB divided by 1024 in integer division, followed by
            // .0MB.
            assertEquals(camera.lens(i + 1).getSdUsedKiB() / 1024 + ".0MB", text(row, R.id.temperature_item_value));
        }
        assertEquals("10240.0MB", text(row(cards, 3), R.id.temperature_item_value));
        assertEquals(0, mark(cards, 4));

        TextView all = format.findViewById(R.id.btn_all);
        all.performClick(); // with nothing selected, the first tap selects every card
        assertEquals(R.mipmap.template_selected, mark(cards, 5));
        // The second tap clears the selection, so the row tap below selects only card 1.
        all.performClick();
        click(cards, 0);
        assertEquals(R.mipmap.template_selected, mark(cards, 0));
        assertEquals(R.mipmap.template_selectnor, mark(cards, 1));
        // With only part of the list selected, the button reads all; tapping it then selects every
        // card and the text turns to invert.
        assertEquals(format.getString(R.string.str_all), all.getText().toString());
        all.performClick();
        assertEquals(format.getString(R.string.str_invert), all.getText().toString());
        assertEquals(R.mipmap.template_selected, mark(cards, 5));

        // The request count is taken before the format, so the wait below counts only this run's
        // commands.
        long formats = formatRequests();
        format.findViewById(R.id.btn_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows the formatting text while the cards are formatted.
        assertEquals(format.getString(R.string.sd_formating), text(progress.getWindow().getDecorView(), R.id.style_dialog_content));
        // Each format reply asks for that card's state 15 s on, before the result at 20 s.
        awaitReplies(() -> formatRequests() == formats + 5);
        // Waits for a newer dialog, the result, to take the place of the progress dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != progress, 60000);
        assertFalse(progress.isShowing());
        // Five commands went to five cards, and lens 5 is missing from the result list.
        assertEquals(format.getString(R.string.sd_format_success, "#1,#2,#3,#4,#6"),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.style_dialog_content));
        for (int i : new int[]{1, 2, 3, 4, 6}) {
            assertEquals(0, camera.lens(i).getSdUsedKiB());
            assertEquals("0.0MB", text(row(cards, i - 1), R.id.temperature_item_value));
        }
        // Lens 5 was never sent a format command, so its state stays idle.
        assertEquals("IDLE", camera.lens(5).getFormatState());
        // Once the result is shown, the button text is back to all.
        assertEquals(format.getString(R.string.str_all), all.getText().toString());
    }

    @Test
    public void onALowBatteryTheFormatStopsWithAWarning() {
        // A battery of 15 with this power state is expected to end in the low-battery warning.
        camera.setBattery(15);
        camera.setPower(false, false);
        for (int i = 1; i <= 6; i++) {
            camera.lens(i).setSd(60L * 1024 * 1024, 2L * 1024 * 1024);
        }
        SettingActivity settings = openSettings();
        waitUntil(() -> GetProductInfo.getInstance(app).getSDCapacityList().size() == 6, 10000);
        tapSetting(settings, R.string.sd_format);
        SDFormatActivity format = next(SDFormatActivity.class);
        // Only lens 2's card is selected.
        click(format.findViewById(R.id.sd_list), 1);

        format.findViewById(R.id.btn_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.style_button_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> format.getString(R.string.battery_low_warning).equals(ShadowToast.getTextOfLatestToast()), 60000);
        assertFalse(progress.isShowing());
        // Lens 2's format is marked as refused for low power, and the card keeps its used space.
        assertEquals("LOW POWER", camera.lens(2).getFormatState());
        assertTrue(camera.lens(2).getSdUsedKiB() > 0);
    }
}
