package com.sydalix.controller.view.callback.fragment;

/**
 * Shutter/ISO回调接口
 */

public interface ExposureCallback {
    void updateDataView();

    void getCameraParameter();

    void setParameterIcon();

    void setParameterSycn();

    /**
     * ISO bounds are passed as strings, minimum first.
     */
    void setIsoRange(String minISO, String maxISO);
}
