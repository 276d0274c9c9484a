/*
 * Abstract base for fragments that report to a host through one FragmentCallBack stored by
 * setCallBack. Subclasses must implement data refresh and media-player reset; every other hook
 * does nothing unless a subclass overrides it.
 */
package com.sydalix.controller.view.fragment;

import android.support.v4.app.Fragment;

import com.sydalix.controller.view.callback.FragmentCallBack;

public abstract class BaseFragment extends Fragment {
    protected FragmentCallBack mCallBack;

    public abstract void updataFragmentData();

    public abstract void resetMediaPlayer();

    public void setCallBack(FragmentCallBack CallBack) {
        mCallBack = CallBack;
    }


    public void refreshSycnEvUI() {
    }

    public void setLapsePhotoCount() {
    }

    public void setPhotoCount() {

    }

    public void setRecordingTime() {
    }

    public void setGlobalPreviewState(boolean State) {
    }

    public void changeShootState(int CameraMode, int ShootState) {
    }

    public void changeShootMode() {
    }
}
