/*
 * Shows the camera's date and time next to the phone's and lets the user sync them.
 * CameraTimePresenter receives this activity as its CameraTimeCallBack and pushes display strings
 * back through updateCameraTime and updatePhoneTime. onResume starts the shared HeartBeat and sets
 * the presenter running, and onPause undoes both, so work is paired with the time the screen is in
 * the foreground.
 */
package com.sydalix.controller.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.presenter.activity.CameraTimePresenter;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.activity.CameraTimeCallBack;

public class CameraTimeActivity extends Activity implements CameraTimeCallBack {
    private Button mBtnBack = null;
    private TextView mTvCameraTime = null;
    private TextView mTvCameraDate = null;
    private TextView mTvPhoneTime = null;
    private TextView mTvPhoneDate = null;
    private TextView mBtnSync = null;

    private CameraTimePresenter mPresenter = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_time);
        // initView must run first, because setListener dereferences the buttons it looks up and
        // the presenter may call back into the TextViews.
        initView();
        initData();
        setListener();
    }


    private void initView() {
        mBtnBack = (Button) findViewById(R.id.time_image_back);
        mTvCameraTime = (TextView) findViewById(R.id.Camera_time);
        mTvCameraDate = (TextView) findViewById(R.id.Camera_date);
        mTvPhoneTime = (TextView) findViewById(R.id.phone_time);
        mTvPhoneDate = (TextView) findViewById(R.id.phone_date);
        mBtnSync = (TextView) findViewById(R.id.btn_syn);
    }


    private void initData() {
        Util.setCurActivity(CameraTimeActivity.this);
        // The same object is passed twice: once as the context and once as the callback that
        // receives the time strings.
        mPresenter = new CameraTimePresenter(this, this);

    }

    private void setListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mBtnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync request is handed entirely to the presenter, and no text is changed
                // here; the labels refresh only when the presenter calls updateCameraTime.
                mPresenter.sycnTime();
            }
        });

    }


    @Override
    protected void onResume() {
        // The heartbeat is started and the running flag set before super.onResume, and onPause
        // reverses both, so they stay on exactly as long as the activity is resumed.
        HeartBeat.getInstance(this).startHeartBeat();
        mPresenter.setRunning(true);
        super.onResume();
    }


    @Override
    protected void onPause() {
        HeartBeat.getInstance(this).stopHeartBeat();
        mPresenter.setRunning(false);
        super.onPause();
    }

    @Override
    public void updateCameraTime(String CameraDate, String CameraTime) {
        // The date and time arrive as already-formatted strings and are shown as given.
        mTvCameraDate.setText(CameraDate);
        mTvCameraTime.setText(CameraTime);
    }

    @Override
    public void updatePhoneTime(String PhoneDate, String PhoneTime) {
        mTvPhoneDate.setText(PhoneDate);
        mTvPhoneTime.setText(PhoneTime);
    }
}
