package com.sydalix.controller.view.callback;

/**
 * CameraActivity和Fragment回调接口
 */

public interface FragmentCallBack {
    /**
     * nextModeId is the shoot mode to switch to; isPlayVoice tells the implementer whether to play
     * sound.
     */
    void switchShootMode(int nextModeId, boolean isPlayVoice);

    void startSettingActivity();

    void startPhotoActivity();

    void cancel();

    void getCameraParameter();

    void setParameterIconClickState(boolean isClickable, boolean isClick);

    void setEXAndWBSycn(boolean enableRefresh);
}
