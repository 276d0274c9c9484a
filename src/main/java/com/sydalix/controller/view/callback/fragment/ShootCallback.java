package com.sydalix.controller.view.callback.fragment;

/**
 * ShootFragment和CameraActivity回调接口
 */

public interface ShootCallback {
    /**
     * shootState is the state the shoot button should show: 0 idle, 2 running.
     */
    void switchShootModeUI(int shootState);
}
