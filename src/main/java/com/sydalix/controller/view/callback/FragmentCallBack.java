package com.sydalix.controller.view.callback;

/**
 * CameraActivity和Fragment回调接口
 */

public interface FragmentCallBack {
    /**
     * nextModeId is the shoot mode to switch to; cutFlow also applies its video size and, if that
     * changed, restarts the preview players.
     */
    void switchShootMode(int nextModeId, boolean cutFlow);

    void startSettingActivity();

    void startPhotoActivity();

    void cancel();

    void getCameraParameter();

    void setParameterIconClickState(boolean isClickable, boolean isClick);

    void setEXAndWBSycn(boolean enableRefresh);
}
