/*
 * Shows a range seek bar at the bottom of the screen for choosing a minimum and maximum ISO, and
 * returns both strings to a callback. The constructor builds the views and listeners, loads the
 * ISO value array, then maps the given min and max strings to array indexes to place the two
 * cursors. initData has to run before that lookup because it fills mIsoValues. Cursor moves
 * overwrite mMinValue and mMaxValue with the cursor's text mark, and OK hands the current pair to
 * the callback.
 */
package com.sydalix.controller.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.animation.RangeSeekbar;

/**
 * 描述: ISO值范围选择弹窗
 */

public class ISORangeDialog extends Dialog {
    private String mMaxValue = "";
    private String mMinValue = "";
    private Context mContext = null;
    private RangeSeekbar mSeekbar = null;
    /**
     * Height in dp, converted to pixels by Util.dip2px in initData.
     */
    private int mDialogHeight = 150;
    private int mDialogWidth = 280;
    private ISORangeDialogCallBack mCallBack = null;
    private TextView mBtnOk = null;
    private TextView mBtnCancle = null;
    /**
     * ISO strings from the ios_array resource; their indexes are passed straight to the seek bar
     * as cursor positions.
     */
    private String[] mIsoValues = null;

    public ISORangeDialog(@NonNull Context context, String MaxValue, String MinValue) {
        super(context, R.style.CustomDialog);
        mContext = context;
        mMaxValue = MaxValue;
        mMinValue = MinValue;
        setDialogContentView();
        initData();

        // An ISO string that is null or not in the array maps to position 0.
        int left = getPositionFromISO(MinValue);
        int right = getPositionFromISO(mMaxValue);

        // Keeps the right cursor past the left one: equal or crossed positions move the right
        // cursor to left + 1, so two unknown values give 0 and 1.
        if (left >= right) {
            right = left + 1;
        }
        mSeekbar.setLeftSelection(left);
        mSeekbar.setRightSelection(right);
    }

    private void setDialogContentView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_iso_range, null);
        mSeekbar = (RangeSeekbar) view.findViewById(R.id.range_seekbar);
        mBtnOk = (TextView) view.findViewById(R.id.iso_range_dialog_ok);
        mBtnCancle = (TextView) view.findViewById(R.id.iso_range_dialog_cancel);
        setContentView(view);
        setListener();
    }

    /**
     * Loads the ISO array and places the window at the bottom, full width, with a fixed height;
     * outside touches do not close it.
     */
    private void initData() {
        mIsoValues = Util.getStringArrayById(R.array.ios_array);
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
     * Linear search returning the first matching index; null or no match gives 0, the same as the
     * first entry.
     */
    private int getPositionFromISO(String iso) {
        int position = 0;
        if (iso != null) {
            for (int i = 0; i < mIsoValues.length; i++) {
                if (iso.equals(mIsoValues[i])) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    private void setListener() {
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    // Passes max first, then min, matching the callback's parameter order.
                    mCallBack.onClickOK(mMaxValue, mMinValue);
                    dismiss();
                }
            }
        });

        mBtnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onClickCancel();
                }
                // Cancel dismisses whether or not a callback is set.
                dismiss();
            }
        });

        // Stored values follow the cursor text marks; unless a cursor change is reported, OK
        // returns the strings passed to the constructor.
        mSeekbar.setOnCursorChangeListener(new RangeSeekbar.OnCursorChangeListener() {
            @Override
            public void onLeftCursorChanged(int location, String textMark) {
                mMinValue = textMark;
            }

            @Override
            public void onRightCursorChanged(int location, String textMark) {
                mMaxValue = textMark;
            }
        });
    }

    public void setDialogCallBack(ISORangeDialogCallBack callback) {
        // Holds one callback; a later call replaces it.
        mCallBack = callback;
    }

    public interface ISORangeDialogCallBack {
        void onClickOK(String MaxValue, String MinValue);

        void onClickCancel();
    }
}
