package com.sydalix.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sydalix.standin.StandInCamera;
import com.sydalix.standin.StandInPhone;
import com.sydalix.standin.StandInUpdateServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A test of a job from the app's start: the stand-in camera and update server run on loopback
 * (started before the app's process, whose update check runs at once), and the phone has joined
 * the camera's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInCamera camera;
    protected static StandInUpdateServer updates;
    protected Application app;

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

    @Before
    public void startPhone() {
        app = StandInPhone.setUp();
    }

    @After
    public void endProcess() throws Exception {
        TestSupport.newProcess();
        if (!camera.isRunning()) {
            camera.start();
        }
    }

    /** The screen the app opened last, created and resumed as Android would. */
    protected <T extends Activity> T next(Class<T> expected) {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        TestSupport.waitUntil(condition, millis);
    }
}
