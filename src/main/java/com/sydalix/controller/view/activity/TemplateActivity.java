/*
 * Lists the templates for the current camera mode and lets the user either apply one or delete
 * several. mEditState switches between two modes. In normal mode a tapped row opens
 * TemplateDetailsDialog, and confirming it asks the presenter to apply the template, showing a
 * wait layout until setSuccess or setFailure. In edit mode taps mark rows in the adapter, and the
 * edit button becomes Delete, which sends the selected ids to the presenter; displayDelState
 * reports the result. While the wait layout is visible the back key is ignored.
 */
package com.sydalix.controller.view.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.activity.TemplateActivityPresenter;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.adapter.TemplateAdapter;
import com.sydalix.controller.view.callback.activity.TemplateCallBack;
import com.sydalix.controller.view.dialog.TemplateDetailsDialog;

public class TemplateActivity extends Activity implements TemplateCallBack{

    private TextView mTemplateTitle = null;
    private ListView mLvTemplate = null;
    private TextView mTvEdit = null;
    private TextView mTvCancel = null;
    private View mLayoutWait = null;
    private Button mImgBack = null;
    private boolean mEditState = false;
    private TemplateActivityPresenter mPresenter = null;
    private TemplateAdapter mAdapter = null;
    private Context mContext=null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        // The context is kept in a field so the anonymous listeners can build the details dialog.
        mContext = this;
        // The presenter is created before initData, because the adapter's list comes from it.
        mPresenter = new TemplateActivityPresenter(this,this);
        initView();
        initData();
        setListener();
    }

    private void initView()
    {
        mTemplateTitle = (TextView)findViewById(R.id.template_title);
        mLvTemplate = (ListView) findViewById(R.id.template_list);
        mTvEdit = (TextView)findViewById(R.id.btn_set_template);
        mTvCancel = (TextView)findViewById(R.id.template_cancel);
        mImgBack=(Button)findViewById(R.id.template_image_back);
        mLayoutWait = findViewById(R.id.layout_wait);
        // This runs before the adapter exists, which is why setEditUIState checks mAdapter for
        // null.
        setEditUIState();
        mImgBack.setVisibility(View.VISIBLE);
    }

    private void initData()
    {
        Util.setCurActivity(this);
        // The title is the template label, a dash and the mode name, such as label + "-" + video
        // name; a mode not listed below leaves only the label and the dash.
        String strTitle = Util.getStringById(R.string.str_template) + "-";
        switch (GlobalSettings.getInstance().getCameraMode()) {
            case Constans.CAMERA_MODE_TIME_LAPSE:
                strTitle += Util.getStringById(R.string.time_lapse);
                break;
            case Constans.CAMERA_MODE_VIDEO:
                strTitle += Util.getStringById(R.string.video);
                break;
            case Constans.CAMERA_MODE_PHOTO:
                strTitle += Util.getStringById(R.string.photo);
                break;
            case Constans.CAMERA_MODE_MULTIDNG:
                strTitle += Util.getStringById(R.string.mutidng);
                break;
        }
        mTemplateTitle.setText(strTitle);
        // The current template id from GlobalSettings is passed so the adapter can mark the
        // template in use.
        mAdapter = new TemplateAdapter(this,mPresenter.getListTemplateData(),GlobalSettings.getInstance().getTemplateId());
        mLvTemplate.setAdapter(mAdapter);
    }

    private void setListener()
    {
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves edit mode and drops every selection made in it.
                mEditState = false;
                setEditUIState();
                mAdapter.clearAllSelectId();
            }
        });

        mTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press enters edit mode; a press while already editing deletes the
                // selected templates.
                if(!mEditState) {
                    mEditState = !mEditState;
                    setEditUIState();
                }
                else //删除操作
                {
                    // The result arrives in displayDelState.
                    mPresenter.delSelectTemplate(mAdapter.getListSelectId());
                }
            }
        });

        mLvTemplate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            	if(mEditState)
                    mAdapter.setSelectIndex(position);
                else{
                    // Outside edit mode a tap only shows details; the template is applied only if
                    // the dialog's OK is pressed.
                    final TemplateDetailsDialog detailsDialog = new TemplateDetailsDialog(mContext, mPresenter.getSelectedTemplate(position));
                    detailsDialog.setCallBack(new TemplateDetailsDialog.DialogCallBack() {
                        @Override
                        public void onclickOk() {
                            // The wait layout stays visible, and the back key stays blocked, until
                            // setSuccess or setFailure hides it.
                            mPresenter.setCurTemplateData(position);
                            mLayoutWait.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onclickCancel() {
                        }
                    });
                    detailsDialog.show();
                }
            }
        });
    }

    private void setEditUIState()
    {
        // Guards the call made from initView before the adapter is created.
        if(mAdapter!=null)
            mAdapter.setEditState(mEditState);
        if(mEditState)
        {
            mTvEdit.setText(Util.getStringById(R.string.str_delete));
            // Back is hidden in edit mode, so only Cancel or a successful delete leaves it.
            mImgBack.setVisibility(View.INVISIBLE);
            mTvCancel.setVisibility(View.VISIBLE);
        }
        else
        {
            mTvEdit.setText(Util.getStringById(R.string.str_edit));
            mImgBack.setVisibility(View.VISIBLE);
            mTvCancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed while a template is being applied.
            if(mLayoutWait.getVisibility()==View.VISIBLE)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void displayDelState(boolean DelState) {
        if(DelState)
        {
            // After a successful delete the selections are cleared and edit mode ends; on failure
            // the screen stays in edit mode with the selection kept, so the user can try again.
            mAdapter.clearAllSelectId();
            mEditState = false;
            setEditUIState();
            Util.showToast(R.string.delete_success);
        }
        else
        {
            Util.showToast(R.string.delete_fail);
        }
    }

    @Override
    public void setSuccess(int index) {
        // The marked row is taken from the id in GlobalSettings, not from the index argument.
        mAdapter.setCurSelectId(GlobalSettings.getInstance().getTemplateId());
        mLayoutWait.setVisibility(View.INVISIBLE);
        Util.showToast(R.string.str_set_template_success);
    }

    @Override
    public void setFailure() {
        Util.showToast(R.string.str_set_template_fail);
        mLayoutWait.setVisibility(View.INVISIBLE);
    }
}
