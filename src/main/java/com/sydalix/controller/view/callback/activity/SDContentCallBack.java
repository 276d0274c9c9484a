package com.sydalix.controller.view.callback.activity;

/**
 * 描述:SD卡内容回调接口
 */

public interface SDContentCallBack {
    void refreshJpgPhotoData();

    void refreshDngPhotoData();

    void refreshVideoData();

    /**
     * JPG, DNG and video lists refresh separately; id tells which load finished.
     */
    void loadComplete(int id);

    void startFolderActivity();

    void startFileActivity();
}
