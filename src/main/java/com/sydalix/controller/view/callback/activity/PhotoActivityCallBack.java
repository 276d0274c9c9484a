/*
 * A single no-argument callback, refeshData, for the photo screen.
 */
package com.sydalix.controller.view.callback.activity;

/**
 * PhotoActivity回调接口
 */

public interface PhotoActivityCallBack {
    void refeshData();
}
