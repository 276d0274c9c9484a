/*
 * Callbacks passing strings for select-button text, format result, formatting progress and format
 * errors, plus a no-argument data notification.
 */
package com.sydalix.controller.view.callback.activity;

/**
 * 描述: SD卡格式化回调接口
 */

public interface SDFormatCallBack {
    void refershSelectButton(String string);

    void displayFormatSdResult(String string);

    void displayFormatingSd(String string);

    void displayFormatErrorInfo(String string);

    void notifyData();
}
