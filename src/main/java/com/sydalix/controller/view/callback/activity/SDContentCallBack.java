package com.sydalix.controller.view.callback.activity;

/**
 * 描述:SD卡内容回调接口
 */

public interface SDContentCallBack {
    void refreshJpgPhotoData();

    void refreshDngPhotoData();

    void refreshVideoData();

    /**
     * count is the number of items loaded; -1 means nothing more to load and 0 a failure.
     */
    void loadComplete(int count);

    void startFolderActivity();

    void startFileActivity();
}
