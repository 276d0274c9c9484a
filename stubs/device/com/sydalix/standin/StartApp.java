/*
 * The start: runs the app in Robolectric (the host here) the way a phone's launcher does, with the
 * stand-in camera and update server on loopback, and prints what the first screen shows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.sydalix.standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static StandInCamera camera;
    private static StandInUpdateServer updates;

    /** Before the app's process starts, as its update check runs at once (-Dupdate.server). */
    @BeforeClass
    public static void startDevices() throws Exception {
        camera = new StandInCamera();
        camera.start();
        updates = new StandInUpdateServer(18080);
        updates.start();
    }

    @AfterClass
    public static void stopDevices() {
        camera.stop();
        updates.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = StandInPhone.setUp();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Started " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println("  [" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
