package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sydalix.controller.R;
import com.sydalix.controller.util.FileManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The app update Settings offers when the update server has a newer app. */
public class AppUpdateTest extends CameraJobTest {

    @Test
    public void theAppVersionRowDownloadsTheApkAndAsksForItsInstall() throws Exception {
        // This release is what makes the app version row offer an update; without a newer one the
        // icon wait below times out.
        updates.setAppRelease("KDREMOTE", 2, "1.1", "Bug fixes");
        // the camera screen pauses as Settings opens over it
        CameraActivity cameraScreen = openCamera();
        cameraScreen.findViewById(R.id.img_setting).performClick();
        // Robolectric does not pause the launching activity when another starts, so the pause is
        // given by hand before Settings is built.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(cameraScreen);
        SettingActivity settings = next(SettingActivity.class);

        ListView rows = settings.findViewById(R.id.camera_setting);
        // The app version row is taken as the adapter's last row, and the title assertion below
        // makes a reordered list fail here rather than click the wrong row.
        int appRow = rows.getAdapter().getCount() - 1;
        assertEquals(settings.getString(R.string.app_version),
                ((TextView) row(rows, appRow).findViewById(R.id.item_name)).getText().toString());
        // The icon turns visible only after the app has heard back from the update server off the
        // main thread, hence the wait.
        waitUntil(() -> row(rows, appRow).findViewById(R.id.can_update_fireware_icon).getVisibility() == View.VISIBLE, 10000);
        click(rows, appRow);
        assertEquals(settings.getString(R.string.upgrade_content_app),
                ((TextView) settings.findViewById(R.id.warning_content)).getText().toString());
        settings.findViewById(R.id.button_ok).performClick();

        // The install intent is started only once the download has finished. peek leaves it queued
        // so getNextStartedActivity below can take it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(FileManager.getInstance().getCacheDir(), "update.apk");
        assertEquals("file://" + apk, install.getData().toString());
        // Comparing every byte of the cached file with the server's release proves the whole file
        // was written, not just that the file exists.
        assertArrayEquals(updates.getReleaseBytes("KDREMOTE"), Files.readAllBytes(apk.toPath()));
        assertEquals(100, ((ProgressBar) settings.findViewById(R.id.update_probar)).getProgress());

        // the download is done and its prompt gone: the back key leaves Settings again
        waitUntil(() -> settings.findViewById(R.id.whether_update).getVisibility() == View.GONE, 5000);
        // Both halves of the key press are sent, as a real key gives them.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
    }
}
