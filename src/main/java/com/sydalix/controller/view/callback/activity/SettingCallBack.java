/*
 * Callbacks for the settings screen: showing the SD format and SD content views, reporting update
 * state as failure text, success or an int progress, notifying data, and opening other screens,
 * where startCameraParamsSetingActivity carries the item index, title, current selection and
 * option array.
 */
package com.sydalix.controller.view.callback.activity;

/**
 * 描述：Setting页面回调接口
 */

public interface SettingCallBack {
    void displaySDFormatUI();

    void displaySDContentUI();

    void updating();

    void updateFail(String string);

    void updateSucceed();

    void updateAPP();

    void updateFirmware();

    void displayUpdateProgress(int progress);

    void notifyData();

    void startCameraParamsSetingActivity(int itemIndex, String itemTitle, int currentSelectIndex, String[] array);

    void startTemplateActivity();

    void startCameraTimeActivity();

}
