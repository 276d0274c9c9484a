/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.sydalix.controller.util;

import android.util.Log;

/**
 * 调试日志
 */
public class LogU {
    private static final String TAG = "Sydalix";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
