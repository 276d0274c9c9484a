/*
 * Lets the user pick a shutter angle digit by digit on three NumberPickers (hundreds, tens, units)
 * and hands the composed integer to a callback. The constructor splits the starting value into
 * digits and sets each picker's range. The value-change listeners then keep the three digit fields
 * and the pickers' ranges in step: hundreds is capped at 3, tens at 6 when hundreds is 3, units at
 * 0 for 36x, and the units minimum rises to 1 for 00x. OK sends hundreds*100 + tens*10 + units,
 * while Cancel only notifies; both dismiss. The picker divider is made transparent by writing
 * NumberPicker's private mSelectionDivider field through reflection.
 */
package com.sydalix.controller.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.util.Util;

import java.lang.reflect.Field;

/**
 * 描述：自定义Shutter角度选择弹窗
 */

public class ShutterAngleDialog extends Dialog {
    private Context mContext = null;
    private NumberPicker mNPHundreds = null;
    private NumberPicker mNPDecade = null;
    private NumberPicker mNPUnit = null;
    private ShutterDialogCallBack mCallBack = null;
    /**
     * Height in dp; initData converts it with Util.dip2px for the window.
     */
    private int mDialogHeight = 220;
    private int mDialogWidth = 280;
    private int mHundreds = 0;
    private int mDecade = 0;
    private int mUnit = 0;
    private TextView mBtnOk = null;
    private TextView mBtnCancle = null;
    /**
     * Starting angle; the constructor overwrites this default before the pickers read it.
     */
    private int mCurValue = 1;

    /**
     * Value is read as three decimal digits by initNumberPickerData, which runs inside
     * setDialogContentView before setListener attaches the change listeners.
     */
    public ShutterAngleDialog(@NonNull Context context, int Value) {
        super(context, R.style.CustomDialog);
        mCurValue = Value;
        mContext = context;
        setDialogContentView();
        setListener();
    }

    /**
     * 描述：设置dilaog布局
     */
    private void setDialogContentView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_shutter_angle, null);
        mNPHundreds = (NumberPicker) view.findViewById(R.id.number_hundreds);
        mNPDecade = (NumberPicker) view.findViewById(R.id.number_decade);
        mNPUnit = (NumberPicker) view.findViewById(R.id.number_unit);
        setNumberPickerDividerColor(mNPHundreds);
        setNumberPickerDividerColor(mNPDecade);
        setNumberPickerDividerColor(mNPUnit);
        // The wheels stop at their ends instead of wrapping, so the ranges set later act as hard
        // limits.
        mNPHundreds.setWrapSelectorWheel(false);
        mNPDecade.setWrapSelectorWheel(false);
        mNPUnit.setWrapSelectorWheel(false);
        // Blocks focus on each picker's inner text field, so digits change by scrolling rather
        // than by typing.
        mNPHundreds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNPDecade.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNPUnit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mBtnOk = (TextView) view.findViewById(R.id.shutter_dialog_ok);
        mBtnCancle = (TextView) view.findViewById(R.id.shutter_dialog_cancel);
        setContentView(view);
        initData();
        initNumberPickerData();
    }

    /**
     * 描述：设置监听事件
     */
    private void setListener() {
        // A hundreds change re-derives the tens and units ranges from the new hundreds digit and
        // the stored mDecade and mUnit.
        mNPHundreds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mHundreds = newVal;
                // Hundreds 3 caps tens at 6. A tens digit above 6 is reset to 0, so 290 becomes
                // 300, and tens exactly 6 pins units to 0, so 265 becomes 360.
                if (newVal == 3) {
                    mNPDecade.setMaxValue(6);
                    mNPDecade.setMinValue(0);
                    if (mDecade > 6) {
                        mNPDecade.setValue(0);
                        mDecade = 0;
                    } else if (mDecade == 6) {
                        mNPUnit.setMinValue(0);
                        mNPUnit.setMaxValue(0);
                        mUnit = 0;
                    }
                } else if (newVal == 0 && mDecade == 0) {
                    mNPUnit.setMinValue(1);
                    mNPUnit.setMaxValue(9);
                    if (mUnit == 0) {
                        mUnit = 1;
                    }
                } else {
                    mNPDecade.setMaxValue(9);
                    mNPDecade.setMinValue(0);
                    mNPUnit.setMaxValue(9);
                    mNPUnit.setMinValue(0);
                }
            }
        });
        // A tens change applies the same two limits from the tens side: 36x pins units to 0, and
        // 00x raises units to at least 1.
        mNPDecade.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mDecade = newVal;
                // For example, 305 with tens turned to 6 gives 360.
                if (mHundreds == 3 && mDecade == 6) {
                    mNPUnit.setMinValue(0);
                    mNPUnit.setMaxValue(0);
                    mUnit = 0;
                } else if (newVal == 0 && mHundreds == 0) {
                    mNPUnit.setMinValue(1);
                    mNPUnit.setMaxValue(9);
                    if (mUnit == 0) {
                        mUnit = 1;
                    }
                } else {
                    mNPUnit.setMaxValue(9);
                    mNPUnit.setMinValue(0);
                }
            }
        });
        // Units only store their digit; the other two listeners own the units range.
        mNPUnit.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mUnit = newVal;
            }
        });

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    // Composes the angle from the stored digits, so 2, 7, 5 gives 275; the
                    // callback runs before dismiss, and dismiss happens even with no callback set.
                    mCallBack.onClickOK(mHundreds * 100 + mDecade * 10 + mUnit);
                }
                dismiss();
            }
        });

        mBtnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onClickCancel();
                }
                dismiss();
            }
        });
    }

    /**
     * 描述：利用反射设置Divider颜色为透明色
     */
    private void setNumberPickerDividerColor(NumberPicker number) {
        // Scans NumberPicker's declared fields for mSelectionDivider and swaps in a transparent
        // ColorDrawable; it stops at the first match and changes nothing if no such field exists.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(number, new ColorDrawable(ContextCompat.getColor(Util.getmContext(), R.color.color_transparency)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 描述：初始化自定义dilaog属性
     */
    private void initData() {
        // Anchors the window to the bottom at full width and 220 dp tall, and keeps outside
        // touches from closing it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(false);

        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        lp.width = WindowManager.LayoutParams.FILL_PARENT; // 宽度
        lp.height = Util.dip2px(mDialogHeight); // 高度
        lp.alpha = 1.0f; // 透明度
        getWindow().setAttributes(lp);
    }

    /**
     * 描述：初始化NumberPicker，设置范围值和默认值
     */
    private void initNumberPickerData() {

        // Splits mCurValue into decimal digits, so 275 gives 2, 7 and 5, and seeds the stored
        // digit fields that the listeners later update.
        int Hundreads = mCurValue / 100;
        int Decede = (mCurValue % 100) / 10;
        int Unit = mCurValue % 10;

        mHundreds = Hundreads;
        mDecade = Decede;
        mUnit = Unit;

        mNPHundreds.setMaxValue(3);
        mNPHundreds.setMinValue(0);

        // Tens is capped at 6 only when the hundreds digit is 3.
        if (Hundreads == 3) {
            mNPDecade.setMaxValue(6);
            mNPDecade.setMinValue(0);
        } else {
            mNPDecade.setMaxValue(9);
            mNPDecade.setMinValue(0);
        }

        // The units range follows the same rules as the listeners: 1 to 9 for 00x, only 0 for 36x,
        // and 0 to 9 otherwise.
        if (Hundreads == 0 && Decede == 0) {
            mNPUnit.setMinValue(1);
            mNPUnit.setMaxValue(9);
        } else if (Hundreads == 3 && Decede == 6) {
            mNPUnit.setMinValue(0);
            mNPUnit.setMaxValue(0);
        } else {
            mNPUnit.setMinValue(0);
            mNPUnit.setMaxValue(9);
        }
        // Values are set after the ranges, which NumberPicker clamps them to; the change listeners
        // are not attached yet at this point.
        mNPHundreds.setValue(Hundreads);
        mNPDecade.setValue(Decede);
        mNPUnit.setValue(Unit);
    }

    public void setCallBack(ShutterDialogCallBack Callback) {
        // Only one callback is held; a later call replaces it.
        mCallBack = Callback;
    }

    public interface ShutterDialogCallBack {
        void onClickOK(int angle);

        void onClickCancel();
    }
}
