package com.sydalix.controller.view.callback.activity;

/**
 * 描述: 模板回调接口
 */

public interface TemplateCallBack {
    void setSuccess(int id);

    void setFailure();

    /**
     * isClick carries the delete control's current state.
     */
    void displayDelState(boolean isClick);
}
