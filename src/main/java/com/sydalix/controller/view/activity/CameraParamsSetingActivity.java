/*
 * Lists the possible values of one camera parameter and lets the user choose one. The caller
 * passes the title, the current index, the option array and the parameter's item index as intent
 * extras, and these are handed to the presenter. A row tap asks the presenter to apply that
 * position. Only the presenter's setSuccess callback moves the highlight and the stored index, and
 * leaving reports the last applied index as the result code.
 */
package com.sydalix.controller.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.activity.CameraParamsSetingPresenter;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.adapter.ParamsSettingAdapter;
import com.sydalix.controller.view.callback.activity.CameraParamsSetingCallBack;

/**
 * 相机参数设置
 */

public class CameraParamsSetingActivity extends BaseActivity implements CameraParamsSetingCallBack {

    private ListView mLvParams = null;
    private TextView mTitltName = null;
    private Button mBtnBack = null;

    /**
     * Index of the last applied value; it is 0 when the caller omits the extra and is returned as
     * the result code.
     */
    private int mCurSelectIndex = 0;
    private String mTitle = "";
    private String[]mData =null;
    private ParamsSettingAdapter mAdapter = null;
    private CameraParamsSetingPresenter mPresenter = null;
    /**
     * Identifies which parameter is being edited; it is passed only to the presenter.
     */
    private int mCurItemIndex =0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_params);
        mPresenter = new CameraParamsSetingPresenter(this,this);
        Intent intent = getIntent();
        mTitle = intent.getStringExtra("item_title");
        mCurSelectIndex =intent.getIntExtra("current_select_index",0);
        mData = intent.getStringArrayExtra("arry_data");
        mCurItemIndex = intent.getIntExtra("item_index",0);
        mPresenter.setCurSelectIndex(mCurSelectIndex);
        mPresenter.setCurItemIndex(mCurItemIndex);
        mPresenter.setData(mData);
        initView();
        initData();
        setListener();
    }

    private void initView(){
        mLvParams = (ListView) findViewById(R.id.list_params);
        mTitltName = (TextView)findViewById(R.id.title_bar_name);
        mBtnBack = (Button)findViewById(R.id.image_back);
    }

    private void  initData(){
        Util.setCurActivity(this);
        // Both branches build the same adapter, so the result of getShieldIndex does not change
        // the list.
        if(mPresenter.getShieldIndex() ==-1){
            mAdapter = new ParamsSettingAdapter(this,mData,mCurSelectIndex);
        }else{
            mAdapter = new ParamsSettingAdapter(this,mData,mCurSelectIndex);
        }
        mLvParams.setAdapter(mAdapter);
        mTitltName.setText(mTitle);
    }

    private void  setListener(){
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection goes back as the result code rather than as intent data.
                CameraParamsSetingActivity.this.setResult(mCurSelectIndex);
                finish();
            }
        });

        mLvParams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is not updated here; the highlight moves only when the presenter calls
                // setSuccess.
                mPresenter.setPosition(position);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the result before the default back handling finishes the activity.
            setResult(mCurSelectIndex);
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void setSuccess(int index) {
        // Moves the adapter highlight and the index that will be returned together, so they stay
        // in step.
        mAdapter.setCurSelect(index);
        mCurSelectIndex = index;
    }

    @Override
    public void setFailure() {
        // The previous selection is kept on failure.
        Util.showToast(R.string.setting_failure);
    }
}
