/*
 * Drives the camera clock screen, opened from Settings, against a camera whose clock is set to a
 * fixed moment. The test waits until the screen shows the camera's own clock text and then checks
 * that both clocks change. Sync is tapped only when the phone time shown equals the current
 * second. The camera clock must then land within 3 s of the phone's.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.sydalix.controller.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The camera clock: camera and phone time side by side, ticking; sync sets the camera's clock. */
public class CameraTimeTest extends CameraJobTest {

    private static String text(CameraTimeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void bothClocksTickAndSyncSetsTheCameraToThePhone() throws Exception {
        // A fixed camera time, unlike the phone's, lets the camera date be asserted exactly below.
        camera.setClock(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2019-03-05 08:00:00").getTime());
        SettingActivity settings = openSettings();
        tapSetting(settings, R.string.camera_time);
        CameraTimeActivity clock = next(CameraTimeActivity.class);

        // The screen has read the camera once its date and time, joined by one space, equal the
        // camera's clock text.
        waitUntil(() -> (text(clock, R.id.Camera_date) + " " + text(clock, R.id.Camera_time)).equals(camera.getClockText()), 15000);
        assertEquals("2019-03-05", text(clock, R.id.Camera_date));
        String cameraTime = text(clock, R.id.Camera_time);
        String phoneTime = text(clock, R.id.phone_time);
        // The phone date uses an unpadded pattern, while the camera date above is zero-padded.
        assertEquals(new SimpleDateFormat("yyyy-M-d", Locale.US).format(new Date()), text(clock, R.id.phone_date));
        // Both captured values must change, which shows each clock keeps ticking after its first
        // read.
        waitUntil(() -> !cameraTime.equals(text(clock, R.id.Camera_time)) && !phoneTime.equals(text(clock, R.id.phone_time)), 15000);

        // Sync sends the phone time the screen shows: tapped when it shows the time now.
        waitUntil(() -> text(clock, R.id.phone_time).equals(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())), 15000);
        clock.findViewById(R.id.btn_syn).performClick();
        waitUntil(() -> Math.abs(camera.getClock() - System.currentTimeMillis()) < 3000, 15000);
        // The camera date shown must follow the sync as well.
        waitUntil(() -> text(clock, R.id.Camera_date).equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())), 15000);
    }
}
