package com.sydalix.controller.view.callback.activity;

/**
 * 描述:相机参数设置回调接口
 */

public interface CameraParamsSetingCallBack {
    /**
     * index is the option that was applied; a failure carries no detail.
     */
    void setSuccess(int index);
    void setFailure();
}
