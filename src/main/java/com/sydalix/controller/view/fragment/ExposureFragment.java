/*
 * Panel for exposure settings: pickers for exposure mode, ISO, EV, a second all-EV picker and
 * shutter angle, plus dialogs for a specific shutter angle and an ISO range. ExposurePresenter
 * holds the values. User picks go to its send methods, and updateDataView copies its indices back
 * into the pickers. switchParameterUI stores the mode in the presenter and shows the rows that
 * mode uses; it sends a mode command only when the user chose the mode. GlobalSettings camera
 * mode, shutter mode and sync EV decide labels and shutter controls, while mCallBack carries close
 * and parameter requests to the host.
 */
package com.sydalix.controller.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.fragment.ExposurePresenter;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.sydalix.controller.view.animation.PickerView;
import com.sydalix.controller.view.callback.fragment.ExposureCallback;
import com.sydalix.controller.view.dialog.ISORangeDialog;
import com.sydalix.controller.view.dialog.ShutterAngleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExposureFragment extends BaseFragment implements ExposureCallback, Constans {

    private PickerView mPvISO = null;
    private PickerView mPvEV = null;
    private PickerView mPvAllEv = null;
    private PickerView mPvShutterAngle = null;
    private PickerView mPvExposureMode = null;
    private String[] mExposureMode = null;

    private LinearLayout mLayoutManual = null;
    private LinearLayout mLayoutAuto = null;
    private Button mBtnClose = null;
    private ExposurePresenter mPresenter = null;
    private TextView mShutterAngleOrShutter = null;
    private Button mBtShutterClick = null;
    private Button mBtIsoRangeClick = null;

    private View mLayoutAllEv = null;
    private View mLayoutIso = null;
    private View mLayoutShutter = null;
    private View mLayoutIsoRange = null;
    private View mLine1;
    private View mLine2;

    private TextView mTvEvTitle = null;
    private TextView mTvAllEvTitle = null;
    private TextView mTvIsoMax = null;
    private TextView mTvIsoMin = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exposure, container, false);
        // Must exist before initData, which loads picker data from the presenter and reads its
        // indices through updateDataView.
        mPresenter = new ExposurePresenter(getActivity(), this);
        initView(view);
        initData();
        setListener();
        return view;
    }

    @Override
    public void onResume() {
        // The label reads shutter angle only in video mode with SHUTTER_ANGLE_MODE; every other
        // combination shows the plain shutter label. It is checked on each resume rather than once
        // at creation.
        if (GlobalSettings.getInstance().getCameraMode() == CAMERA_MODE_VIDEO) {
            if (GlobalSettings.getInstance().getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE) {
                mShutterAngleOrShutter.setText(R.string.shutter_angle);
            } else {
                mShutterAngleOrShutter.setText(R.string.shutter);
            }
        } else {
            mShutterAngleOrShutter.setText(R.string.shutter);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Tells the presenter to stop fetching camera parameters before the pause completes.
        mPresenter.stopGetCameraParameter();
        super.onPause();
    }

    /* 初始化相关View */
    private void initView(View view) {
        mPvISO = (PickerView) view.findViewById(R.id.exposure_iso);
        mPvEV = (PickerView) view.findViewById(R.id.exposure_ev);
        mPvAllEv = (PickerView) view.findViewById(R.id.all_ev);
        mPvShutterAngle = (PickerView) view.findViewById(R.id.exposure_shutter_angle);
        mPvExposureMode = (PickerView) view.findViewById(R.id.exposure_mode);
        mLayoutManual = (LinearLayout) view.findViewById(R.id.layout_manual);
        mLayoutAuto = (LinearLayout) view.findViewById(R.id.layout_auto);
        mBtnClose = (Button) view.findViewById(R.id.btn_close);
        mBtShutterClick = (Button) view.findViewById(R.id.shutter_click);
        mLayoutIsoRange = view.findViewById(R.id.layout_iso_range);
        mShutterAngleOrShutter = (TextView) view.findViewById(R.id.shutter_angle_or_shutter);
        mLayoutAllEv = view.findViewById(R.id.layout_all_ev);
        mLayoutIso = view.findViewById(R.id.layout_iso);
        mLayoutShutter = view.findViewById(R.id.layout_shutter);
        mBtIsoRangeClick = (Button) view.findViewById(R.id.iso_range_click);
        mLine1 = view.findViewById(R.id.layout_line1);
        mLine2 = view.findViewById(R.id.layout_line2);
        mTvEvTitle = (TextView) view.findViewById(R.id.ev_title);
        mTvAllEvTitle = (TextView) view.findViewById(R.id.all_ev_title);
        mTvIsoMax = (TextView) view.findViewById(R.id.ios_max);
        mTvIsoMin = (TextView) view.findViewById(R.id.ios_min);

        // Both EV titles get the sync EV text only if sync EV is on at creation; refreshSycnEvUI
        // and a user switch to manual mode later reset them to the plain EV text.
        String strEvText = Util.getStringById(R.string.str_ev);
        if (GlobalSettings.getInstance().getSycnEv() == GlobalSettings.SYCN_EV_ON) {
            strEvText = Util.getStringById(R.string.sycn_ev_text);
        }
        // Without SUPPORT_DNG_FUNCTION the ISO range row keeps its layout visibility.
        if (VersionUtil.SUPPORT_DNG_FUNCTION) {
            mLayoutIsoRange.setVisibility(View.VISIBLE);
        }
        mTvEvTitle.setText(strEvText);
        mTvAllEvTitle.setText(strEvText);
    }

    /* 初始化数据 */
    private void initData() {
        mExposureMode = Util.getStringArrayById(R.array.exposure_mode_show);
        // Each entry maps a picker index (the array position) to its display text.
        List<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < mExposureMode.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("pickerview_index", i);
            map.put("pickerview_value", mExposureMode[i]);
            arrayList.add(map);
        }
        mPvExposureMode.setData(arrayList);
        // This initial index is replaced when updateDataView selects the presenter's current mode.
        mPvExposureMode.setSelected(2);
        mPvISO.setData(mPresenter.getIsoData());
        mPvEV.setData(mPresenter.getEVData());
        // Both EV pickers get the same data, so one presenter EV index is valid for either.
        mPvAllEv.setData(mPresenter.getEVData());
        mPvShutterAngle.setData(mPresenter.getShutterAngleata());
        // Runs only after every picker has data, so the selections it makes apply to loaded lists.
        updateDataView();
    }

    /* 设置相关监听 */
    public void setListener() {

        /* 曝光模式点击事件 */
        mPvExposureMode.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                // The user chose this mode, so the mode command is sent.
                switchParameterUI(Index, true);
            }
        });

        /* ISO点击事件 */
        mPvISO.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                mPresenter.sendSetIso(Index, false);
            }
        });

        /* EV选择 */
        mPvEV.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                mPresenter.sendSetEv(Index, false);
            }
        });

        /* 全部EV选择 */
        mPvAllEv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                // Both EV pickers send the same command, so either one changes the single EV
                // value.
                mPresenter.sendSetEv(Index, false);
            }
        });

        /* 快门选择 */
        mPvShutterAngle.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                mPresenter.sendSetShutterAngle(Index, false);
            }
        });

        /* 点击关闭按钮 */
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.cancel();
            }
        });

        /* 快门设置 */
        mBtShutterClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strAngle = mPvShutterAngle.getTextContent();
                // Defaults to 1 when the picker text is null or empty. Otherwise the degree sign
                // is stripped, so "180°" gives 180; text with any other non-digit character makes
                // parseInt throw.
                int iAngle = 1;
                if (strAngle != null && strAngle.length() > 0) {
                    iAngle = Integer.parseInt(strAngle.replace("°", ""));
                }
                final ShutterAngleDialog ShutterDiglog = new ShutterAngleDialog(getContext(), iAngle);
                ShutterDiglog.setCallBack(new ShutterAngleDialog.ShutterDialogCallBack() {
                    @Override
                    public void onClickOK(int Angle) {
                        // The angle is shown as text, stored in the presenter as external and
                        // current angle, sent, and the view resynced. Because the resync shows the
                        // true value for angles that are not multiples of 30, an entry of 45 stays
                        // "45°".
                        mPvShutterAngle.setTextContent(Angle + "°");
                        mPresenter.setExternalShutterAngle(Angle);
                        mPresenter.setCurShutterAngle(Angle);
                        mPresenter.sendSetSpecificAngle(Angle);
                        updateDataView();
                    }

                    @Override
                    public void onClickCancel() {
                    }
                });
                ShutterDiglog.show();
            }
        });

        /* ISO档位范围设置 */
        mBtIsoRangeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the presenter's current max and min ISO indices.
                final ISORangeDialog dialog = new ISORangeDialog(getContext(), mPresenter.getIsoMaxIndex(), mPresenter.getIsoMinIndex());
                dialog.setDialogCallBack(new ISORangeDialog.ISORangeDialogCallBack() {
                    @Override
                    public void onClickOK(String MaxIso, String MinIso) {
                        // The dialog reports max first but the presenter takes min first, so the
                        // arguments are swapped here.
                        mPresenter.setISORange(MinIso, MaxIso);
                    }

                    @Override
                    public void onClickCancel() {
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void refreshSycnEvUI() {

        // Always restores the plain EV text, even when sync EV is on.
        String strEvText = Util.getStringById(R.string.str_ev);
        mTvEvTitle.setText(strEvText);
        mTvAllEvTitle.setText(strEvText);
        super.refreshSycnEvUI();
    }

    /* 根据Presenter中的数据更新界面 */
    @Override
    public void updateDataView() {
        mPvEV.setSelected(mPresenter.getEvIndex());
        mPvAllEv.setSelected(mPresenter.getEvIndex());

        // In S_MODE the ISO picker is left as it is; that mode hides the ISO row.
        if (mPresenter.getCurMode() != S_MODE) {
            mPvISO.setDrawText(false);
            mPvISO.setSelected(mPresenter.getIsoIndex());
        }


        // Outside video mode the shutter picker is updated in every mode except I_MODE, which
        // hides the shutter row. In video mode it is updated in every mode.
        if (GlobalSettings.getInstance().getCameraMode() != CAMERA_MODE_VIDEO) {
            if (mPresenter.getCurMode() != I_MODE) {
                mPvShutterAngle.setDrawText(false);
                mPvShutterAngle.setSelected(mPresenter.getShutterAngle());
            }
        } else {
            mPvShutterAngle.setDrawText(false);
            //快门模式为角度，而且数据非30整数倍，需要显示真值
            if (GlobalSettings.getInstance().getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE && mPresenter.getCurShutterAngle() % 30 != 0) {
                mPvShutterAngle.setTextContent(mPresenter.getCurShutterAngle() + "°");
                mPvShutterAngle.setBshowTruthValue(true);
            } else {
                mPvShutterAngle.setBshowTruthValue(false);
            }
            mPvShutterAngle.setSelected(mPresenter.getShutterAngle());
        }

        mPvExposureMode.setSelected(mPresenter.getCurMode());
        // Passes false so a resync from presenter data never sends a mode command back.
        switchParameterUI(mPresenter.getCurMode(), false);
    }

    @Override
    public void getCameraParameter() {
        mCallBack.getCameraParameter();
    }

    @Override
    public void setParameterSycn() {
        mCallBack.setEXAndWBSycn(false);
    }

    @Override
    public void setParameterIcon() {
        mCallBack.setParameterIconClickState(true, false);
    }

    @Override
    public void setIsoRange(String MinIso, String MaxIso) {
        // The presenter is created before initView, so a range reported before the views are found
        // is dropped here.
        if (mTvIsoMax == null || mTvIsoMin == null)
            return;
        mTvIsoMax.setText(MaxIso);
        mTvIsoMin.setText(MinIso);
    }

    /**
     * @param Mode     曝光模式索引
     * @param sendCmds 是否发送指令  true 发送  false 不发送
     */
    public void switchParameterUI(int Mode, boolean sendCmds) {
        // The mode is stored in the presenter first, even for values the switch does not handle.
        mPresenter.setCurMode(Mode);
        switch (Mode) {
            // Shows the ISO and shutter rows and hides the all-EV row. When the user chose the
            // mode, sync EV is turned off and both EV titles reset before the mode is sent.
            case EXPOSURE_MANUAL:
                showLine1(false);
                mLayoutAllEv.setVisibility(View.GONE);
                mLayoutIso.setVisibility(View.VISIBLE);
                mLayoutShutter.setVisibility(View.VISIBLE);
                mLayoutManual.setVisibility(View.VISIBLE);
                mLayoutAuto.setVisibility(View.INVISIBLE);
                if (sendCmds) {
                    if (GlobalSettings.getInstance().getSycnEv() == GlobalSettings.SYCN_EV_ON) {
                        GlobalSettings.getInstance().setSycnEv(GlobalSettings.SYCN_EV_OFF);
                        mTvEvTitle.setText(Util.getStringById(R.string.str_ev));
                        mTvAllEvTitle.setText(Util.getStringById(R.string.str_ev));
                    }
                    mPresenter.sendSetISPMode(0, EXPOSURE_MANUAL);
                }
                break;
            // Only swaps the manual panel for the auto panel; the rows inside the manual panel
            // keep whatever the previous mode set.
            case EXPOSURE_AUTO:
                mLayoutManual.setVisibility(View.INVISIBLE);
                mLayoutAuto.setVisibility(View.VISIBLE);
                if (sendCmds) {
                    mPresenter.sendSetISPMode(0, EXPOSURE_AUTO);
                }
                break;
            // I_MODE hides the shutter row and shows line1, while S_MODE below hides the ISO row
            // and shows line2.
            case I_MODE:
                showLine1(true);
                mLayoutShutter.setVisibility(View.GONE);
                mLayoutAllEv.setVisibility(View.VISIBLE);
                mLayoutIso.setVisibility(View.VISIBLE);
                mLayoutManual.setVisibility(View.VISIBLE);
                mLayoutAuto.setVisibility(View.INVISIBLE);

                if (sendCmds) {
                    mPresenter.sendSetISPMode(0, I_MODE);
                }
                break;
            case S_MODE:
                showLine1(false);
                mLayoutIso.setVisibility(View.GONE);
                mLayoutAllEv.setVisibility(View.VISIBLE);
                mLayoutShutter.setVisibility(View.VISIBLE);
                mLayoutManual.setVisibility(View.VISIBLE);
                mLayoutAuto.setVisibility(View.INVISIBLE);
                if (sendCmds) {
                    mPresenter.sendSetISPMode(0, S_MODE);
                }
                break;
            default:
                break;
        }
        // Runs for every mode, including unhandled ones.
        showShutterAngleClickUI(Mode);
    }

    /**
     * Exactly one of the two divider lines is visible at a time.
     */
    private void showLine1(boolean bShow) {
        if (bShow) {
            mLine1.setVisibility(View.VISIBLE);
            mLine2.setVisibility(View.GONE);
        } else {
            mLine1.setVisibility(View.GONE);
            mLine2.setVisibility(View.VISIBLE);
        }
    }

    /* 更新 快门 按钮是否显示状态 */
    private void showShutterAngleClickUI(int Mode) {
        // The button shows only in video mode with SHUTTER_ANGLE_MODE when the mode is manual or
        // S_MODE. Every other case falls through to INVISIBLE, which keeps its layout space.
        if (GlobalSettings.getInstance().getCameraMode() == CAMERA_MODE_VIDEO) {
            if (GlobalSettings.getInstance().getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE) {
                if (Mode == EXPOSURE_MANUAL || Mode == S_MODE) {
                    mBtShutterClick.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        mBtShutterClick.setVisibility(View.INVISIBLE);
    }

    @Override
    public void resetMediaPlayer() {

    }

    @Override
    public void updataFragmentData() {
        // mPresenter is null until onCreateView runs, so earlier calls are ignored.
        if (mPresenter != null)
            mPresenter.updateData();
    }

    @Override
    public void setGlobalPreviewState(boolean State) {
        // A true state asks the host to close this panel before the base hook runs.
        if (State) {
            mCallBack.cancel();
        }
        super.setGlobalPreviewState(State);
    }
}
