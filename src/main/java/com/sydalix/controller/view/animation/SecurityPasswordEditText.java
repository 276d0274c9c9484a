package com.sydalix.controller.view.animation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalix.controller.view.callback.SecurityEditCompileListener;

/**
 * PIN entry for Bluetooth cameras: a row of boxes, one per digit, and a one-pixel EditText that
 * takes the keyboard input. Each typed digit fills the next box with a dot; once all PIN_LENGTH
 * digits are in, the listener gets the whole PIN.
 */
public class SecurityPasswordEditText extends LinearLayout {

    /**
     * Digits in a camera PIN. The PIN is written twice in one 20-byte BLE write, so it has at most
     * 10 characters; 6 is the usual BLE passkey length.
     */
    public static final int PIN_LENGTH = 6;

    private static final int BOX_SIZE_DP = 40;
    private static final int BOX_MARGIN_DP = 4;
    private static final int COLOR_BOX_EMPTY = 0xFF6E6E6E;
    private static final int COLOR_BOX_CURRENT = 0xFFDFC3B7;
    private static final int COLOR_BOX_FILL = 0xFF222222;

    private EditText mEditText = null;
    private TextView[] mBoxes = new TextView[PIN_LENGTH];
    private SecurityEditCompileListener mListener = null;

    public SecurityPasswordEditText(Context context) {
        this(context, null);
    }

    public SecurityPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        initView(context);
    }

    private void initView(Context context) {
        int boxSize = dp(BOX_SIZE_DP);
        int margin = dp(BOX_MARGIN_DP);
        for (int i = 0; i < PIN_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.WHITE);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            LayoutParams lp = new LayoutParams(boxSize, boxSize);
            lp.setMargins(margin, margin, margin, margin);
            addView(box, lp);
            mBoxes[i] = box;
        }

        // The EditText is kept one pixel wide so it can hold focus and the keyboard while the
        // boxes show what was typed.
        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        mEditText.setCursorVisible(false);
        mEditText.setBackgroundColor(Color.TRANSPARENT);
        mEditText.setTextColor(Color.TRANSPARENT);
        mEditText.setPadding(0, 0, 0, 0);
        addView(mEditText, new LayoutParams(1, 1));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshBoxes(s.length());
                if (s.length() == PIN_LENGTH && mListener != null) {
                    mListener.onNumCompleted(s.toString());
                }
            }
        });

        // A tap anywhere on the boxes gives the hidden field focus and raises the keyboard.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });
        refreshBoxes(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Focus can only be taken once attached; the dialog then shows the keyboard for it.
        mEditText.requestFocus();
    }

    public void setSecurityEditCompileListener(SecurityEditCompileListener listener) {
        mListener = listener;
    }

    /**
     * Boxes before count show a dot; the box for the next digit gets the highlighted border.
     */
    private void refreshBoxes(int count) {
        for (int i = 0; i < PIN_LENGTH; i++) {
            mBoxes[i].setText(i < count ? "\u25CF" : "");
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(COLOR_BOX_FILL);
            shape.setCornerRadius(dp(4));
            shape.setStroke(dp(2), i == count ? COLOR_BOX_CURRENT : COLOR_BOX_EMPTY);
            mBoxes[i].setBackground(shape);
        }
    }

    private void showKeyboard() {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
