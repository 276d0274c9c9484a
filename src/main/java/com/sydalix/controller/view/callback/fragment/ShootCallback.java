package com.sydalix.controller.view.callback.fragment;

/**
 * ShootFragment和CameraActivity回调接口
 */

public interface ShootCallback {
    /**
     * modelId is the shoot mode whose controls should be shown.
     */
    void switchShootModeUI(int modelId);
}
