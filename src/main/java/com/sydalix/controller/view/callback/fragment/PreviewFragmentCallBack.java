/*
 * Callbacks to notify data and pass shutter angle and ISO strings.
 */
package com.sydalix.controller.view.callback.fragment;

/**
 * 描述:预览模式Fragment回调接口
 */

public interface PreviewFragmentCallBack {

    void notifyData();

    void updateShutterAngleAndIso(String shutterAngle, String iso);
}
