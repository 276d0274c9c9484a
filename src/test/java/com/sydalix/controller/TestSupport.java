package com.sydalix.controller;

import java.lang.reflect.Field;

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
}
