/*
 * Shows a modal dialog with one stored template's exposure and white-balance settings as a table,
 * one column per camera, for six cameras. The constructor inflates the layout, fills six
 * per-camera string arrays from the template's ISP data, and pushes them into the table as six
 * labelled rows. It then wires the two buttons. Any cell that is not filled keeps its "/"
 * placeholder. Both buttons notify the optional callback from setCallBack and then dismiss; the
 * callback is read at click time, so it may be set after construction.
 */
package com.sydalix.controller.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.animation.TableView;

import java.util.Map;

public class TemplateDetailsDialog extends Dialog {
    /**
     * Receives the outcome of the dialog's two buttons; each method runs just before the dialog
     * dismisses itself.
     */
    public interface DialogCallBack {
        void onclickOk();

        void onclickCancel();
    }

    private int mDialogWidth = 300;
    private Context mContext = null;
    private TableView mTemplateTableView = null;
    private Button mBtnOk = null;
    private Button mBtnCancle = null;
    private DialogCallBack mCallBack = null;

    /**
     * Per-camera cells, where index 0..5 matches the CAM1..CAM6 columns; "/" stays whenever a
     * camera has no ISP entry or its mode does not fill that value.
     */
    private String[] aISO = {"/", "/", "/", "/", "/", "/"};
    private String[] aColorTemp = {"/", "/", "/", "/", "/", "/"};
    private String[] aColorTint = {"/", "/", "/", "/", "/", "/"};
    private String[] aShutter = {"/", "/", "/", "/", "/", "/"};
    private String[] aEXMode = {"/", "/", "/", "/", "/", "/"};
    private String[] aWBMode = {"/", "/", "/", "/", "/", "/"};

    /**
     * The order matters: initData and setListener both use views found by setDialogContentView, so
     * the layout must be inflated first.
     */
    public TemplateDetailsDialog(@NonNull Context context, TemplateData data) {
        super(context, R.style.CustomDialog);
        mContext = context;
        setDialogContentView();
        initData(data);
        setListener();
    }

    private void setDialogContentView() {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_template_details, null);
        mTemplateTableView = (TableView) view.findViewById(R.id.template_table);
        mBtnOk = (Button) view.findViewById(R.id.details_button_ok);
        mBtnCancle = (Button) view.findViewById(R.id.details_button_cancel);

        setContentView(view);
        // The width fills the screen and the height wraps the table; taps outside are ignored, so
        // only the two buttons close the dialog.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度
        lp.alpha = 1.0f; // 透明度
        getWindow().setAttributes(lp);
    }


    /**
     * Builds each camera's column from the template. When camera 0 has exposure or white-balance
     * Sync set to "ON", every later camera with an ISP entry copies camera 0's values for that
     * group instead of its own. For example, with exposure sync on, CAM3 shows CAM1's mode,
     * shutter and ISO. A null template leaves every cell as "/".
     */
    private void initData(TemplateData data) {
        boolean exsycn = false;
        boolean wbSycn = false;

        if (null != data) {
            // Keys are camera indexes 0..5; a missing key leaves that column at its placeholders.
            Map<Integer, ISP> allISP = DataFormatUtil.getCurISPData(data.AllISP);
            int shootMode = data.shootMode;
            for (int i = 0; i < 6; i++) {
                if (allISP.containsKey(i)) {
                    ISP isp = allISP.get(i);
                    if (null != isp) {
                        String exmode = isp.mExposure.Mode;
                        String wbmode = isp.mWB.Mode;
                        // Modes are converted for display first; a synced group below overwrites
                        // them with column 0's text.
                        aEXMode[i] = DataFormatUtil.ModelTransformation(exmode);
                        aWBMode[i] = DataFormatUtil.ModelTransformation(wbmode);
                        // The sync flags are raised only after column 0 has been processed, so
                        // column 0 always shows its own values.
                        if (exsycn) {
                            aShutter[i] = aShutter[0];
                            aISO[i] = aISO[0];
                            aEXMode[i] = aEXMode[0];
                        } else {
                            // Shutter is filled only in these two modes, and the
                            // numerator/denominator pair that is read depends on the template's
                            // shoot mode. For example, numerator 1 and denominator 50 give
                            // 1/50*1000 = 20.00ms. The float cast makes the division fractional.
                            if (exmode.equals("Manual") || exmode.equals("S-Mode")) {
                                switch (shootMode) {
                                    case Constans.CAMERA_MODE_TIME_LAPSE:
                                        aShutter[i] = String.format("%.2fms", (float)isp.mExposure.LapseExposureTimeNumerator / isp.mExposure.LapseExposureTimeDenominator * 1000);
                                        break;
                                    case Constans.CAMERA_MODE_VIDEO:
                                        aShutter[i] = String.format("%.2fms", (float)isp.mExposure.ExposureTimeNumerator / isp.mExposure.ExposureTimeDenominator * 1000);
                                        break;
                                    case Constans.CAMERA_MODE_PHOTO:
                                        // In photo mode, Manual reads the photo exposure pair,
                                        // while S-Mode reads the lapse pair instead.
                                        if (exmode.equals("Manual")) {
                                            aShutter[i] = String.format("%.2fms", (float)isp.mExposure.PhotoExposureTimeNumerator / isp.mExposure.PhotoExposureTimeDenominator * 1000);
                                        } else {
                                            aShutter[i] = String.format("%.2fms", (float)isp.mExposure.LapseExposureTimeNumerator / isp.mExposure.LapseExposureTimeDenominator * 1000);
                                        }
                                        break;
                                    case Constans.CAMERA_MODE_MULTIDNG:
                                        aShutter[i] = String.format("%.2fms", (float)isp.mExposure.MultiDngExposureTimeNumerator / isp.mExposure.MultiDngExposureTimeDenominator * 1000);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // ISO is taken for Manual and I-Mode; S-Mode leaves the "/"
                            // placeholder in this row.
                            if (exmode.equals("Manual") || exmode.equals("I-Mode")) {
                                aISO[i] = isp.mExposure.ISO;
                            }
                        }

                        if (wbSycn) {
                            aColorTemp[i] = aColorTemp[0];
                            aColorTint[i] = aColorTint[0];
                            aWBMode[i] = aWBMode[0];
                        } else {
                            // Temperature and tint are filled only for Manual white balance;
                            // concatenating with "" turns the field values into text.
                            if (wbmode.equals("Manual")) {
                                aColorTemp[i] = "" + isp.mWB.ColorTemp;
                                aColorTint[i] = "" + isp.mWB.Tint;
                            }
                        }

                        // Sync is read from camera 0 only; if camera 0 has no ISP entry, both
                        // flags stay false and each camera shows its own values.
                        if (i == 0) {
                            if (isp.mExposure.Sync.equals("ON")) {
                                exsycn = true;
                            }
                            if (isp.mWB.Sync.equals("ON")) {
                                wbSycn = true;
                            }
                        }
                    }
                }
            }
        }

        // The empty first header cell sits above the row labels; rows are added in a fixed order,
        // and refreshTable runs last to draw them.
        mTemplateTableView.clearTableContents()
                .setHeader("", "CAM1", "CAM2", "CAM3", "CAM4", "CAM5", "CAM6");
        mTemplateTableView.addContent(Util.getStringById(R.string.str_ex_mode), aEXMode[0], aEXMode[1], aEXMode[2], aEXMode[3], aEXMode[4], aEXMode[5]);
        mTemplateTableView.addContent(Util.getStringById(R.string.iso), aISO[0], aISO[1], aISO[2], aISO[3], aISO[4], aISO[5]);
        mTemplateTableView.addContent(Util.getStringById(R.string.shutter), aShutter[0], aShutter[1], aShutter[2], aShutter[3], aShutter[4], aShutter[5]);
        mTemplateTableView.addContent(Util.getStringById(R.string.str_wb_mode), aWBMode[0], aWBMode[1], aWBMode[2], aWBMode[3], aWBMode[4], aWBMode[5]);
        mTemplateTableView.addContent(Util.getStringById(R.string.temperature), aColorTemp[0], aColorTemp[1], aColorTemp[2], aColorTemp[3], aColorTemp[4], aColorTemp[5]);
        mTemplateTableView.addContent(Util.getStringById(R.string.tint), aColorTint[0], aColorTint[1], aColorTint[2], aColorTint[3], aColorTint[4], aColorTint[5]);

        mTemplateTableView.refreshTable();
    }

    public void setCallBack(DialogCallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Each button calls the callback only when one has been set, then always dismisses.
     */
    private void setListener() {
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallBack != null) {
                    mCallBack.onclickOk();
                }
                dismiss();
            }
        });

        mBtnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallBack != null) {
                    mCallBack.onclickCancel();
                }
                dismiss();
            }
        });
    }
}
