/*
 * Asks the user for a name under which to save the current camera settings as a template, showing
 * the current shoot mode and camera type as tags. The typed name gets a suffix built from the
 * global camera mode and the camera type. The full name is then checked against the database for
 * duplicates. Only a new, non-empty name is passed to the callback, after which the dialog closes.
 * Views are inflated and listeners wired in the single-context constructor; the three-argument
 * constructor builds no view, so the setters skip their null fields.
 */
package com.sydalix.controller.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;

public class TemplateDialog extends Dialog {

    private Context context = null;

    private TextView titleText;
    private EditText EtmsgText;
    private Button okBtn;
    private Button cancelBtn;
    private TextView mTvObsidianTag;
    private TextView mTvShootMode;

    private DialogCallBack mCallBack = null;

    public interface DialogCallBack {
        void onclickOk(String name);

        void onclickCancel();
    }

    /**
     * Style codes accepted by the two-argument constructor and stored in mDialogStyle.
     */
    public static final int TEMPLATE_STYLE = 100;
    public static final int WARNING_STYLE = 101;

    private int mDialogStyle = TEMPLATE_STYLE;

    /**
     * Sizes in dp, converted to pixels with Util.dip2px when the window attributes are set.
     */
    private int mDialogHeight = 200;
    private int mDialogWidth = 280;

    public TemplateDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
        setDialogContentView();
    }

    /**
     * Does not inflate the layout, so every view field keeps its default null.
     */
    public TemplateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    /**
     * The style is stored after the chained constructor has already built the view, so it plays no
     * part in layout.
     */
    public TemplateDialog(Context context, int DialogStyle) {
        this(context);
        this.mDialogStyle = DialogStyle;
    }

    private void setDialogContentView() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_preset, null);
        titleText = (TextView) view.findViewById(R.id.dialog_title);
        EtmsgText = (EditText) view.findViewById(R.id.et_template_name);
        okBtn = (Button) view.findViewById(R.id.dialog_button_ok);
        cancelBtn = (Button) view.findViewById(R.id.dialog_button_cancel);

        mTvObsidianTag = (TextView) view.findViewById(R.id.obsidian_tag);
        mTvShootMode = (TextView) view.findViewById(R.id.shoot_mode_tag);

        // These dismiss-only listeners are replaced when setListener runs at the end of this
        // method.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setContentView(view);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        // Fixed window size: 280 x 200 dp converted to pixels.
        lp.width = Util.dip2px(mDialogWidth);
        lp.height = Util.dip2px(mDialogHeight); // 高度
        lp.alpha = 1.0f; // 透明度
        getWindow().setAttributes(lp);
        setListener();
        initData();
    }

    private void setListener() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the name "Sunset" in video mode on a camera that is not OBSIDIANR
                // becomes "Sunset+=video_S". Uniqueness is checked on this full string, so the
                // same typed name can exist once per suffix.
                String strText = EtmsgText.getText().toString();
                // Empty input shows a toast and keeps the dialog open; input of only spaces still
                // has a length above zero and counts as a name.
                if (strText != null && strText.length() > 0) {
                    strText = strText + "+=" + getCurShootState();
                    // A duplicate shows a toast and leaves the dialog open so the name can be
                    // edited.
                    if (dbaseManager.getInstance(context).existTemplateName(strText)) {
                        Util.showToast(Util.getStringById(R.string.str_name_exist));
                    } else {
                        if (mCallBack != null) {
                            mCallBack.onclickOk(strText);
                        }
                        dismiss();
                    }
                } else {
                    Util.showToast(Util.getStringById(R.string.str_name_cannot_empty));
                }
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

    /**
     * Fills the two tag labels. A camera mode that matches no case keeps the default video label,
     * and any camera type other than OBSIDIANR shows the S tag.
     */
    private void initData() {
        String shootState = Util.getStringById(R.string.video);
        String obsidianTag = Util.getStringById(R.string.str_obsidian_s);

        switch (GlobalSettings.getInstance().getCameraMode()) {
            case Constans.CAMERA_MODE_TIME_LAPSE:
                shootState = Util.getStringById(R.string.time_lapse);
                break;
            case Constans.CAMERA_MODE_VIDEO:
                shootState = Util.getStringById(R.string.video);
                break;
            case Constans.CAMERA_MODE_PHOTO:
                shootState = Util.getStringById(R.string.photo);
                break;
            case Constans.CAMERA_MODE_MULTIDNG:
                shootState = Util.getStringById(R.string.mutidng);
                break;
        }

        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            obsidianTag = Util.getStringById(R.string.str_obsidian_r);
        }

        mTvShootMode.setText(shootState);
        mTvObsidianTag.setText(obsidianTag);
    }

    /**
     * Builds the suffix appended to the template name: a mode word plus "_R" or "_S". A mode not
     * listed gives an empty word, so the result is just "_R" or "_S".
     */
    private String getCurShootState() {
        String str = "";

        switch (GlobalSettings.getInstance().getCameraMode()) {
            case Constans.CAMERA_MODE_TIME_LAPSE:
                str = "lapse";
                break;
            case Constans.CAMERA_MODE_VIDEO:
                str = "video";
                break;
            case Constans.CAMERA_MODE_PHOTO:
                str = "photo";
                break;
        }

        if (CameraManager.CameraType == CameraManager.OBSIDIANR) {
            str += "_R";
        } else {
            str += "_S";
        }


        return str;
    }

    /**
     * Same as calling new TemplateDialog(context).
     */
    public static TemplateDialog createBuilder(Context context) {
        return new TemplateDialog(context);
    }

    public void setCallBack(DialogCallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * These setters return this for chaining and do nothing when the view was never inflated.
     */
    public TemplateDialog setMsg(String msg) {
        if (EtmsgText != null) {
            EtmsgText.setText(msg);
        }
        return this;
    }

    public TemplateDialog setMsg(int resId) {
        if (EtmsgText != null) {
            EtmsgText.setText(context.getString(resId));
        }
        return this;
    }

    public TemplateDialog setAlertTitle(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
        return this;
    }

    public TemplateDialog setAlertTitle(int resId) {
        if (titleText != null) {
            titleText.setText(context.getString(resId));
        }
        return this;
    }
}
