package com.sydalix.controller.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.sydalix.controller.R;

/**
 * "How to connect" screen opened from ConnectModeActivity and HomeActivity: fixed help text for
 * the Wi-Fi and Bluetooth modes. It extends Activity like its callers, not BaseActivity, because
 * it is shown before any camera is connected, so no heartbeat may run here.
 */
public class ConnectHelpActivity extends Activity {

    private Button mBtBack = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_help);
        initView();
        setListener();
    }

    private void initView() {
        mBtBack = (Button) findViewById(R.id.image_back);
    }

    private void setListener() {
        mBtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
