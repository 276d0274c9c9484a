/*
 * Exercises the shoot panel end to end: mode swipes, the action button for video, time-lapse,
 * photo and multi-DNG, and the battery and card readouts. Each test seeds the lenses, opens the
 * camera screen, acts on it, and waits until every lens or the label reflects the result.
 * allLenses compares one setting across all lenses, and card reads a grid cell's capacity label.
 * The camera object outlives a single test, so changes beyond the usual seeds are undone in a
 * finally block.
 */
package com.sydalix.controller.view.fragment;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;
import com.sydalix.controller.view.activity.CameraActivity;
import com.sydalix.standin.StandInCamera;

import org.junit.Test;

/**
 * The shoot panel of the camera screen (ShootFragment, ShootPresenter): the shoot mode, recording,
 * time-lapse, photo and multi-DNG shots, and the camera state that comes back to the screen.
 */
public class ShootTest extends AppTest {

    private static boolean allLenses(String value, String... path) {
        for (int i = 1; i <= StandInCamera.LENS_COUNT; i++) {
            // value is the receiver of equals, so a missing setting (null) fails the match instead
            // of throwing.
            if (!value.equals(camera.lens(i).get(path))) {
                return false;
            }
        }
        return true;
    }

    private static void tap(CameraActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void switchingToVideoSetsTheCameraAndItsVideoSize() {
        setAllLenses("Photo_Single", "AppSwitchMode", "AppMode");
        CameraActivity screen = openCamera();
        TextView frameRate = screen.findViewById(R.id.frame_rate);
        // Photo_Single shows the photo size on its own.
        assertEquals("3000x3000", frameRate.getText().toString());

        // Clearing the log first means only requests sent after the swipe can match below.
        camera.lens(1).clearRequests();
        // A reply asked for before a swipe (the screen's first Mpp read, the refresh after a shot)
        // and handled after it sets the mode back: wait for such replies first.
        settle();
        swipe(screen.findViewById(R.id.shoot_mode), -1);
        waitUntil(() -> allLenses("Record", "AppSwitchMode", "AppMode") && camera.lens(1).requests().stream()
                .anyMatch(r -> r.contains("\"VideoSize_Fps\":\"3000x2160@56\"")), 15000);
        // The stored "3000x2160@56" is shown as "3000x2160/56fps".
        assertEquals("3000x2160/56fps", frameRate.getText().toString());
    }

    @Test
    public void recordingStartsShowsItsTimeAndStops() {
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        CameraActivity screen = openCamera();
        TextView shootData = screen.findViewById(R.id.camera_shoot_data);

        tap(screen, R.id.img_action);
        waitUntil(() -> camera.lens(1).getRecordState().equals("Running"), 15000);
        // The timer text has a fixed width, so string order equals time order and the check means
        // at least two seconds have passed.
        waitUntil(() -> shootData.getText().toString().compareTo("00:00:02") >= 0, 15000);

        // The button takes a tap again once the camera's state poll has answered "running".
        waitUntil(() -> screen.findViewById(R.id.img_action).isClickable(), 15000);
        tap(screen, R.id.img_action);
        // Lens 6, the last lens, is waited on; lens 3's newest file must then be an MP4.
        waitUntil(() -> camera.lens(6).getRecordState().equals("Idle"), 15000);
        assertTrue(camera.lens(3).files().get(camera.lens(3).files().size() - 1).endsWith(".MP4"));
    }

    @Test
    public void aTimeLapseIsChosenStartedCountedAndStopped() {
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        // PhotoSize starts with a video value, so the test shows that the mode switch rewrites it
        // to 3000x3000 on every lens.
        setAllLenses("1920x1440@120", "EncodeParm", "PhotoSize");
        setAllLenses(1, "CtrlSetting", "LapseTime");
        CameraActivity screen = openCamera();
        TextView shootData = screen.findViewById(R.id.camera_shoot_data);

        settle();
        swipe(screen.findViewById(R.id.shoot_mode), -1);
        waitUntil(() -> allLenses("Photo_Lapse", "AppSwitchMode", "AppMode")
                && allLenses("3000x3000", "EncodeParm", "PhotoSize"), 15000);
        assertEquals("3000x3000", ((TextView) screen.findViewById(R.id.frame_rate)).getText().toString());

        tap(screen, R.id.img_action);
        // While the lapse runs, lens 1 reports its photo state as Pause.
        waitUntil(() -> camera.lens(1).getPhotoState().equals("Pause"), 15000);
        // Here the label holds a plain count, so parseInt works on it.
        waitUntil(() -> Integer.parseInt(shootData.getText().toString()) >= 2, 15000);

        waitUntil(() -> screen.findViewById(R.id.img_action).isClickable(), 15000);
        tap(screen, R.id.img_action);
        waitUntil(() -> camera.lens(6).getPhotoState().equals("Idle"), 15000);
    }

    @Test
    public void aPhotoAndAMultiDngBurstAreTakenAndCounted() {
        setAllLenses("Photo_Single", "AppSwitchMode", "AppMode");
        for (int i = 1; i <= StandInCamera.LENS_COUNT; i++) {
            // Empty file lists make the counter start at 0, and put the photo at index 0 and the
            // DNG at index 1.
            camera.lens(i).clearFiles();
        }
        CameraActivity screen = openCamera();
        TextView shootData = screen.findViewById(R.id.camera_shoot_data);
        assertEquals("0", shootData.getText().toString());

        tap(screen, R.id.img_action);
        waitUntil(() -> shootData.getText().toString().equals("1") && screen.findViewById(R.id.img_action).isClickable(), 15000);
        assertTrue(camera.lens(2).files().get(0).endsWith(".JPG"));

        settle();
        // One notch forward from Photo_Single is MultiDng.
        swipe(screen.findViewById(R.id.shoot_mode), 1);
        waitUntil(() -> allLenses("MultiDng", "AppSwitchMode", "AppMode"), 15000);
        tap(screen, R.id.img_action);
        waitUntil(() -> shootData.getText().toString().equals("2"), 15000);
        assertTrue(camera.lens(2).files().get(1).endsWith(".DNG"));
    }

    @Test
    public void theBatteryLevelAndTheCardsShow() {
        camera.setBattery(60);
        camera.lens(2).setSd(8L * 1024 * 1024, 6L * 1024 * 1024);
        try {
            CameraActivity screen = openCamera();
            ImageView battery = screen.findViewById(R.id.battery_icon);
            // A battery of 60 maps to drawable level 3.
            waitUntil(() -> battery.getDrawable().getLevel() == 3, 15000);

            GridView lenses = screen.findViewById(R.id.lens_grid_view);
            // Each lens's card comes in its own reply.
            waitUntil(() -> card(lenses, 1).getText().toString().equals("6.00G/8.00G")
                    && !card(lenses, 0).getText().toString().isEmpty(), 15000);
            // Lens 1 shows the card values that the finally block restores to lens 2. Lens 2's
            // text must be red and lens 1's gray.
            assertEquals("2.00G/60.00G", card(lenses, 0).getText().toString());
            assertEquals(screen.getColor(R.color.color_red), card(lenses, 1).getCurrentTextColor());
            assertEquals(screen.getColor(R.color.color_text_gray), card(lenses, 0).getCurrentTextColor());
        } finally {
            // camera is static, so these restores keep later tests on the default battery and
            // card.
            camera.setBattery(100);
            camera.lens(2).setSd(60L * 1024 * 1024, 2L * 1024 * 1024);
        }
    }

    private static TextView card(GridView lenses, int position) {
        return lenses.getChildAt(position).findViewById(R.id.memory_capacity);
    }
}
