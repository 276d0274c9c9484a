/*
 * Drives the exposure panel through its pickers, dialogs and sync button, and checks each change
 * in two places: the lens's own settings and the exposure the app reads back into GlobalSettings.
 * openPanel seeds every lens with known modes, ISO, EV and exposure times so that picker positions
 * are predictable, then opens the panel. The helpers turn dialog wheels, drag the ISO range bar
 * and format a lens's exposure time for comparison. A wait follows each step because a set reaches
 * the lens, and the refresh comes back, asynchronously.
 */
package com.sydalix.controller.view.fragment;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.camera.setting.Exposure;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.view.activity.CameraActivity;
import com.sydalix.controller.view.animation.PickerView;
import com.sydalix.controller.view.animation.RangeSeekbar;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The exposure panel of the camera screen (ExposureFragment, ExposurePresenter). */
public class ExposureTest extends AppTest {

    /** The exposure the app last read from the camera (its refresh after each set). */
    private static Exposure exposure() {
        // This is a live read, so the tests poll it with waitUntil instead of reading it once.
        return GlobalSettings.getInstance().getMpp().mISP.mExposure;
    }

    /** An exposure time as lens 1 keeps it, "numerator/denominator". */
    private static String time(String mode, String which) {
        JSONObject time = (JSONObject) camera.lens(1).get("ISP", "Exposure", mode, which);
        // optInt yields 0 for a missing part, so an absent time compares as "0/0" instead of
        // throwing.
        return time.optInt("Numerator") + "/" + time.optInt("Denominator");
    }

    private CameraActivity openPanel(String appMode, String exposureMode) {
        // Every lens gets the same seed, so the panel shows the same values whichever lens it
        // reads. Sync OFF makes a set reach only the selected lens, which the tests check by
        // finding lens 2 unchanged.
        setAllLenses(appMode, "AppSwitchMode", "AppMode");
        setAllLenses(exposureMode, "ISP", "Exposure", "Mode");
        setAllLenses("OFF", "ISP", "Exposure", "Sync");
        // All four modes and all four exposure-time kinds are seeded to ISO 100, EV 0 and 1/50 s,
        // so any mode or shoot-mode combination opens on known picker positions.
        for (String mode : new String[]{"Manual", "Auto", "I-Mode", "S-Mode"}) {
            setAllLenses("100", "ISP", "Exposure", mode, "ISO");
            setAllLenses(0.0, "ISP", "Exposure", mode, "EvVal");
            for (String time : new String[]{"ExposureTime", "PhotoExposureTime", "LapseExposureTime", "MultiDngExposureTime"}) {
                setAllLenses(new JSONObject(Map.of("Numerator", 1, "Denominator", 50)), "ISP", "Exposure", mode, time);
            }
        }
        CameraActivity screen = openCamera();
        screen.findViewById(R.id.btn_exposure).performClick();
        waitUntil(() -> screen.findViewById(R.id.exposure_mode) != null, 15000);
        // Lets the replies to the panel's opening reads arrive before a test's first swipe, so
        // that a late reply cannot move a picker back.
        settle();
        return screen;
    }

    /**
     * Turns a wheel of a dialog one notch at a time until it shows target, as a user (or a screen
     * reader) scrolls it; the wheel's scroll is run to its end before the next notch.
     */
    private static void turnTo(NumberPicker wheel, int target) {
        // Waits for the wheel to be laid out before the first scroll.
        waitUntil(() -> wheel.getHeight() > 0, 5000);
        while (wheel.getValue() != target) {
            int before = wheel.getValue();
            // The direction follows the sign of the gap: with the wheel at 2 and a target of 5,
            // three forward scrolls are made.
            int action = target > before ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
            wheel.getAccessibilityNodeProvider().performAction(View.NO_ID, action, null);
            // A one-element array lets the lambda count frames. computeScroll advances the
            // animation by hand, and a notch counts as done only once the value has changed and
            // more than eight frames have run, so the next scroll starts from rest.
            int[] frames = {0};
            waitUntil(() -> {
                wheel.computeScroll();
                return wheel.getValue() != before && ++frames[0] > 8;
            }, 5000);
        }
    }

    @Test
    public void theManualModeIsoAndShutterAngleReachTheLens() throws Exception {
        CameraActivity screen = openPanel("Record", "Auto");
        PickerView mode = screen.findViewById(R.id.exposure_mode);
        // Index 1 in the mode picker is Auto. The swipe of -1 moves to index 0, which the end of
        // the test confirms is Manual.
        assertEquals(1, shown(mode));

        swipe(mode, -1);
        waitUntil(() -> "Manual".equals(camera.lens(1).get("ISP", "Exposure", "Mode")), 15000);
        // The panel shows the mode the camera reports back (a refresh asked before could say Auto).
        waitUntil(() -> "Manual".equals(exposure().Mode), 15000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_manual).getVisibility());

        PickerView shutter = screen.findViewById(R.id.exposure_shutter_angle);
        waitUntil(() -> shown(shutter) == 6, 15000); // 1/50 s at 30 fps: 216°, shown as 210°

        // Each ISO notch doubles the value, so two notches from 100 give 400.
        swipe(screen.findViewById(R.id.exposure_iso), 2);
        waitUntil(() -> "400".equals(camera.lens(1).get("ISP", "Exposure", "Manual", "ISO")), 15000);
        waitUntil(() -> "400".equals(exposure().ISO), 15000);

        swipe(shutter, -1);
        waitUntil(() -> exposure().ExposureTimeNumerator == 180, 15000);
        // The lens keeps the time over a denominator of 10800, and its numerator matches the angle
        // shown: 45/10800 appears as 45° below.
        assertEquals("180/10800", time("Manual", "ExposureTime"));

        screen.findViewById(R.id.shutter_click).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The three wheels take the digits of the angle, so 0, 4 and 5 enter 045.
        turnTo(dialog.findViewById(R.id.number_hundreds), 0);
        turnTo(dialog.findViewById(R.id.number_decade), 4);
        turnTo(dialog.findViewById(R.id.number_unit), 5);
        dialog.findViewById(R.id.shutter_dialog_ok).performClick();
        waitUntil(() -> exposure().ExposureTimeNumerator == 45, 15000);
        assertEquals("45/10800", time("Manual", "ExposureTime"));
        assertEquals("45°", shutter.getTextContent());
        assertEquals(0, shown(mode));
        // Sync is OFF, so lens 2 keeps the Auto it was seeded with.
        assertEquals("Auto", camera.lens(2).get("ISP", "Exposure", "Mode"));
    }

    @Test
    public void theAutoModesEvAndIsoRangeReachTheLensAndTheCamerasChangesShow() {
        CameraActivity screen = openPanel("Record", "Auto");
        PickerView ev = screen.findViewById(R.id.exposure_ev);
        assertEquals(6, shown(ev)); // EV 0

        swipe(ev, 1);
        // EvVal is a float, so it is compared within 1e-6 rather than with equals. One notch up
        // from 0 gives 0.3.
        waitUntil(() -> Math.abs(exposure().EvVal - 0.3f) < 1e-6, 15000);
        assertEquals(0.3, ((Number) camera.lens(1).get("ISP", "Exposure", "Auto", "EvVal")).doubleValue(), 1e-6);

        screen.findViewById(R.id.iso_range_click).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RangeSeekbar range = dialog.findViewById(R.id.range_seekbar);
        waitUntil(() -> range.getWidth() > 0, 5000);
        drag(range, 0, range.getWidth() * 0.25f);                // the left cursor from 100 to 200
        drag(range, range.getWidth(), range.getWidth() * 0.75f); // the right one from 3200 to 1600
        dialog.findViewById(R.id.iso_range_dialog_ok).performClick();
        TextView min = screen.findViewById(R.id.ios_min);
        TextView max = screen.findViewById(R.id.ios_max);
        waitUntil(() -> min.getText().toString().equals("200") && max.getText().toString().equals("1600"), 15000);
        assertEquals("200", camera.lens(1).get("ISP", "Exposure", "Auto", "ISOSet", "Min"));
        assertEquals("1600", camera.lens(1).get("ISP", "Exposure", "Auto", "ISOSet", "Max"));

        // The camera meters on its own in Auto: the panel keeps reading it.
        camera.lens(1).set(-1.0, "ISP", "Exposure", "Auto", "EvVal");
        // The camera's own change moves the picker from index 6 to index 3: three notches below EV
        // 0 is -1.0.
        waitUntil(() -> shown(ev) == 3, 15000);
    }

    @Test
    public void thePhotoShutterReachesTheLens() {
        CameraActivity screen = openPanel("Photo_Single", "Manual");
        PickerView shutter = screen.findViewById(R.id.exposure_shutter_angle);
        assertEquals(21, shown(shutter)); // 1/50s in the photo list

        // In Photo_Single the set goes to PhotoExposureTime rather than ExposureTime.
        swipe(shutter, 1);
        waitUntil(() -> time("Manual", "PhotoExposureTime").equals("10/400"), 15000); // 1/40 s
    }

    @Test
    public void theLapseShutterAndEvOfTheSModeReachTheLens() {
        CameraActivity screen = openPanel("Photo_Lapse", "S-Mode");
        PickerView shutter = screen.findViewById(R.id.exposure_shutter_angle);
        assertEquals(21, shown(shutter)); // 1/50s in the lapse list

        // Photo_Lapse writes LapseExposureTime inside the S-Mode block.
        swipe(shutter, 1);
        waitUntil(() -> time("S-Mode", "LapseExposureTime").equals("10/400"), 15000); // 1/40 s

        settle(); // the refresh after the shutter set, before the next swipe
        // Three notches down from EV 0 give -1.0, the same index-3 value that the Auto test reads.
        swipe(screen.findViewById(R.id.all_ev), -3);
        waitUntil(() -> Math.abs(exposure().EvVal + 1f) < 1e-6, 15000);
        assertEquals(-1.0, ((Number) camera.lens(1).get("ISP", "Exposure", "S-Mode", "EvVal")).doubleValue(), 1e-6);
    }

    @Test
    public void theMultiDngShutterReachesTheLens() {
        CameraActivity screen = openPanel("MultiDng", "Manual");
        PickerView shutter = screen.findViewById(R.id.exposure_shutter_angle);
        assertEquals(21, shown(shutter)); // 1/50s in the multi-DNG list

        // MultiDng writes MultiDngExposureTime under the Manual block.
        swipe(shutter, 1);
        waitUntil(() -> time("Manual", "MultiDngExposureTime").equals("10/400"), 15000); // 1/40 s
    }

    @Test
    public void exposureSyncSetsEveryLensAtOnce() {
        CameraActivity screen = openPanel("Record", "Manual");
        // A second tap on the exposure button, with the panel already open, turns Sync on. The
        // wait covers all six lenses as well as the app's own read.
        screen.findViewById(R.id.btn_exposure).performClick();
        waitUntil(() -> {
            for (int i = 1; i <= 6; i++) {
                if (!"ON".equals(camera.lens(i).get("ISP", "Exposure", "Sync"))) {
                    return false;
                }
            }
            return "ON".equals(exposure().Sync);
        }, 15000);

        // Three doubling notches from 100 give 800, and with Sync ON every lens must carry that
        // value.
        swipe(screen.findViewById(R.id.exposure_iso), 3);
        waitUntil(() -> "800".equals(exposure().ISO), 15000);
        for (int i = 1; i <= 6; i++) {
            assertEquals("800", camera.lens(i).get("ISP", "Exposure", "Manual", "ISO"));
        }
    }

    /** A finger put down at x on the range bar and lifted at toX. */
    private static void drag(RangeSeekbar bar, float x, float toX) {
        // All three events share one y at mid-height and one start time t, spaced 100 ms apart, so
        // only x moves and the bar sees a single gesture.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
