package com.sydalix.controller.view.callback.activity;

/**
 * 描述: 模板回调接口
 */

public interface TemplateCallBack {
    void setSuccess(int index);

    void setFailure();

    /**
     * delState is true when the selected templates were deleted.
     */
    void displayDelState(boolean delState);
}
