/*
 * Callbacks for select-button text, starting the download manager screen, and notifying data
 * changes.
 */
package com.sydalix.controller.view.callback.activity;

/**
 * 文件管理页面回调接口
 */
public interface FileActivityCallBack {
    void refershSelectButton(String string);
    void startDownLoadmanagerActivity();
    void notifyData();
}
