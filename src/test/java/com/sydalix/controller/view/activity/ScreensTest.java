package com.sydalix.controller.view.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.sydalix.controller.AppTest;
import com.sydalix.controller.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Screens no job test reaches, opened from where the app opens them. */
public class ScreensTest extends AppTest {

    @Test
    public void howToConnectOpensTheHelpFromTheStartAndFromTheDetection() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ConnectModeActivity start = Robolectric.buildActivity(ConnectModeActivity.class, launch).setup().get();
        start.findViewById(R.id.how_to_connect).performClick();
        ConnectHelpActivity help = next(ConnectHelpActivity.class);
        assertEquals(help.getString(R.string.help_wifi_steps),
                ((TextView) help.findViewById(R.id.help_wifi_steps)).getText().toString());
        help.findViewById(R.id.image_back).performClick();
        assertTrue(help.isFinishing());

        start.findViewById(R.id.wifi_icon).performClick();
        HomeActivity home = next(HomeActivity.class);
        home.findViewById(R.id.how_connect).performClick();
        next(ConnectHelpActivity.class);
        // The detection the screen started goes on behind the help, to the camera list.
        waitUntil(home::isFinishing, 30000);
    }
}
