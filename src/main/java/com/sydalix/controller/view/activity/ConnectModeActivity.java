/*
 * Entry screen where the user picks Wi-Fi or Bluetooth communication and where a firmware-update
 * panel can appear. CheckUpdate tells initData whether an update is already known; the panel is
 * then shown at most once per process through the static Util.downloaded flag. Otherwise a later
 * broadcast shows it. Pressing download drives UpdateManager, whose callback updates progress on
 * the UI thread, and the cancel button stops the download and deletes the unfinished file. The
 * back key closes the panel if it is open and otherwise ends the whole process.
 */
package com.sydalix.controller.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.update.CheckUpdate;
import com.sydalix.controller.model.update.UpdateManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;

public class ConnectModeActivity extends Activity {


    private ImageView mWifiIcon = null;
    private ImageView mBuleToothIcon = null;
    private TextView mTvHowConnect = null;
    private CheckUpdate mCheckUpdate = null;
    private UpdateManager mUpdateManager = null;
    private View mWhetherUpdate = null;//更新固件信息
    private TextView mWaringTitle = null;
    private TextView mWaringContent = null;
    private TextView mTvFirmwareDetails = null;
    private ProgressBar mUpdatePrograss = null;
    private View mTwoButtonLayout = null;
    private Button mBtnStopDownLoad = null;
    private Button mBtnDownLoad = null;
    private Button mBtnClose = null;
    /**
     * True while the update panel is showing; onKeyDown reads it so the first back press closes
     * the panel instead of exiting.
     */
    private boolean mDisplayDownloadUI = false;
    /**
     * Set only by updatecomplete; it decides whether cancel deletes the file and whether back
     * stops the download.
     */
    private boolean mDownloadComplete = false;
    /**
     * Field initialisers run while the activity is being constructed on the main thread, so this
     * Handler posts to the main looper and can touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Stays true only when the first check already found an update; UpdateReceiver then ignores
     * later detections so the panel is not raised a second time.
     */
    private boolean isFirstCheck = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_mode);
        Util.verifyStoragePermissions(ConnectModeActivity.this);
        // Views are looked up before setListener and initData because both dereference them.
        initView();
        setListener();
        initData();
        // Registered once here and released in onDestroy, so a resume does not add a second copy.
        registerReceiver();
    }


    private void initView() {
        mWifiIcon = (ImageView) findViewById(R.id.wifi_icon);
        mBuleToothIcon = (ImageView) findViewById(R.id.buletooth_icon);
        mTvHowConnect = (TextView) findViewById(R.id.how_to_connect);
        mTvHowConnect.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mWhetherUpdate = findViewById(R.id.whether_update);
        mWaringTitle = (TextView) findViewById(R.id.waring_title);
        mWaringContent = (TextView) findViewById(R.id.warning_content);
        mTvFirmwareDetails = (TextView) findViewById(R.id.firmware_details);
        mUpdatePrograss = (ProgressBar) findViewById(R.id.update_probar);
        mBtnStopDownLoad = (Button) findViewById(R.id.button_cancel);
        mBtnClose = (Button) findViewById(R.id.button_no);
        mBtnDownLoad = (Button) findViewById(R.id.button_ok);
        mTwoButtonLayout = findViewById(R.id.two_button);
    }

    private void setListener() {
        mWifiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both connection modes need API level 23 or higher; on older devices only a toast
                // is shown and no screen is opened.
                if (Build.VERSION.SDK_INT < 23) {
                    Util.showToast(R.string.str_version_low);
                } else {
                    GlobalSettings.getInstance().setCommunicationMode(GlobalSettings.WIFI_MODE);
                    startActivity(new Intent(ConnectModeActivity.this, HomeActivity.class));
                }
            }
        });

        mBuleToothIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT < 23) {
                    Util.showToast(R.string.str_version_low);
                } else {
                    GlobalSettings.getInstance().setCommunicationMode(GlobalSettings.BULETOOTH_MODE);
                    // The Bluetooth mode is stored before the frequency check, so a rejected tap
                    // still leaves BULETOOTH_MODE selected.
                    if (GlobalSettings.getInstance().checkFrequencyClick()) {
                        Util.showToast(R.string.bluetooth_too_frequently);
                    } else {
                        startActivity(new Intent(ConnectModeActivity.this, HomeActivity.class));
                    }
                }
            }
        });

        mTvHowConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConnectModeActivity.this, ConnectHelpActivity.class));
            }
        });

        mBtnDownLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the panel from its prompt state to its progress state, shows 0 %, then
                // starts the download. The same button serves as retry, because updateFailure
                // brings the two buttons back with a retry label.
                mUpdatePrograss.setVisibility(View.VISIBLE);
                mTwoButtonLayout.setVisibility(View.INVISIBLE);
                mBtnStopDownLoad.setVisibility(View.VISIBLE);
                mWaringTitle.setText(Util.getStringById(R.string.downloading));
                UpdatePrograssUI(0);
                updateFirmware();
            }
        });
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWhetherUpdate.setVisibility(View.INVISIBLE);
                mDisplayDownloadUI = false;
            }
        });
        mBtnStopDownLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopDownLoad is called in every case. After a completed download this button is
                // relabelled OK, and mDownloadComplete keeps the saved file. Before completion,
                // the partial file is deleted under the same name that downloadFile used.
                mUpdateManager.stopDownLoad();
                if (!mDownloadComplete) {
                    FileManager.getInstance().delFilebyName(String.format("Y1AU_%d_.yak", mCheckUpdate.getSeviceUpdateCode()));
                }
                mWhetherUpdate.setVisibility(View.INVISIBLE);
                mDisplayDownloadUI = false;
            }
        });
    }


    private void initData() {
        mCheckUpdate = CheckUpdate.getInstance(ConnectModeActivity.this);
        // An update found by the first check is shown only if no earlier instance in this process
        // has shown it, since Util.downloaded is static. When no update is pending, isFirstCheck
        // is cleared so that a later broadcast can show the panel.
        if (mCheckUpdate.ismUpdateState()) {
            if (!Util.downloaded) {
                Util.downloaded = true;
                displayUpdateUI();
            }
        } else {
            isFirstCheck = false;
        }

        // These labels reset the panel's buttons and title to the prompt state, so a relabel made
        // during an earlier download does not carry over into a new screen.
        mBtnClose.setText(Util.getStringById(R.string.cancel));
        mBtnDownLoad.setText(Util.getStringById(R.string.download));
        mBtnStopDownLoad.setText(Util.getStringById(R.string.cancel));
        mWaringTitle.setText(Util.getStringById(R.string.download_reminder));
    }

    private void UpdatePrograssUI(int prograss) {
        // The firmware description is hidden on the first progress update, so the progress text
        // takes its place.
        if (mTvFirmwareDetails != null && mTvFirmwareDetails.getVisibility() == View.VISIBLE) {
            mTvFirmwareDetails.setVisibility(View.GONE);
        }

        mUpdatePrograss.setProgress(prograss);
        // For example, with progress 42 the downloading_content template is formatted with 42, and
        // "%" is appended after it.
        mWaringContent.setText(String.format(Util.getStringById(R.string.downloading_content), prograss) + "%");

    }

    public void updateFirmware() {
        // A single UpdateManager is created lazily and reused, so a retry uses the same instance
        // and stopDownLoad reaches the running download.
        if (mUpdateManager == null) {
            mUpdateManager = new UpdateManager(this);
        }
        mUpdateManager.setCurUpdateMode(UpdateManager.UPDATE_FIRMWARE);
        mUpdateManager.setCallBack(new UpdateManager.updateCallBack() {

            @Override
            public void updatePrograss(final int prograss) {
                // The callback may be invoked from any thread, so the view changes are moved onto
                // the UI thread before the progress bar and text are touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdatePrograssUI(prograss);
                    }
                });

            }

            @Override
            public void updatecomplete() {
                FileManager.getInstance().saveUpdateFileName(mCheckUpdate.getSeviceUpdateCode());//保存固件信息到数据库
                FileManager.getInstance().delUselessFiles();
                // Set before the UI change, so a cancel or back press made during the one-second
                // delay does not delete the saved file.
                mDownloadComplete = true;
                // The completed state appears 1000 ms after the callback. The title returns to the
                // reminder text and the cancel button becomes OK.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWaringTitle.setText(Util.getStringById(R.string.download_reminder));
                        mWaringContent.setText(Util.getStringById(R.string.download_completed));
                        mBtnStopDownLoad.setText(Util.getStringById(R.string.str_ok));
                        mUpdatePrograss.setVisibility(View.INVISIBLE);
                    }
                }, 1000);

            }

            @Override
            public void updateFailure(String ErrorInfo) {
                // On failure, mDownloadComplete stays false and the two-button layout returns. The
                // download button is relabelled retry, so pressing it calls updateFirmware again.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWaringTitle.setText(Util.getStringById(R.string.download_failed));
                        mWaringContent.setText(Util.getStringById(R.string.download_faile_content));
                        mBtnDownLoad.setText(Util.getStringById(R.string.retry));
                        mUpdatePrograss.setVisibility(View.INVISIBLE);
                        mBtnStopDownLoad.setVisibility(View.INVISIBLE);
                        mTwoButtonLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // The mode is DOWNLOAD_FIRMWARE by the time downloadFile is called, overwriting the
        // UPDATE_FIRMWARE value set above.
        mUpdateManager.setCurUpdateMode(UpdateManager.DOWNLOAD_FIRMWARE);
        mUpdateManager.setDownLoadUrl(mCheckUpdate.getDownloadUrl());
        // The file name is built from the server's update code; the stop button deletes by the
        // same formatted name, so the two must stay in step.
        mUpdateManager.downloadFile(String.format("Y1AU_%d_.yak", mCheckUpdate.getSeviceUpdateCode()));

    }

    /**
     * Puts the panel in its prompt state, with the description and the two buttons visible and the
     * progress bar and stop button hidden. The content text is the updated_details template filled
     * with the new version name.
     */
    private void displayUpdateUI() {

        mWhetherUpdate.setVisibility(View.VISIBLE);
        mTwoButtonLayout.setVisibility(View.VISIBLE);
        mTvFirmwareDetails.setVisibility(View.VISIBLE);
        mUpdatePrograss.setVisibility(View.INVISIBLE);
        mBtnStopDownLoad.setVisibility(View.INVISIBLE);

        String UpdatedDetails = String.format(Util.getStringById(R.string.updated_details), mCheckUpdate.getVersionName());
        mTvFirmwareDetails.setText(mCheckUpdate.getDescription());
        mWaringContent.setText(UpdatedDetails);
        mDisplayDownloadUI = true;
    }

    @Override
    protected void onResume() {
        // Each return to this screen clears these static flags and the cached camera data, so a
        // new connection starts from a clean state.
        Util.EnterPreview = false;
        Util.gEnterMainActivity = false;
        Util.Updating = false;
        CameraManager.LongExposureTime = 0;
        CameraManager.clearCameraData();
        super.onResume();

    }


    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // UpdateReceiver compares against this exact string, leading space included, so the two
        // must match character for character.
        filter.addAction(" latest_version_is_detected");
        registerReceiver(UpdateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void unregisterReceiver() {
        unregisterReceiver(UpdateReceiver);
    }

    private BroadcastReceiver UpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(" latest_version_is_detected") && !isFirstCheck) {
                displayUpdateUI();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the panel is open, back only closes it and stops an unfinished download;
            // returning true consumes the key.
            if (mDisplayDownloadUI) {
                mDisplayDownloadUI = false;
                if (!mDownloadComplete && mUpdateManager != null) {
                    mUpdateManager.stopDownLoad();
                }
                mWhetherUpdate.setVisibility(View.INVISIBLE);
                return true;
            }
            // With no panel open, back ends the whole process rather than finishing this activity,
            // so super.onKeyDown is never reached for the back key.
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Util.REQUEST_EXTERNAL_STORAGE) {
            // The app folder is created only when the first permission in the storage request is
            // granted; a denial or an empty result leaves it uncreated.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileManager.getInstance().createFolder();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
