package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.util.Util;
import com.sydalix.standin.StandInCamera;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The camera list (CameraListActivity): a camera with a lens missing, a refresh, the selection
 * with its version check and Mpp fetch, and the saved default template applied as the operation
 * parameter setting says.
 */
public class CameraListTest extends AppTest {

    private static void tapCamera(CameraListActivity list) {
        ListView cameras = list.findViewById(R.id.list_camera);
        cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
    }

    /** A tap on the camera once the list takes one again (2 s after the last, or after coming back). */
    private static void tapCameraAgain(CameraListActivity list) {
        long now = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() - now > 2000, 5000);
        tapCamera(list);
    }

    /** The camera screen, once the list has opened it (the list is then stopped, as under it). */
    private CameraActivity cameraScreen(CameraListActivity list) {
        waitUntil(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null, 20000);
        controllerOf(list).pause().stop();
        return next(CameraActivity.class);
    }

    @Test
    public void aCameraWithALensMissingWarnsAndARefreshFindsItWhole() throws Exception {
        camera.removeLens(3);
        CameraListActivity list;
        Dialog warning;
        try {
            list = openCameraList();
            tapCamera(list);
            warning = ShadowDialog.getLatestDialog();
            assertTrue(warning.isShowing());
            assertEquals(String.format(list.getString(R.string.camera_lost), "#3"),
                    ((TextView) warning.findViewById(R.id.style_dialog_content)).getText().toString());
            warning.findViewById(R.id.style_button_cancel).performClick();
        } finally {
            camera.restoreLens(3);
        }

        list.findViewById(R.id.refresh).performClick();
        View scanning = list.findViewById(R.id.layout_load_more);
        assertEquals(View.VISIBLE, scanning.getVisibility());
        waitUntil(() -> scanning.getVisibility() == View.GONE, 30000);

        for (int i = 1; i <= StandInCamera.LENS_COUNT; i++) {
            camera.lens(i).clearRequests();
        }
        tapCameraAgain(list);
        cameraScreen(list);
        assertSame(warning, ShadowDialog.getLatestDialog()); // no warning this time
        for (int i = 1; i <= StandInCamera.LENS_COUNT; i++) {
            assertTrue(camera.lens(i).requests().contains("{\"Device\":{\"DeviceID\":" + i + ",\"Get\":{\"Version\":\"\"}}}"));
        }
        assertTrue(camera.lens(1).requests().contains("{\"Device\":{\"DeviceID\":1,\"Get\":{\"Mpp\":\"\"}}}"));
    }

    /** A finger's tap on the middle of view: whatever the screen shows on top there takes it. */
    private static void tapOnScreen(CameraListActivity list, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View window = list.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aRefreshThatFindsNoCameraLeavesRefreshReachable() throws Exception {
        CameraListActivity list = openCameraList();
        View refresh = list.findViewById(R.id.refresh);
        View scanning = list.findViewById(R.id.layout_load_more);
        camera.stop();
        tapOnScreen(list, refresh);
        waitUntil(() -> scanning.getVisibility() == View.VISIBLE, 5000);
        Field scan = CameraListActivity.class.getDeclaredField("mScanCamera");
        scan.setAccessible(true);
        AsyncTask<?, ?, ?> first = (AsyncTask<?, ?, ?>) scan.get(list);
        waitUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED, 60000);
        assertEquals(View.GONE, scanning.getVisibility()); // the scan has ended, so has its overlay

        camera.start();
        tapOnScreen(list, refresh);
        waitUntil(() -> scanning.getVisibility() == View.GONE, 30000);
        assertEquals(1, ((ListView) list.findViewById(R.id.list_camera)).getAdapter().getCount());
    }

    /** Back from the camera screen to the list, as Android takes the two screens through it. */
    private void leave(CameraActivity screen, CameraListActivity list) {
        screen.findViewById(R.id.btn_list_back).performClick();
        assertTrue(screen.isFinishing());
        controllerOf(screen).pause();
        controllerOf(list).restart().resume();
        controllerOf(screen).stop().destroy();
    }

    /** Back to the list; the app saves the camera's parameters as its default template. */
    private void leaveAndWaitForTheDefault(CameraActivity screen, CameraListActivity list, int lapseTime) {
        leave(screen, list);
        // The app saves 1 s after asking the six lenses for their parameters: their replies first.
        awaitReplies(() -> true);
        dbaseManager templates = dbaseManager.getInstance(app);
        waitUntil(() -> templates.getCurTemplateBySN(camera.getSerialNumber()) != null
                && templates.getCurTemplateBySN(camera.getSerialNumber()).TimeLapse == lapseTime, 15000);
    }

    /** Someone changes the camera (lapse time, lens 4's ISO) while the app is on the list. */
    private static void changeCamera(int lapseTime, String lens4Iso) {
        setAllLenses(lapseTime, "CtrlSetting", "LapseTime");
        camera.lens(4).set(lens4Iso, "ISP", "Exposure", "Manual", "ISO");
    }

    private static void assertCamera(int lapseTime, String lens4Iso) {
        for (int i = 1; i <= StandInCamera.LENS_COUNT; i++) {
            assertEquals(lapseTime, camera.lens(i).get("CtrlSetting", "LapseTime"));
        }
        assertEquals(lens4Iso, camera.lens(4).get("ISP", "Exposure", "Manual", "ISO"));
        assertEquals("100", camera.lens(3).get("ISP", "Exposure", "Manual", "ISO"));
    }

    @Test
    public void theDefaultTemplateSavedOnLeavingIsAppliedAsTheSettingSays() {
        setAllLenses("Record", "AppSwitchMode", "AppMode");
        setAllLenses("Manual", "ISP", "Exposure", "Mode");
        setAllLenses("100", "ISP", "Exposure", "Manual", "ISO");
        changeCamera(10, "800");
        CameraListActivity list = openCameraList();
        tapCamera(list);
        leaveAndWaitForTheDefault(cameraScreen(list), list, 10);

        // Never apply.
        changeCamera(30, "100");
        Util.setDefaultParameterMode(1);
        tapCameraAgain(list);
        CameraActivity screen = cameraScreen(list);
        assertCamera(30, "100");
        leaveAndWaitForTheDefault(screen, list, 30);

        // Always apply: the camera gets the template back while the wait dialog shows.
        changeCamera(5, "400");
        Util.setDefaultParameterMode(0);
        long sets = ispSets();
        tapCameraAgain(list);
        screen = cameraScreen(list);
        assertEquals(list.getString(R.string.parameter_setting),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.style_dialog_content)).getText().toString());
        // The template's per-lens settings follow it one by one.
        waitUntil(() -> ispSets() >= sets + 6, 15000);
        assertCamera(30, "100");
        changeCamera(20, "200"); // so that this visit leaves a default of its own
        leaveAndWaitForTheDefault(screen, list, 20);

        // Ask every time: the user answers yes.
        changeCamera(5, "400");
        Util.setDefaultParameterMode(2);
        tapCameraAgain(list);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.set_default_parameters_warning),
                ((TextView) ask.findViewById(R.id.style_dialog_content)).getText().toString());
        long asked = ispSets();
        ask.findViewById(R.id.style_button_ok).performClick();
        cameraScreen(list);
        waitUntil(() -> ispSets() >= asked + 6, 15000);
        assertCamera(20, "200");
    }
}
