/*
 * Callbacks for updating fragment data, showing a video-size string, and changing shoot mode.
 */
package com.sydalix.controller.view.callback.activity;

/**
 * CameraActivity回调接口
 */

public interface CameraActivityCallBack {
    void updateFragmentData();

    void displayVideoSize(String videoSize);

    void changeShootMode();
}
