/*
 * Abstract base for preview fragments that report through a PreviewCallBack, which stays null
 * until setCallBack is called. Subclasses supply SD-state refresh, media-player reset, fragment
 * update and preview-state handling.
 */
package com.sydalix.controller.view.fragment;

import android.support.v4.app.Fragment;

import com.sydalix.controller.view.callback.PreviewCallBack;

public abstract class BasePreviewFragment extends Fragment {
    protected PreviewCallBack mCallBack = null;

    /* 刷新SD卡状态 */
    public abstract void refreshSdState();

    public abstract void resetMediaPlayer();

    public void setCallBack(PreviewCallBack CallBack) {
        mCallBack = CallBack;
    }

    public abstract void updateFragment();


    public abstract void setCameraPreviewState(int State);
}
