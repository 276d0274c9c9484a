/*
 * Shows a camera white-balance panel with a mode picker (auto, manual, template), tint and
 * temperature pickers, and five template radio buttons under a sliding temperature label.
 * WhiteBalancePresenter holds the current mode, tint, temperature and template, and sends the
 * camera commands. The fragment only reflects that state and forwards user choices. onCreateView
 * must run first, because it creates the presenter and binds the views. onResume then fills the
 * pickers, restores the selections from the presenter and only after that attaches the listeners.
 */
package com.sydalix.controller.view.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.fragment.WhiteBalancePresenter;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.animation.PickerView;
import com.sydalix.controller.view.callback.fragment.WhiteBalanceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteBalanceFragment extends BaseFragment implements WhiteBalanceCallback, Constans, View.OnClickListener {
    private PickerView mPvTint = null;
    private PickerView mPvTemperature = null;
    private PickerView mPvWhiteBalanceMode = null;
    private Button mBtnClose = null;
    private WhiteBalancePresenter mPresenter = null;
    private View mLayoutWbTemplate = null;
    private View mLayoutWBParameter = null;
    private View mTemperatureIndication = null;
    private TextView mTvTemperatureValue = null;
    private RadioGroup mWBRadioGroup = null;
    /**
     * Starts at 10 and is overwritten in initData with the measured width of the group's first
     * button.
     */
    private int RadiaoItemWidth = 10;
    private RadioButton mRbdaylightWb = null;
    private RadioButton mRbFluorescenceWb = null;
    private RadioButton mRbSunshineWb = null;
    private RadioButton mRbCloudyWb = null;
    private RadioButton mRbshadowWb = null;
    /**
     * Posts the delayed template re-check in displayWbTemplate on the thread that created the
     * fragment.
     */
    private Handler mHandler = new Handler();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_white_balance, container, false);
        // The presenter gets this fragment as its callback, so updateDataView and
        // getCameraParameter can be called back from it.
        mPresenter = new WhiteBalancePresenter(getActivity(), this);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        // Data is loaded and selections restored before setListener runs, so on the first resume
        // no picker or radio listener is attached yet while that happens.
        initData();
        setListener();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView(View view) {
        mPvTint = (PickerView) view.findViewById(R.id.white_balance_tint);
        mPvTemperature = (PickerView) view.findViewById(R.id.white_temperature);
        mPvWhiteBalanceMode = (PickerView) view.findViewById(R.id.white_balance_mode);
        mBtnClose = (Button) view.findViewById(R.id.btn_white_close);
        mLayoutWbTemplate = view.findViewById(R.id.wb_template);
        mLayoutWBParameter = view.findViewById(R.id.layout_white_balance_manual);
        mTemperatureIndication = view.findViewById(R.id.layout_temperature);
        mWBRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        mTvTemperatureValue = (TextView) view.findViewById(R.id.temperature_value);

        mRbdaylightWb = (RadioButton) view.findViewById(R.id.daylight_wb);
        mRbFluorescenceWb = (RadioButton) view.findViewById(R.id.fluorescence_wb);
        mRbSunshineWb = (RadioButton) view.findViewById(R.id.sunshine_wb);
        mRbCloudyWb = (RadioButton) view.findViewById(R.id.cloudy_wb);
        mRbshadowWb = (RadioButton) view.findViewById(R.id.shadow_wb);

        // Clicks, not check changes, send the template to the presenter. So the programmatic
        // check() in setCheckPostion moves the label without sending anything.
        mRbdaylightWb.setOnClickListener(this);
        mRbFluorescenceWb.setOnClickListener(this);
        mRbSunshineWb.setOnClickListener(this);
        mRbCloudyWb.setOnClickListener(this);
        mRbshadowWb.setOnClickListener(this);

        // The label stays hidden until a template is checked.
        mTemperatureIndication.setVisibility(View.INVISIBLE);
    }
    private void initData(){
        mWBRadioGroup.clearCheck();
        // Picker positions 0, 1 and 2 hold the auto, manual and template labels. The chosen
        // position is passed straight to setCurMode and switchModeUI.
        String[] WhiteBalanceMode = {Util.getStringById(R.string.exposure_auto), Util.getStringById(R.string.exposure_manual),Util.getStringById(R.string.wb_template)};
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < WhiteBalanceMode.length; i++) {
            // Each entry carries its position under "pickerview_index" and its display text under
            // "pickerview_value".
            Map<String, Object> map = new HashMap<>();
            map.put("pickerview_index", i);
            map.put("pickerview_value", WhiteBalanceMode[i]);
            list.add(map);
        }
        mPvWhiteBalanceMode.setData(list);

        mPvTint.setData(mPresenter.getTintData());
        mPvTemperature.setData(mPresenter.getTemperatureData());
        updateDataView();
        RadiaoItemWidth = mWBRadioGroup.getChildAt(0).getWidth();
    }
    private void setListener(){
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.cancel();
            }
        });
        mPvWhiteBalanceMode.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                // The mode is stored before switchModeUI runs, which may send an ISP command and
                // change the global template flag.
                mPresenter.setCurMode(Index);
                switchModeUI(Index,true);
            }
        });
        mPvTemperature.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                mPresenter.sendSetTemprature(Index);
            }
        });
        mPvTint.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int Index) {
                mPresenter.sendSetTint(Index);
            }
        });
        mWBRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    // An id outside the five buttons, such as the -1 from clearCheck, leaves the
                    // text empty. The label then keeps its old text and visibility.
                    String strText = "";
                    switch (checkedId){
                        case R.id.daylight_wb:strText = "2800K";break;
                        case R.id.fluorescence_wb:strText= "4000K";break;
                        case R.id.sunshine_wb:strText ="5500K";break;
                        case R.id.cloudy_wb:strText ="6500K";break;
                        case R.id.shadow_wb:strText ="7500K";break;
                    }
                    if (!strText.equals("")){
                        mTemperatureIndication.setVisibility(View.VISIBLE);
                        mTvTemperatureValue.setText(strText);
                    }

                    // findViewById returns null for -1, so clearing the group skips the animation.
                    View view = group.findViewById(checkedId);
                    if (view != null) {
                        // The label's x is set to the button's centre minus dip2px(20). For
                        // example, a button at left 100 with width 80, where dip2px(20) returns
                        // 40, gives 100 + 40 - 40 = 100.
                        int endPosition = view.getLeft() + view.getWidth() / 2 - Util.dip2px(20);
                        // The animation starts from the label's current x, so it slides from the
                        // previously checked button.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(mTemperatureIndication, "x",
                                mTemperatureIndication.getX(),
                                endPosition);
                        animator.setDuration(200);
                        animator.start();
                    }
            }
        });

    }

    @Override
    public void updateDataView() {
        mPvWhiteBalanceMode.setSelected(mPresenter.getCurMode());
        mPvTint.setSelected(mPresenter.getTintPosition());
        mPvTemperature.setSelected(mPresenter.getTemperatureIndex());

        switchModeUI(mPresenter.getCurMode(),false);
    }
    @Override
    public void resetMediaPlayer() {
    }

    @Override
    public void updataFragmentData() {
        // mPresenter is still null before onCreateView, so a refresh request at that point is
        // ignored.
        if (mPresenter != null){
            mPresenter.updateData();
        }
    }
    @Override
    public void getCameraParameter() {
        mCallBack.getCameraParameter();
    }

    /**
     * Positions 0 to 4 map to the buttons in the same order that onClick sends to setWbTemplate.
     * Any other value leaves the group unchanged.
     */
    private void setCheckPostion(int postion){
        switch (postion){
            case 0:
                mWBRadioGroup.check(R.id.daylight_wb);
                break;
            case 1:
                mWBRadioGroup.check(R.id.fluorescence_wb);
                break;
            case 2:
                mWBRadioGroup.check(R.id.sunshine_wb);
                break;
            case 3:
                mWBRadioGroup.check(R.id.cloudy_wb);
                break;
            case 4:
                mWBRadioGroup.check(R.id.shadow_wb);
                break;
        }
    }
    private void displayWbTemplate(boolean bOpen){
        if (bOpen){
            // A negative position means no template is stored. The group is then cleared and the
            // label hidden right away.
            final int Position = mPresenter.getWBPosition();
            if (Position >= 0){
                // The check and the label reveal run 300 ms later on mHandler, after the template
                // layout below has been made visible. The check fires onCheckedChanged, which sets
                // the text and slides the label.
                mHandler.postDelayed(new Runnable() {@Override public void run() {
                    setCheckPostion(Position);
                    mTemperatureIndication.setVisibility(View.VISIBLE);}
                },300);
            }else {
                mWBRadioGroup.clearCheck();
                mTemperatureIndication.setVisibility(View.INVISIBLE);
            }
            if (mLayoutWBParameter.getVisibility() == View.VISIBLE){
                mLayoutWBParameter.setVisibility(View.INVISIBLE);
            }
            if (mLayoutWbTemplate.getVisibility() == View.INVISIBLE){
                mLayoutWbTemplate.setVisibility(View.VISIBLE);
            }

        }else {
            if (mLayoutWbTemplate.getVisibility() == View.VISIBLE){
                mLayoutWbTemplate.setVisibility(View.INVISIBLE);
            }
            if (mLayoutWBParameter.getVisibility() == View.INVISIBLE){
                mLayoutWBParameter.setVisibility(View.VISIBLE);
            }
        }
    }
    private void switchModeUI(int mode,boolean sendCmd) {
        // Only a user selection (sendCmd true) touches the global flag. It becomes true for
        // WB_TEMPLATE and false for every other mode.
        if (sendCmd){
            if (sendCmd == true &&mode == WB_TEMPLATE){
                GlobalSettings.getInstance().setCurCameraWBFlag(true);
            }else{
                GlobalSettings.getInstance().setCurCameraWBFlag(false);
            }
        }
        switch (mode) {
            case WHITEBALANCE_AUTO:
                displayWbTemplate(false);
                // In auto mode both the tint and temperature pickers are made non-focusable; in
                // manual mode they are made focusable again.
                mPvTemperature.setFocusable(false);
                mPvTint.setFocusable(false);
                if (sendCmd){
                    // Auto mode passes 1 as the second argument; the manual and template modes
                    // pass 0.
                    mPresenter.sendSetISPMode(1,1);
                }

                break;
            case WHITEBALANCE_MANUAL:
                displayWbTemplate(false);
                mPvTemperature.setFocusable(true);
                mPvTint.setFocusable(true);
                if (sendCmd){
                    mPresenter.sendSetISPMode(1,0);
                }
                break;
            case WB_TEMPLATE:
                // The ISP command for the template mode goes out before the template panel is
                // shown and re-checked.
                if (sendCmd){
                    mPresenter.sendSetISPMode(1,0);
                }
                displayWbTemplate(true);
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.daylight_wb:
                mPresenter.setWbTemplate(0);
                break;
            case R.id.fluorescence_wb:
                mPresenter.setWbTemplate(1);
                break;
            case R.id.sunshine_wb:
                mPresenter.setWbTemplate(2);
                break;
            case R.id.cloudy_wb:
                mPresenter.setWbTemplate(3);
                break;
            case R.id.shadow_wb:
                mPresenter.setWbTemplate(4);
                break;
        }
    }
    @Override
    public void setGlobalPreviewState(boolean State){
        // A true state closes this panel through the callback before the base class handles the
        // state.
        if (State){
            mCallBack.cancel();
        }
        super.setGlobalPreviewState(State);
    }
}
