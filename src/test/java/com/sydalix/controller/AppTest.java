package com.sydalix.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.activity.CameraActivity;
import com.sydalix.controller.view.activity.CameraListActivity;
import com.sydalix.controller.view.activity.ConnectModeActivity;
import com.sydalix.controller.view.activity.HomeActivity;
import com.sydalix.controller.view.animation.PickerView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A test of a job from the app's start: the stand-in camera and update server run on loopback
 * (started before the app's process, whose update check runs at once), and the phone has joined
 * the camera's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone on which the camera screen's six lens previews fit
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
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    /** The controller of a screen built by next(), to take it on through its life (pause, stop, ...). */
    protected ActivityController<?> controllerOf(Activity screen) {
        return controllers.get(screen);
    }

    protected static void waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        TestSupport.waitUntil(condition, millis);
    }

    /** Start → Wi-Fi → camera detection → the camera list, once it shows the camera. */
    protected CameraListActivity openCameraList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(ConnectModeActivity.class, launch).setup().get();
        start.findViewById(R.id.wifi_icon).performClick();
        HomeActivity home = next(HomeActivity.class);
        waitUntil(home::isFinishing, 60000);
        CameraListActivity list = next(CameraListActivity.class);
        ListView cameras = list.findViewById(R.id.list_camera);
        waitUntil(() -> cameras.getAdapter() != null && cameras.getAdapter().getCount() == 1, 5000);
        return list;
    }

    /** Taps the first camera of the list and waits for the screen the app opens next. */
    protected void selectCamera(CameraListActivity list) {
        ListView cameras = list.findViewById(R.id.list_camera);
        cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
        waitUntil(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null, 30000);
    }

    /**
     * A user's drag across a picker: items &gt; 0 drags left, moving the selection that many
     * entries on; items &lt; 0 drags right. Items are MARGIN_ALPHA times the picker's 14dp text
     * size apart; the picker reports the new entry once it has settled (wait for its effect).
     */
    protected static void swipe(PickerView picker, int items) {
        float step = PickerView.MARGIN_ALPHA * Util.dip2px(14) * Math.signum(items);
        float x = picker.getWidth() / 2f;
        float y = picker.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < Math.abs(items); i++) {
            x -= step;
            picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * (i + 1), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        x -= Math.signum(items) * 2; // the finger stops just past the entry, so the picker settles
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 510, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Sets a parameter on all six lenses of the stand-in camera, as in its Set (no checks). */
    protected static void setAllLenses(Object value, String... path) {
        for (int i = 1; i <= StandInCamera.LENS_COUNT; i++) {
            camera.lens(i).set(value, path);
        }
    }

    /**
     * Runs the main looper until the app has no request in flight and nothing due on its main
     * thread, e.g. until the refresh that follows a setting has reached the screen.
     */
    protected static void settle() {
        waitUntil(AppTest::repliesHandled, 15000);
    }

    /** No request of the app is in flight and nothing is due on its main thread. */
    private static boolean repliesHandled() {
        return com.lzy.okgo.OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0
                && Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle();
    }

    /**
     * As settle(), with the app's clock held until asked holds: the replies to what the app has
     * asked (also from a thread that spaces its requests) come in before its timers run, as they
     * do well within them on a phone.
     */
    protected static void awaitReplies(java.util.function.BooleanSupplier asked) {
        TestSupport.waitWithClockHeld(() -> asked.getAsBoolean() && repliesHandled(), 15000);
    }

    /** How many per-lens exposure and white balance sets (a template's) have reached the camera. */
    protected static long ispSets() {
        return camera.lens(1).requests().stream().filter(r -> r.contains("\"ISP\"")).count();
    }

    /** The entry a picker shows in its middle (its data's "pickerview_index" order). */
    protected static int shown(PickerView picker) {
        try {
            java.lang.reflect.Field field = PickerView.class.getDeclaredField("mCurrentSelected");
            field.setAccessible(true);
            return field.getInt(picker);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Start → Wi-Fi → camera list → select the camera → the camera screen (CameraActivity). */
    protected CameraActivity openCamera() {
        selectCamera(openCameraList());
        return next(CameraActivity.class);
    }
}
