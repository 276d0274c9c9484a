/*
 * Lists SD cards in a selectable list and lets the user format the selected ones after confirming
 * in a dialog. Taps, the select-all toggle and the format request go to SDFormatActivityPresenter.
 * The presenter answers through the SDFormatCallBack methods: list redraws, the select button's
 * label, progress text, and a final result or error. One warning dialog is created lazily for
 * progress messages and is dismissed when a result or error arrives.
 */
package com.sydalix.controller.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.activity.SDFormatActivityPresenter;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.adapter.SDFormatAdapter;
import com.sydalix.controller.view.callback.activity.SDFormatCallBack;
import com.sydalix.controller.view.dialog.StyleDialog;

public class SDFormatActivity extends BaseActivity implements SDFormatCallBack{

    private ListView mLvSD = null;  // the listview of sdcard
    private Button mBtnFormat = null; // format button
    private Button mImgBack = null; // back button
    private TextView mbtnAll=null;
    private SDFormatAdapter mAdapter=null;
    private SDFormatActivityPresenter mPresenter = null;
    private Context mContext = null;
    /**
     * Created on the first progress message and reused afterwards; dismissing it keeps the
     * reference, so a later format shows the same dialog again.
     */
    private StyleDialog mWarningDialog = null;  // formatting dialog

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_format);
        mPresenter = new SDFormatActivityPresenter(this,this);
        this.initView();
        this.initData();
        this.setListener();
    }

    /**
     * initialize the view
     */
    private void initView() {
        mLvSD = (ListView)this.findViewById(R.id.sd_list);
        mBtnFormat = (Button)this.findViewById(R.id.btn_format);
        mImgBack = (Button)this.findViewById(R.id.format_image_back);
        mbtnAll=(TextView) this.findViewById(R.id.btn_all);
    }

    /**
     * initialize the data
     */
    private void initData() {
        mContext = this;
        // Registers this activity with Util before the adapter is created.
        Util.setCurActivity(this);
        // notifyData redraws this adapter over the presenter's list after selection changes.
        mAdapter = new SDFormatAdapter(this,mPresenter.getListData(),true);
        mLvSD.setAdapter(mAdapter);
    }

    /**
     * set listener
     */
    private void setListener() {
        this.mBtnFormat.setOnClickListener(new View.OnClickListener() { // format
            @Override
            public void onClick(View v) {
                // A new confirmation dialog is built on each tap; formatting starts only from OK,
                // and cancel does nothing.
                StyleDialog FormatSdDialog = new StyleDialog(mContext);
                FormatSdDialog.setMsg(Util.getStringById(R.string.format_sd_warning));
                FormatSdDialog.setCallBack(new StyleDialog.DialogCallBack() {
                    @Override
                    public void onclickOk() {
                        mPresenter.formatSD();
                    }

                    @Override
                    public void onclickCancel() {}
                });
                FormatSdDialog.show();
            }
        });

        this.mLvSD.setOnItemClickListener(new AdapterView.OnItemClickListener() {  // list item click
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPresenter.setSelect(position);
            }
        });

        this.mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mbtnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isAll returns true, every item gets selected; otherwise all selections are
                // cleared. The presenter updates the button's text through refershSelectButton.
                if(mPresenter.isAll()){
                    mPresenter.setSelectAll();
                }else {
                    mPresenter.clearAllSelect();
                }
            }
        });
    }

    @Override
    public void notifyData() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void displayFormatSdResult(String content) {
        // Closes the progress dialog if a format showed it, shows the result in its own reminder
        // dialog, then clears every selection.
        if(mWarningDialog != null){
            mWarningDialog.dismiss();
        }
        StyleDialog SDFormatDialog = new StyleDialog(this,StyleDialog.REMINDER_STYLE);
        SDFormatDialog.setMsg(content);
        SDFormatDialog.show();
        mPresenter.clearAllSelect();
    }

    @Override
    public void displayFormatingSd(String strContent) {
        // The dialog is only shown when it is not already showing, so repeated progress calls just
        // replace its text.
        if(mWarningDialog == null){
            mWarningDialog = new StyleDialog(mContext,StyleDialog.WARNING_STYLE);
        }
        mWarningDialog.setMsg(strContent);
        if(!mWarningDialog.isShowing()){
            mWarningDialog.show();
        }
    }

    @Override
    public void displayFormatErrorInfo(String strErrorInfo) {
        // Same teardown as the result path, but the error is reported as a toast and the selection
        // is kept.
        if(mWarningDialog != null){
            mWarningDialog.dismiss();
        }
        Util.showToast(strErrorInfo);
    }

    @Override
    public void refershSelectButton(String content) {
        this.mbtnAll.setText(content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Presenter cleanup runs after the activity's own teardown.
        mPresenter.onDestroy();
    }
}
