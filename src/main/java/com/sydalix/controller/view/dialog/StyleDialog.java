/*
 * Builds a centered message dialog with a title, a message and OK/Cancel buttons; its layout and
 * visible parts depend on a style constant. Every constructor funnels into the three-argument one.
 * That constructor inflates the layout for the style, hides parts per style, sets the window size
 * and gravity, and binds the buttons. Each button first notifies the optional DialogCallBack and
 * then dismisses. The back key is consumed and outside touches do not cancel, so the dialog closes
 * through its buttons or a caller's dismiss().
 */
package com.sydalix.controller.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.util.Util;

/**
 * 描述：自定义Dialog
 */

public class StyleDialog extends Dialog {
    /**
     * Style codes read only by setDialogContentView; a code outside these four falls through the
     * switch and keeps the default layout with both buttons.
     */
    public static final int DEFAULT_STYLE = 100;
    public static final int REMINDER_STYLE = 101;
    public static final int WARNING_STYLE = 102;
    public static final int WARNING_REMINDER_STYLE = 103;
    private TextView titleText;
    private TextView ContentText;
    private Button okBtn;
    private Button cancelBtn;
    private Context mContext = null;
    private int mDialogHeight = 200;
    private int mDialogWidth = 255;
    private DialogCallBack mCallBack = null;
    /**
     * When true, the window type is changed to TYPE_TOAST before showing.
     */
    private boolean mSystemDiglog = false;
    private int mDialogStyle = DEFAULT_STYLE;
    private ImageView mImgDivline = null;
    private View mTwoButtonLayout = null;

    /**
     * Default style with the ordinary window type.
     */
    public StyleDialog(Context context) {
        this(context, false, DEFAULT_STYLE);

    }

    public StyleDialog(Context context, int DialogStyle) {
        this(context, false, DialogStyle);
    }

    public StyleDialog(Context context, boolean systemDialog, int DialogStyle) {
        super(context, R.style.CustomDialog);
        mDialogStyle = DialogStyle;
        mSystemDiglog = systemDialog;
        mContext = context;
        setDialogContentView();
    }

    /**
     * 描述： 设置Dialog布局
     */
    private void setDialogContentView() {
        View view;
        // Only WARNING_REMINDER_STYLE uses its own layout. Both layouts are read with the same
        // ids, and setListener uses okBtn and cancelBtn for every style, so each layout has to
        // contain both buttons.
        if (mDialogStyle == WARNING_REMINDER_STYLE) {
            view = LayoutInflater.from(mContext).inflate(R.layout.warning_style_dialog, null);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.style_dialog, null);
        }
        titleText = (TextView) view.findViewById(R.id.style_dialog_title);
        okBtn = (Button) view.findViewById(R.id.style_button_ok);
        cancelBtn = (Button) view.findViewById(R.id.style_button_cancel);
        ContentText = (TextView) view.findViewById(R.id.style_dialog_content);
        mImgDivline = (ImageView) view.findViewById(R.id.dividing_line);
        mTwoButtonLayout = view.findViewById(R.id.tow_dialog_button);

        /**适配不同布局样式*/
        switch (mDialogStyle) {
            // One-button form: cancel and its divider are hidden, leaving only OK.
            case REMINDER_STYLE:
                mDialogHeight = 130;
                cancelBtn.setVisibility(View.GONE);
                mImgDivline.setVisibility(View.GONE);
                break;
            // Hides the whole button row, so this style shows no buttons and closes only when the
            // caller dismisses it.
            case WARNING_STYLE:
                mDialogHeight = 100;
                mTwoButtonLayout.setVisibility(View.GONE);
                break;
            // The same one-button form as REMINDER_STYLE on the warning layout, with the message
            // left-aligned and 10 dp of side padding.
            case WARNING_REMINDER_STYLE:
                cancelBtn.setVisibility(View.GONE);
                mImgDivline.setVisibility(View.GONE);
                ContentText.setGravity(Gravity.LEFT);
                ContentText.setPadding(Util.dip2px(10), 0, Util.dip2px(10), 0);
                break;
        }

        setContentView(view);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.CENTER);
        // The window type must be set before the dialog is shown; systemDialog decides whether it
        // is changed.
        if (mSystemDiglog) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        setCanceledOnTouchOutside(false);

        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        // Width is fixed at 255 dp converted to pixels; height wraps the content.
        lp.width = Util.dip2px(mDialogWidth); // 宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度
        lp.alpha = 1.0f; // 透明度
        getWindow().setAttributes(lp);


        setListener();
    }

    /**
     * 描述：为弹窗控件绑定事件
     */
    private void setListener() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, while the dialog is still showing; with no
                // callback the button just closes the dialog.
                if (mCallBack != null) {
                    mCallBack.onclickOk();
                }
                dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onclickCancel();
                }
                dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back returns true, so the key is consumed and the dialog stays open; any other key goes
        // to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void setCallBack(DialogCallBack callBack) {
        this.mCallBack = callBack;
    }

    public void setAlertTitle(String title) {
        // titleText and ContentText are found in the constructor, so these checks only matter if a
        // layout lacks the id.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setMsg(String msg) {
        if (ContentText != null) {
            ContentText.setText(msg);
        }
    }

    /**
     * Receives the button choice. onclickCancel cannot fire in WARNING_STYLE or the one-button
     * styles, because the cancel button is hidden or its row is gone.
     */
    public interface DialogCallBack {
        void onclickOk();

        void onclickCancel();
    }
}
