package com.sydalix.controller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.model.bluetooth.BlueToothManage;
import com.sydalix.controller.model.bluetooth.CubicBLEDevice;
import com.sydalix.controller.model.dbase.DatabaseHelper;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.model.update.CheckUpdate;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.controller.util.Util;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the app keeps process-wide singletons that outlive one Robolectric test. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Sets a static field, e.g. a singleton's instance back to null. */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What a new process of the app starts without: the singletons of the last test's process. */
    public static void newProcess() {
        OkGo.getInstance().cancelAll(); // no reply to the last process's requests reaches the next
        setStatic(dbaseManager.class, "instance", null);
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(HeartBeat.class, "instance", null);
        setStatic(GetProductInfo.class, "instance", null);
        setStatic(GlobalSettings.class, "instance", null);
        setStatic(CheckUpdate.class, "mInstance", null);
        setStatic(BlueToothManage.class, "instance", null);
        setStatic(CubicBLEDevice.class, "mInstance", null);
        setStatic(FileManager.class, "instance", null);
        setStatic(SDDataUtil.class, "instance", null);
        Util.downloaded = false;
        Util.Updating = false;
    }

    /** Runs the main looper, as the phone would, until the condition holds or the time is up. */
    public static void waitUntil(BooleanSupplier condition, long millis) {
        waitUntil(condition, millis, Duration.ofMillis(50));
    }

    /** As waitUntil, with the app's clock held: only what is already due runs, so its timers wait. */
    public static void waitWithClockHeld(BooleanSupplier condition, long millis) {
        waitUntil(condition, millis, Duration.ZERO);
    }

    private static void waitUntil(BooleanSupplier condition, long millis, Duration step) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
