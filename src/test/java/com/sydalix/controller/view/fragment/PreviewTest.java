/*
 * Checks what the preview area hands to its players. Each grid cell's VideoView gets its lens's
 * RTSP stream over TCP and the stream's size. A tap selects a lens and reads its settings, a
 * second tap zooms it, and the panorama switch gives StitchView every lens's calibration and
 * stream. The views' private fields are read by reflection through field. Grid positions start at
 * zero while lens numbers start at 1, and waits poll because players start and calibrations arrive
 * asynchronously.
 */
package com.sydalix.controller.view.fragment;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.view.activity.CameraActivity;
import com.sydalix.videoplayer.view.StitchView;
import com.sydalix.videoplayer.view.VideoView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The preview area of the camera screen: the six lens players (WifiPreviewFragment,
 * PreviewAdapter, VideoView), a selected and a zoomed lens, and the panorama (PanoramaPreviewFragment,
 * StitchView). No frame is decoded here: what reaches the players is checked.
 */
public class PreviewTest extends AppTest {

    /** A private field of a view: the player or the input the view was handed. */
    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field inherited from a
            // superclass is not found. The failure is rethrown as an AssertionError so that the
            // test fails with its cause.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static IjkMediaPlayer player(GridView lenses, int position) {
        VideoView video = lenses.getChildAt(position).findViewById(R.id.video_perview);
        // This is null until the view has created its player, which is why callers check for null
        // before calling isPlaying.
        return (IjkMediaPlayer) field(video, "mMediaPlayer");
    }

    private static String stream(int lens) {
        // Port 8554 and the path /preview/ are the same for every lens; only the address differs.
        return "rtsp://" + camera.address(lens) + ":8554/preview/";
    }

    private static int resourceOf(android.graphics.drawable.Drawable drawable) {
        // The shadow records the resource a drawable was created from, which lets the test compare
        // resource ids.
        return Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void eachLensPlaysItsOwnStream() {
        CameraActivity screen = openCamera();
        GridView lenses = screen.findViewById(R.id.lens_grid_view);
        // Position 5 is the last lens. The loop then checks all six, with lens i+1 at position i.
        waitUntil(() -> player(lenses, 5) != null && player(lenses, 5).isPlaying(), 15000);
        for (int i = 0; i < 6; i++) {
            IjkMediaPlayer player = player(lenses, i);
            assertEquals(stream(i + 1), player.getDataSource());
            assertTrue(player.isPlaying());
            assertEquals("tcp", player.getOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport"));
        }
    }

    @Test
    public void aStreamsVideoSizeReachesItsLensBeforeTheLensIsDrawn() {
        CameraActivity screen = openCamera();
        GridView lenses = screen.findViewById(R.id.lens_grid_view);
        waitUntil(() -> player(lenses, 5) != null && player(lenses, 5).isPlaying(), 15000);
        settle();
        // No surface exists here, so each size comes before the lens's renderer.
        for (int i = 0; i < 6; i++) {
            VideoView video = lenses.getChildAt(i).findViewById(R.id.video_perview);
            assertEquals(IjkMediaPlayer.VIDEO_WIDTH, field(video, "mVideoWidth"));
            assertEquals(IjkMediaPlayer.VIDEO_HEIGHT, field(video, "mVideoHeight"));
        }
        assertTrue(player(lenses, 0).isPlaying());
    }

    @Test
    public void aTappedLensIsReadThenZoomedWithItsData() {
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        setAllLenses("Manual", "ISP", "Exposure", "Mode");
        setAllLenses("OFF", "ISP", "Exposure", "Sync");
        setAllLenses("100", "ISP", "Exposure", "Manual", "ISO");
        // Only lens 3 differs, so after the tap the ISO picker shows whose data it holds.
        camera.lens(3).set("800", "ISP", "Exposure", "Manual", "ISO");
        CameraActivity screen = openCamera();
        screen.findViewById(R.id.btn_exposure).performClick();
        settle();
        GridView lenses = screen.findViewById(R.id.lens_grid_view);

        // The request log is cleared so that only the tap's own request can satisfy the wait.
        camera.lens(3).clearRequests();
        lenses.performItemClick(lenses.getChildAt(2), 2, 0);
        waitUntil(() -> camera.lens(3).requests().contains("{\"Device\":{\"DeviceID\":3,\"Get\":{\"Mpp\":\"\"}}}"), 15000);
        settle();
        assertEquals(R.mipmap.img_lens_anchor, resourceOf(lenses.getChildAt(2).findViewById(R.id.select_frame).getBackground()));
        assertEquals(3, shown(screen.findViewById(R.id.exposure_iso))); // lens 3's ISO 800
        // One notch up from 800 gives 1600 on lens 3, and lens 1 keeps 100 because Sync is OFF.
        swipe(screen.findViewById(R.id.exposure_iso), 1);
        waitUntil(() -> "1600".equals(camera.lens(3).get("ISP", "Exposure", "Manual", "ISO")), 15000);
        assertEquals("100", camera.lens(1).get("ISP", "Exposure", "Manual", "ISO"));
        settle();

        // Tapping the selected lens again zooms it: it scales to 2.5, the other cells fade to
        // alpha 0 and the single-lens info appears.
        lenses.performItemClick(lenses.getChildAt(2), 2, 0);
        View info = screen.findViewById(R.id.single_lens_preview_info);
        TextView iso = screen.findViewById(R.id.single_iso_value);
        waitUntil(() -> iso.getText().toString().equals("1600") && lenses.getChildAt(2).getScaleX() == 2.5f, 15000);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(0f, lenses.getChildAt(0).getAlpha(), 0f);
        int[] zoomed = new int[2]; // its left edge, scaled about its centre
        lenses.getChildAt(2).getLocationOnScreen(zoomed);
        // The left edge plus half the scaled width is the zoomed cell's centre, which must sit at
        // the middle of the screen within 1 px.
        assertEquals(screen.getResources().getDisplayMetrics().widthPixels / 2f,
                zoomed[0] + lenses.getChildAt(2).getWidth() * 2.5f / 2, 1f);

        // A third tap undoes the zoom and hides the info again.
        lenses.performItemClick(lenses.getChildAt(2), 2, 0);
        waitUntil(() -> lenses.getChildAt(2).getScaleX() == 1f && lenses.getChildAt(0).getAlpha() == 1f, 15000);
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    @Test
    public void thePanoramaStitchesTheLensesWithTheirCalibrations() {
        CameraActivity screen = openCamera();
        View panorama = screen.findViewById(R.id.global_preview);
        // The panorama takes the calibrations the camera screen has read from each lens.
        waitUntil(() -> java.util.stream.IntStream.rangeClosed(1, 6).allMatch(
                i -> camera.lens(i).getCalibration().equals(CameraManager.getCalibrationParameterById(i))), 15000);
        // The switch takes a tap only 3 s after the last one (or after the screen opened).
        waitUntil(() -> {
            panorama.performClick();
            return CameraActivity.isGlobalPreview;
        }, 15000);
        waitUntil(() -> screen.findViewById(R.id.stitchView) != null, 15000);
        StitchView stitch = screen.findViewById(R.id.stitchView);
        // mCameraParams holds the calibrations in lens order, so index i is lens i+1.
        String[] calibrations = (String[]) field(stitch, "mCameraParams");
        for (int i = 0; i < 6; i++) {
            assertEquals(camera.lens(i + 1).getCalibration(), calibrations[i]);
        }
        waitUntil(() -> field(stitch, "mMediaPlayers") != null, 15000);
        Object[] players = (Object[]) field(stitch, "mMediaPlayers");
        for (int i = 0; i < 6; i++) {
            assertEquals(stream(i + 1), ((IjkMediaPlayer) players[i]).getDataSource());
            assertTrue(((IjkMediaPlayer) players[i]).isPlaying());
        }

        ImageView modeSwitch = screen.findViewById(R.id.btn_switch);
        // A tap on btn_switch changes its icon to btn_switch2.
        modeSwitch.performClick();
        assertEquals(R.mipmap.btn_switch2, resourceOf(modeSwitch.getDrawable()));

        // The same repeated tap as above, this time to leave the panorama.
        waitUntil(() -> {
            panorama.performClick();
            return !CameraActivity.isGlobalPreview;
        }, 15000);
        waitUntil(() -> {
            GridView lenses = screen.findViewById(R.id.lens_grid_view);
            return lenses != null && lenses.getChildCount() == 6 && player(lenses, 0) != null && player(lenses, 0).isPlaying();
        }, 15000);
        // Player 0 of the panorama must have stopped once the grid took over.
        assertFalse(((IjkMediaPlayer) players[0]).isPlaying());
    }
}
