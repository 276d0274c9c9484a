/*
 * Callbacks passing camera time and phone time as separate date and time strings.
 */
package com.sydalix.controller.view.callback.activity;

/**
 * 描述:相机时间同步回调接口
 */
public interface CameraTimeCallBack {
    void updateCameraTime(String dateStr, String timeStr);
    void updatePhoneTime(String dateStr, String timeStr);
}
