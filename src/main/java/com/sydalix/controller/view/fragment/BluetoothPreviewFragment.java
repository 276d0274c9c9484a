/*
 * Shows a grid of lenses whose per-item selection state lives in the LensPreviewData list from
 * BluetoothPreviewPresenter, drawn by PreviewAdapter. A tap selects one lens, stores its 1-based
 * index in GlobalSettings and reports it through mCallBack. The tap is ignored while the camera
 * setting state is SHOOT_STATE or the lens is already marked selected. setCameraPreviewState
 * rewrites every item's state for one of three modes, and notifyData redraws the grid and asks the
 * callback to refresh. The presenter follows the fragment's onResume and onPause, and mCallBack
 * must be set before any tap or notifyData.
 */
package com.sydalix.controller.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.LensPreviewData;
import com.sydalix.controller.presenter.fragment.BluetoothPreviewPresenter;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.view.adapter.PreviewAdapter;
import com.sydalix.controller.view.callback.fragment.PreviewFragmentCallBack;

import java.util.List;

/**
 * 蓝牙模式下镜头预览界面
 */
public class BluetoothPreviewFragment extends BasePreviewFragment implements PreviewFragmentCallBack {

    private GridView mGridView = null;
    private PreviewAdapter mAdapter = null;
    private List<LensPreviewData> mLensData = null;
    private BluetoothPreviewPresenter mPresenter = null;
    /**
     * Last mode passed to setCameraPreviewState; -1 matches no handled case, so the first call
     * with 0, 1 or 2 is applied rather than skipped.
     */
    private int mCurPreviewMode = -1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buletooth_preview, container, false);
        // Created before initData, which reads the lens list from the presenter.
        mPresenter = new BluetoothPreviewPresenter(getActivity(), this);
        initView(view);
        initData();
        setListener();


        return view;
    }

    private void initView(View view) {
        mGridView = (GridView) view.findViewById(R.id.buletooth_lens_grid_view);
    }

    private void initData() {
        mLensData = mPresenter.getLensData();
        mAdapter = new PreviewAdapter(getActivity(), mLensData, PreviewAdapter.BULETOOTH_MODE);
        mGridView.setAdapter(mAdapter);
    }


    /* 设置监听 */
    private void setListener() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Lens selection is ignored while shooting.
                if (GlobalSettings.getInstance().getCameraSettingState() == GlobalSettings.SHOOT_STATE)
                    return;
                // A lens already in SELECT_STATE or SELECT_SYNC is not selected again, so no
                // duplicate selectLens call is made.
                if (mLensData.get(position).getLensPreviewState() == LensPreviewData.SELECT_STATE || mLensData.get(position).getLensPreviewState() == LensPreviewData.SELECT_SYNC) {
                    return;
                }
                setItemSelect(position);
                // Grid positions are 0-based but the camera index is 1-based: tapping the third
                // cell (position 2) stores and sends 3.
                GlobalSettings.getInstance().setCameraIndex(position + 1);
                mCallBack.selectLens(position + 1);
            }

        });
    }

    /* 设置选中效果 */
    private void setItemSelect(int index) {
        // Exactly one item ends in SELECT_STATE and every other item becomes SELECT_NONE.
        for (int i = 0; i < mLensData.size(); i++) {
            if (index == i) {
                mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_STATE);
            } else {
                mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_NONE);
            }
        }
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        mPresenter.onresume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mPresenter.onPause();
        super.onPause();
    }

    /* 设置相机预览状态 */
    @Override
    public void setCameraPreviewState(int state) {
        // A repeated state is skipped with no redraw. An unhandled state still updates
        // mCurPreviewMode and redraws, but leaves the items unchanged.
        if (mCurPreviewMode != state) {
            mCurPreviewMode = state;
            switch (state) {
                /* 全部镜头恢复默认状态 */
                case 0: {
                    for (int i = 0; i < mLensData.size(); i++) {
                        mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_NONE);
                    }
                }
                break;
                /* 仅选中当前镜头 */
                case 1: {
                    for (int i = 0; i < mLensData.size(); i++) {
                        // Converts the 1-based global index back to a position: index 2 selects
                        // item 1. An index of 0 or past the list end leaves every item
                        // SELECT_NONE.
                        if (i == GlobalSettings.getInstance().getCameraIndex() - 1) {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_STATE);
                        } else {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_NONE);
                        }
                    }
                }
                break;
                /* 第一个镜头状态为2，其余镜头状态为1 */
                case 2: {
                    for (int i = 0; i < mLensData.size(); i++) {
                        if (i == 0) {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_SYNC);
                        } else {
                            mLensData.get(i).setLensPreviewState(LensPreviewData.SELECT_STATE);
                        }
                    }
                }
                break;
                default:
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
    }

    @Override
    public void updateFragment() {
    }

    @Override
    public void updateShutterAngleAndIso(String ShutterAngle, String Iso) {
    }


    @Override
    public void notifyData() {
        // Redraws the grid first, then lets the host refresh its own data.
        mAdapter.notifyDataSetChanged();
        mCallBack.refreshData();
    }
}
