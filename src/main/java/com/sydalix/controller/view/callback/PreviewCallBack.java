/*
 * Callbacks to refresh data, show or hide frame rate by flag, and select a lens position.
 */
package com.sydalix.controller.view.callback;

/**
 * 描述:预览模式回调接口
 */
public interface PreviewCallBack {

    void refreshData();

    void displayFrameRate(boolean isVisibility);

    void selectLens(int position);

}
