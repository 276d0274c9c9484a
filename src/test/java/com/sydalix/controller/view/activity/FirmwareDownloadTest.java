/*
 * Checks the firmware download prompt on the launch screen against an update server offering
 * version 96. Each test waits until the app's update check has flagged an update, then builds the
 * launch screen and verifies the prompt's details and version text. OK downloads the pack into the
 * cache directory while the progress bar advances, and records the pack's name and version. No
 * closes the prompt. Cancel during the download hides the prompt, deletes the partial file and
 * keeps the download from finishing. The offer is set again after each test because the cancel
 * test replaces it.
 */
package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;
import com.sydalix.controller.model.update.CheckUpdate;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.Util;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The firmware download the app offers at its start. The update server offers firmware 96, newer
 * than the app's 95, over a slow link; it is set up after AppTest's @BeforeClass has started the
 * server and before each test's app is created and checks.
 */
public class FirmwareDownloadTest extends AppTest {

    /**
     * Runs once before the class's tests and again after each test through offerItAgain.
     */
    @BeforeClass
    public static void offerFirmware96() {
        updates.setFirmwareRelease("Y1AU", 96, "Faster preview");
        updates.setReleasePace(300);
    }

    /** The next test's app checks as soon as it is created: the same offer again. */
    @After
    public void offerItAgain() {
        // Undoes the release and the pace that the cancel test sets.
        offerFirmware96();
    }

    private ConnectModeActivity start() {
        // The prompt shows only if the launch screen is built after the check has flagged an
        // update.
        waitUntil(() -> CheckUpdate.getInstance(app).ismUpdateState(), 10000);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ConnectModeActivity start = Robolectric.buildActivity(ConnectModeActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.whether_update).getVisibility());
        assertEquals("Faster preview", ((TextView) start.findViewById(R.id.firmware_details)).getText().toString());
        // The expected text carries the prefix followed by 96 padded to three digits.
        assertEquals(app.getString(R.string.updated_details, "Y1AU096"),
                ((TextView) start.findViewById(R.id.warning_content)).getText().toString());
        return start;
    }

    private File pack() {
        // The cache directory is concatenated without a separator, so its string must already end
        // in one.
        return new File(FileManager.getInstance().getCacheDir() + "Y1AU_96_.yak");
    }

    @Test
    public void okDownloadsThePackWithProgressAndStoresIt() throws Exception {
        ConnectModeActivity start = start();
        start.findViewById(R.id.button_ok).performClick();

        ProgressBar bar = start.findViewById(R.id.update_probar);
        TextView content = start.findViewById(R.id.warning_content);
        List<Integer> seen = new ArrayList<>();
        // List.add always returns true, so every poll records the bar's progress before it checks
        // for the completion text.
        waitUntil(() -> seen.add(bar.getProgress())
                && content.getText().toString().equals(app.getString(R.string.download_completed)), 10000);
        // An intermediate value shows that progress was reported during the download, not only at
        // its end.
        assertTrue("progress between 0 and 100: " + seen, seen.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, bar.getProgress());

        // The stored file must match the served release byte for byte.
        assertArrayEquals(updates.getReleaseBytes("Y1AU"), Files.readAllBytes(pack().toPath()));
        assertEquals("Y1AU_96_.yak", FileManager.getInstance().getUpdatePackFileName());
        assertEquals(96, Util.getLocalUpdateVersionCode());

        // After completion the cancel button is relabelled OK. It closes the prompt and keeps the
        // file.
        Button ok = start.findViewById(R.id.button_cancel);
        assertEquals(app.getString(R.string.str_ok), ok.getText().toString());
        ok.performClick();
        assertEquals(View.INVISIBLE, start.findViewById(R.id.whether_update).getVisibility());
        assertTrue(pack().isFile());
    }

    @Test
    public void noClosesThePrompt() {
        ConnectModeActivity start = start();
        start.findViewById(R.id.button_no).performClick();
        assertEquals(View.INVISIBLE, start.findViewById(R.id.whether_update).getVisibility());
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesThePartialFile() {
        ConnectModeActivity start = start();
        // a 20 KB pack over a slow link: 2 s to download
        updates.setRelease("Y1AU", 96, "Y1AU096", "Faster preview", "Y1AU_96_.yak", new byte[20 * 1024]);
        updates.setReleasePace(100);
        start.findViewById(R.id.button_ok).performClick();
        ProgressBar bar = start.findViewById(R.id.update_probar);
        // Cancel is tapped only after some data has arrived, so a partial file exists to be
        // deleted.
        waitUntil(() -> bar.getProgress() > 0, 10000);

        start.findViewById(R.id.button_cancel).performClick();
        assertEquals(View.INVISIBLE, start.findViewById(R.id.whether_update).getVisibility());
        assertFalse(pack().exists());

        // the rest of the pack would have arrived within 2 s
        long end = System.currentTimeMillis() + 3000;
        // This wait acts as a 3 s pause, bounded at 5 s. A download still running would have
        // completed in that time, so progress below 100 and no file show that it stopped.
        waitUntil(() -> System.currentTimeMillis() > end, 5000);
        assertTrue("progress " + bar.getProgress(), bar.getProgress() < 100);
        assertFalse(pack().exists());
        // Cancelling also leaves no pack name recorded.
        assertNull(FileManager.getInstance().getUpdatePackFileName());
        assertNotEquals(app.getString(R.string.download_completed),
                ((TextView) start.findViewById(R.id.warning_content)).getText().toString());
    }
}
