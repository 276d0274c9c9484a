/*
 * Walks the app's start: the launch screen's Wi-Fi choice opens the detection screen. That
 * screen's scan either finishes it and opens the camera list, or shows a failure message and
 * stays. The back test reads the private scan task by reflection before leaving, so it can wait
 * for that task to end after the screen is destroyed.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** Start → Wi-Fi → camera detection → camera list, against the stand-in camera. */
public class FindCameraTest extends AppTest {

    private HomeActivity chooseWifi() {
        // The screen is built from the package's own launch intent, so it starts as it would from
        // the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(ConnectModeActivity.class, launch).setup().get();
        start.findViewById(R.id.wifi_icon).performClick();
        return next(HomeActivity.class);
    }

    @Test
    public void theScanFindsTheSixLensesAndListsTheCamera() {
        HomeActivity home = chooseWifi();
        // The detection screen finishes itself once its scan has found the camera.
        waitUntil(home::isFinishing, 30000);

        CameraListActivity list = next(CameraListActivity.class);
        ListView cameras = list.findViewById(R.id.list_camera);
        // Exactly one row is expected, because the six lenses are listed as a single camera under
        // its serial number.
        waitUntil(() -> cameras.getAdapter() != null && cameras.getAdapter().getCount() == 1, 5000);
        assertEquals(camera.getSerialNumber(),
                ((TextView) cameras.getAdapter().getView(0, null, cameras).findViewById(R.id.camera_item_name)).getText().toString());
    }

    @Test
    public void withNoCameraTheFailureIsShownAndTappingRetries() throws Exception {
        camera.stop();
        HomeActivity home = chooseWifi();
        TextView status = home.findViewById(R.id.tex_status);
        waitUntil(() -> status.getText().toString().equals(home.getString(R.string.msg_no_cameras)), 60000);
        // After a failed scan the detection screen stays open, so a tap can retry.
        assertFalse(home.isFinishing());

        camera.start();
        // Tapping the detection line starts a new scan, which the restarted camera now answers.
        home.findViewById(R.id.line_detect).performClick();
        waitUntil(home::isFinishing, 30000);
        next(CameraListActivity.class);
    }

    @Test
    public void leavingTheDetectionWithBackEndsItsScan() throws Exception {
        camera.stop(); // no lens answers, so nothing but leaving ends the scan
        HomeActivity home = chooseWifi();
        Field scan = HomeActivity.class.getDeclaredField("mScanCamera");
        scan.setAccessible(true);
        // The task is read before leaving, so its status can still be polled once the screen is
        // gone.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) scan.get(home);

        home.onBackPressed(); // the system back key, while the scan runs
        controllerOf(home).pause().stop().destroy();
        // The scan must end on its own after the screen is destroyed. The status text must stay at
        // its detecting message, so no failure is shown.
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 30000);
        assertEquals(home.getString(R.string.msg_detecting_camera),
                ((TextView) home.findViewById(R.id.tex_status)).getText().toString());
    }
}
