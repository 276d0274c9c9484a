/*
 * Two no-argument callbacks: update the data view and get camera parameters.
 */
package com.sydalix.controller.view.callback.fragment;

/**
 * WhiteBalanceFragment和CameraActivity回调接口
 */

public interface WhiteBalanceCallback {
    void updateDataView();

    void getCameraParameter();
}
