/*
 * Shows a stitched panorama from six camera streams. onCreateView loads calibration parameters and
 * preview URLs for cameras 1 to 6 into the StitchView, and wires a button that switches its mode.
 * onResume resets the mode to 0 and starts a handler poll. The poll resumes the view once the
 * heartbeat reports an idle preview state. onPause pauses the view, stops data pulling and cancels
 * any queued poll, so the handler, StitchView and button state must stay consistent across the
 * lifecycle.
 */
package com.sydalix.controller.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydalix.controller.R;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.fragment.PreviewFragmentCallBack;
import com.sydalix.videoplayer.view.StitchView;

public class PanoramaPreviewFragment extends BasePreviewFragment implements PreviewFragmentCallBack {
    private FrameLayout mFrameLayout;
    private LinearLayout mLinearLayout;
    private StitchView mStitchView = null;
    private ImageView btnSwitch = null;
    private boolean isBoolen = true;
    private ViewGroup.LayoutParams layout = null;
    private final int INIT_PLAYER_DATA = 100;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_panorama, container, false);

        String[] params = new String[6];
        // check calibration parameters.
        int checkCount = 0;
        for (int i = 0; i < params.length; i++) {
            params[i] = CameraManager.getCalibrationParameterById(i + 1);
            // A parameter shorter than 10 characters counts as missing. The toast shows only when
            // all six are missing, so with 5 short parameters checkCount is 5 and nothing is
            // shown.
            if (params[i].length() < 10) {
                checkCount++;
            }
        }
        if (checkCount == 6) {
            Util.showToast(R.string.camera_uncalibrated);
        }

        mStitchView = (StitchView) view.findViewById(R.id.stitchView);
        btnSwitch = (ImageView) view.findViewById(R.id.btn_switch);
        mFrameLayout = (FrameLayout) view.findViewById(R.id.layout_frame);

        // Both arrays are filled in the same order, so index i refers to camera i + 1 in each of
        // them.
        mStitchView.setInput(params, getCameraUrls());

        layout = mStitchView.getLayoutParams();

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 changes to 1 and any other mode changes to 0, and the icon is swapped
                // alongside so it reflects the current mode.
                if (mStitchView.getMode() == 0) {
                    mStitchView.setMode(1);
                    btnSwitch.setImageResource(R.mipmap.btn_switch2);
                } else {
                    mStitchView.setMode(0);
                    btnSwitch.setImageResource(R.mipmap.btn_switch1);
                }
            }
        });

        return view;
    }

    /**
     * Camera ids start at 1, matching the ids used for the calibration parameters.
     */
    private String[] getCameraUrls() {
        String[] urls = new String[6];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = CameraManager.getCameraPreviewUrl(i + 1);
        }
        return urls;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the poll that later resumes the stitch view.
        mHandler.sendEmptyMessage(INIT_PLAYER_DATA);
        // Each resume sets the icon and mode back to their starting pair, so a mode left at 1
        // before pausing does not keep the wrong icon.
        btnSwitch.setImageResource(R.mipmap.btn_switch1);
        mStitchView.setMode(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        mStitchView.onPause();
        DataManager.getInstance().stopPullingFlow();
        // Cancelling the queued poll keeps a delayed message from resuming the StitchView after it
        // has been paused.
        if (mHandler.hasMessages(INIT_PLAYER_DATA)) {
            mHandler.removeMessages(INIT_PLAYER_DATA);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_PLAYER_DATA:
                    // Needs an attached activity, because getActivity() is dereferenced when each
                    // poll runs.
                    String CameraState = HeartBeat.getInstance(getActivity().getApplicationContext()).getHeartBeatData().mBusinussState.Preview;
                    if (CameraState != null && CameraState.contains("Idle")) {
                        mStitchView.onResume();
                    } else {
                        // Clearing pending messages before queueing keeps at most one poll
                        // waiting, even if onResume has already sent one.
                        if (mHandler.hasMessages(INIT_PLAYER_DATA)) {
                            mHandler.removeMessages(INIT_PLAYER_DATA);
                        }
                        // The state is checked again every 1000 ms, with no retry limit, until the
                        // preview is idle or onPause cancels the poll.
                        mHandler.sendEmptyMessageDelayed(INIT_PLAYER_DATA, 1000);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void initData() {
    }

    @Override
    public void notifyData() {
    }

    @Override
    public void updateShutterAngleAndIso(String ShutterAngle, String Iso) {
    }

    @Override
    public void setCameraPreviewState(int state) {
    }

    @Override
    public void refreshSdState() {
    }

    @Override
    public void resetMediaPlayer() {
    }

    @Override
    public void updateFragment() {
    }
}
