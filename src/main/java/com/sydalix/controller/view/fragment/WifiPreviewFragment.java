/*
 * Shows live previews of six camera lenses in a grid and lets the user either select a lens or
 * zoom one tapped lens into a larger single-lens view. Playback starts from a Handler message that
 * checks the heartbeat's preview state, retries every second until that state contains "Idle", and
 * then points each lens's texture view at its RTSP URL. Item taps either mark a lens selected, or
 * run a scale-and-move animation on the tapped view while fading the others. While the animation
 * runs, AnimatorRunning blocks further taps. The presenter supplies the lens list shared with the
 * adapter, and sends ISO and shutter values back through updateShutterAngleAndIso while
 * single-lens parameter polling is on.
 */
package com.sydalix.controller.view.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.model.bean.LensPreviewData;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.presenter.fragment.WifiPreviewPresenter;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.activity.CameraActivity;
import com.sydalix.controller.view.adapter.PreviewAdapter;
import com.sydalix.controller.view.callback.fragment.PreviewFragmentCallBack;

import java.util.List;

public class WifiPreviewFragment extends BasePreviewFragment implements PreviewFragmentCallBack, Constans {

    /**
     * Number of grid cells that the animation and player loops walk; these loops index adapter
     * items 0 to 5 directly, not mLensData.size().
     */
    private final int CAMERA_COUNT = 6;
    /**
     * Message code for the player startup check handled by mHandler.
     */
    private final int INIT_PLAYER_DATA = 100;

    private GridView mGridView = null;
    private ImageView mLensIndexIcon = null;
    private LinearLayout mlayoutSingleLens = null;
    private PreviewAdapter mAdapter = null;
    private List<LensPreviewData> mLensData = null;

    private TextView mSingleIso = null;
    private TextView mSingleShutterAngle = null;
    private TextView mSingleShutterTitle = null;

    /**
     * True while one lens is zoomed; item taps toggle it, and onResume restarts parameter polling
     * when it is set.
     */
    private boolean mSingleLensPreviewState = false;
    /**
     * Grid position of the zoomed lens, read by both animations and setSingleLensInfo; it stays -1
     * until the first zoom.
     */
    private int mClickIndex = -1;
    /**
     * Translation offsets computed at zoom-in and replayed in reverse by endSingleLensPreview, so
     * the view returns to the spot it left.
     */
    private int mSingleLensX = 0;
    private int mSingleLensY = 0;

    private WifiPreviewPresenter mPresenter = null;

    /**
     * Last mode applied by setCameraPreviewState; starting at -1 makes the first call always
     * apply.
     */
    private int mCurPreviewMode = -1;
    private TextView mSingleLens = null;

    /**
     * Set before a zoom-in or zoom-out animation and cleared in its end listener, so taps during
     * the 300 ms run are ignored.
     */
    private boolean AnimatorRunning = false;
    /**
     * The first resume delays the first startup check by 500 ms; later resumes check at once.
     */
    private boolean isFirstLoad = true;
    /**
     * Screen width in pixels, used to centre the zoomed lens horizontally.
     */
    private int mScreenWidth = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_preview, container, false);
        // The presenter must exist before initData, which takes the lens list from it.
        mPresenter = new WifiPreviewPresenter(getActivity(), this);
        initView(view);
        initData();
        setListener();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = wm.getDefaultDisplay().getWidth();
        mSingleLensPreviewState = false;
        if (mCallBack != null) {
            mCallBack.displayFrameRate(true);
        }

        return view;
    }

    private void initView(View view) {
        mGridView = (GridView) view.findViewById(R.id.lens_grid_view);
        mLensIndexIcon = (ImageView) view.findViewById(R.id.lens_index_icon);
        mlayoutSingleLens = (LinearLayout) view.findViewById(R.id.single_lens_preview_info);
        mSingleLens = (TextView) view.findViewById(R.id.single_lens);
        mSingleIso = (TextView) view.findViewById(R.id.single_iso_value);
        mSingleShutterAngle = (TextView) view.findViewById(R.id.single_shutterAngle);
        mSingleShutterTitle = (TextView) view.findViewById(R.id.single_shutter_title);
    }

    private void initData() {
        // The adapter and this fragment share this same list object, so state changes made here
        // show after notifyDataSetChanged.
        mLensData = mPresenter.getLensData();
        mAdapter = new PreviewAdapter(getActivity(), mLensData);
        mGridView.setAdapter(mAdapter);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_PLAYER_DATA: {
                    // Streams start only when the latest heartbeat's preview state contains
                    // "Idle"; a null or other state reschedules the check for one second later.
                    String CameraState = HeartBeat.getInstance(getActivity().getApplicationContext()).getHeartBeatData().mBusinussState.Preview;
                    if (CameraState != null && CameraState.contains("Idle")) {
                        CameraActivity.mCurTime = System.currentTimeMillis();
                        isFirstLoad = false;
                        mediaPlayerOnResume();
                    } else {
                        // Removing any queued copy before posting keeps at most one check pending,
                        // so calls from onResume and resetMediaPlayer do not stack up retry loops.
                        if (mHandler.hasMessages(INIT_PLAYER_DATA)) {
                            mHandler.removeMessages(INIT_PLAYER_DATA);
                        }
                        mHandler.sendEmptyMessageDelayed(INIT_PLAYER_DATA, 1000);
                    }
                    break;
                }
            }
        }
    };

    private void setListener() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Three cases follow. A plain select happens only when not in shoot state, the
                // lens is neither SELECT_STATE nor SELECT_SYNC, and nothing is zoomed. A tap while
                // zoomed zooms out. Any other tap zooms in, which covers tapping an already
                // selected lens or any lens in shoot state.
                if (GlobalSettings.getInstance().getCameraSettingState() != GlobalSettings.SHOOT_STATE
                        && mLensData.get(position).getLensPreviewState() != LensPreviewData.SELECT_STATE
                        && mLensData.get(position).getLensPreviewState() != LensPreviewData.SELECT_SYNC
                        && !mSingleLensPreviewState) {//镜头未被选中且不在放大预览时，直接选中该镜头
                    setItemSelect(position);
                    // Camera indexes passed on are 1-based, while grid positions are 0-based.
                    GlobalSettings.getInstance().setCameraIndex(position + 1);
                    mCallBack.selectLens(position + 1);
                } else if (mSingleLensPreviewState) {//已经是镜头放大形式的预览
                    if (!AnimatorRunning) {
                        AnimatorRunning = true;
                        mCallBack.displayFrameRate(true);
                        mSingleLensPreviewState = false;
                        // Parameter polling only runs while a lens is zoomed.
                        mPresenter.stopGetParameter();
                        mlayoutSingleLens.setVisibility(View.INVISIBLE);
                        mAdapter.setSingleLensPreviewState(mSingleLensPreviewState);
                        endSingleLensPreview();
                    }
                } else {
                    if (!AnimatorRunning) {//动画播放
                        // In shoot state the tapped lens also becomes the current camera before it
                        // zooms.
                        if (GlobalSettings.getInstance().getCameraSettingState() == GlobalSettings.SHOOT_STATE) {
                            mCallBack.selectLens(position + 1);
                            GlobalSettings.getInstance().setCameraIndex(position + 1);
                        }
                        AnimatorRunning = true;
                        mClickIndex = position;
                        mSingleLensPreviewState = true;
                        mPresenter.startGetParameter();
                        mCallBack.displayFrameRate(false);
                        mAdapter.setSingleLensPreviewState(mSingleLensPreviewState);
                        setSingleLensInfo();
                        int location[] = new int[2];
                        // The first cell's screen x is treated as the grid's offset from the
                        // screen edge in the formula below.
                        mAdapter.getItemViewById(0).getLocationOnScreen(location);
                        int x = location[0];
                        // If the tapped view is null, the offsets keep their values from the
                        // previous zoom.
                        if (mAdapter.getItemViewById(position) != null) {
                            int Width = mAdapter.getItemViewById(position).getWidth();
                            //计算相机缩放移动距离  屏幕中间位置 - view宽度一半 - 当前相机到屏幕边缘的移动距离
                            int X1 = mScreenWidth / 2 - Width / 2 - Math.abs(x);
                            // Example: screen 1080, cell width 300, first cell at x 40 gives X1 =
                            // 540 - 150 - 40 = 350; with the cell at getX 360, mSingleLensX = -10,
                            // so it moves 10 px left.
                            mSingleLensX = (int) (X1 - mAdapter.getItemViewById(position).getX());
                            // Target top is 150 dp on phones or 230 dp on tablets, converted to
                            // pixels, and mSingleLensY is the distance from the view's current y.
                            int y = 150;
                            if (Util.isPad()) {
                                y = 230;
                            }
                            mSingleLensY = (int) (Util.dip2px(y) - mAdapter.getItemViewById(position).getY());
                        }
                        startSingleLensPreview();
                    }
                }
            }
        });
    }

    /**
     * Marks exactly the lens at index SELECT_STATE and every other lens SELECT_NONE, then redraws
     * the grid.
     */
    private void setItemSelect(int index) {
        for (int i = 0; i < mLensData.size(); i++) {
            if (index == i) {
                mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_STATE);
            } else {
                mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_NONE);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void endSingleLensPreview() {
        // Reverses the zoom. The zoomed view goes from its stored offsets and 2.5x scale back to 0
        // and 1x over 300 ms, with its histogram hidden. Every other cell fades back in over 500
        // ms.
        for (int j = 0; j < CAMERA_COUNT; j++) {
            if (j == mClickIndex) {
                mAdapter.getItemViewById(j).clearAnimation();
                mAdapter.getItemTexttureViewById(j).setHistogrammVisible(false);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "translationX", mSingleLensX, 0),
                        ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "translationY", mSingleLensY, 0),
                        ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "scaleX", 2.5f, 1.0f),
                        ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "scaleY", 2.5f, 1.0f)
                );
                set.setDuration(300).start();
                // The listener is attached right after start. The end callback comes on a later
                // frame, when it clears AnimatorRunning and lets taps through again.
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        AnimatorRunning = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

            } else {
                // Fades the other cells back in from fully transparent.
                ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "alpha", 0, 1).setDuration(500).start();
            }
        }
    }

    private void setSingleLensInfo() {
        mlayoutSingleLens.setVisibility(View.VISIBLE);
        // Fills the info panel for mClickIndex, so mClickIndex must be set before this call.
        mLensIndexIcon.setBackgroundResource(mLensData.get(mClickIndex).getIcon());
        int TotalSize = mLensData.get(mClickIndex).getSdTotalSize();
        int UserSize = mLensData.get(mClickIndex).getSdUseSize();
        // Free space percent is (1 - used/total) * 100; for example, total 64 and used 56 give
        // 12.5, below 15, so the text turns red. A total of 0 skips the division and stays gray.
        if (TotalSize != 0 && ((1.0f - UserSize / (float) TotalSize) * 100) < 15) {
            mSingleLens.setTextColor(Util.getColorById(R.color.color_red));
        } else {
            mSingleLens.setTextColor(Util.getColorById(R.color.color_text_gray));
        }

        mSingleLens.setText(mLensData.get(mClickIndex).getMemoryCapacity());
    }

    /**
     * Zoom-in: the tapped view moves by the stored offsets, scales to 2.5x over 300 ms and shows
     * its histogram, while every other cell fades out over 200 ms.
     */
    private void startSingleLensPreview() {
        for (int j = 0; j < CAMERA_COUNT; j++) {
            if (j == mClickIndex) {
                mAdapter.getItemViewById(j).clearAnimation();
                mAdapter.getItemTexttureViewById(j).setHistogrammVisible(true);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "translationX", 0,
                        mSingleLensX), ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "translationY", 0,
                        mSingleLensY), ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "scaleX", 1.0f,
                        2.5f), ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "scaleY", 1.0f,
                        2.5f));

                set.setDuration(300).start();
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        AnimatorRunning = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

            } else {
                ObjectAnimator.ofFloat(mAdapter.getItemViewById(j), "alpha", 1, 0).setDuration(200).start();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume schedules a startup check, so streams restart only after the camera reports
        // Idle again.
        if (isFirstLoad) {
            mHandler.sendEmptyMessageDelayed(INIT_PLAYER_DATA, 500);
        } else {
            mHandler.sendEmptyMessage(INIT_PLAYER_DATA);
        }
        // Clears the set-fps flag each time the fragment resumes.
        if (GlobalSettings.getInstance().isSetFps()) {
            GlobalSettings.getInstance().setSetFps(false);
        }
        // onPause stopped parameter polling, so it is restarted here if a lens is still zoomed.
        if (mSingleLensPreviewState) {
            mPresenter.startGetParameter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Streams are stopped and any pending startup check is cancelled, so playback cannot
        // restart while the fragment is paused.
        mediaPlayerOnPause();
        if (mHandler.hasMessages(INIT_PLAYER_DATA)) {
            mHandler.removeMessages(INIT_PLAYER_DATA);
        }
        mPresenter.stopGetParameter();
    }

    /**
     * Pauses each of the six texture views and then stops the flow pulling; it does nothing if the
     * adapter has not been built yet.
     */
    private void mediaPlayerOnPause() {
        if (mAdapter != null) {
            for (int i = 0; i < CAMERA_COUNT; i++) {
                mAdapter.getItemTexttureViewById(i).onPause();
            }
            DataManager.getInstance().stopPullingFlow();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops parameter polling before the fragment is torn down.
        mPresenter.stopGetParameter();
        super.onDestroy();
    }

    private void mediaPlayerOnResume() {
        if (mAdapter != null) {
            for (int i = 0; i < CAMERA_COUNT; i++) {
                String strUrl = getCameraUrl(i + 1);
                // A URL containing "no_ip" is skipped, so that cell's player gets no URI and is
                // not resumed.
                if (!strUrl.contains("no_ip")) {
                    mAdapter.getItemTexttureViewById(i).setVideoUri(strUrl);
                    mAdapter.getItemTexttureViewById(i).onResume();
                }
            }
        }
    }

    private String getCameraUrl(int index) {
        return "rtsp://" + CameraManager.getLensIp(index) + ":" + "8554" + "/"
                + "preview" + "/";
    }

    @Override
    public void setCameraPreviewState(int state) {
        // A repeated mode is ignored. Mode 0 clears every lens. Mode 1 selects only the current
        // camera (1-based index minus 1). Mode 2 marks lens 0 SELECT_SYNC and all others
        // SELECT_STATE. Any other value is still recorded and redraws with the data unchanged.
        if (mCurPreviewMode != state) {
            mCurPreviewMode = state;
            switch (state) {
                case 0:
                    for (int i = 0; i < mLensData.size(); i++) {
                        mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_NONE);
                    }
                    break;
                case 1:
                    for (int i = 0; i < mLensData.size(); i++) {
                        if (i == GlobalSettings.getInstance().getCameraIndex() - 1) {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_STATE);
                        } else {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_NONE);
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < mLensData.size(); i++) {
                        if (i == 0) {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_SYNC);
                        } else {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_STATE);
                        }
                    }
                    break;
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshSdState() {
        mPresenter.refreshSdState();
    }

    @Override
    public void resetMediaPlayer() {
        // Stops all streams, then schedules the Idle check after 500 ms, which restarts them once
        // the camera is ready.
        mediaPlayerOnPause();
        mHandler.sendEmptyMessageDelayed(INIT_PLAYER_DATA, 500);
    }

    @Override
    public void updateFragment() {
        // The presenter refreshes the shared lens data; it is redrawn through notifyData.
        mPresenter.updateData();
    }

    @Override
    public void notifyData() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateShutterAngleAndIso(String ShutterAngle, String Iso) {
        // The title reads shutter angle in video mode and shutter otherwise; both values are shown
        // as given.
        if (GlobalSettings.getInstance().getCameraMode() == CAMERA_MODE_VIDEO) {
            mSingleShutterTitle.setText(Util.getStringById(R.string.shutter_angle));
        } else {
            mSingleShutterTitle.setText(Util.getStringById(R.string.shutter));
        }
        mSingleIso.setText(Iso);
        mSingleShutterAngle.setText(ShutterAngle);
    }

}
