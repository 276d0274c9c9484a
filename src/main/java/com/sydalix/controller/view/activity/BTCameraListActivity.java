/*
 * Lists the Bluetooth cameras found by the shared scanner and connects to the one the user taps,
 * then opens the camera preview. A tap goes to checkCameraState, which picks a saved PIN, asks for
 * one, or needs none, and then calls connectBuletooth. connectBuletooth registers the delegate on
 * the BLE device and arms a 30 s timeout. GATT broadcasts and camera packets reach the delegate,
 * which builds a CameraControlManage, runs the handshake thread and requests MPP; the MPP result
 * goes through mCameraDataCallBack to judgeStartPreview. Disconnects, timeouts and exhausted
 * handshakes all end in CameraConnectFail, which reconnects until MAX_RETRY attempts are used and
 * then shows a message. Scanning and the list-refresh receiver run only between onResume and
 * onPause.
 */
package com.sydalix.controller.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.bluetooth.BLEDevice;
import com.sydalix.controller.model.bluetooth.BlueToothManage;
import com.sydalix.controller.model.bluetooth.CubicBLEDevice;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.util.ByteUtils;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.sydalix.controller.view.adapter.BTCameraListAdapter;
import com.sydalix.controller.view.animation.SecurityPasswordEditText;
import com.sydalix.controller.view.callback.SecurityEditCompileListener;
import com.sydalix.controller.view.dialog.StyleDialog;

import java.util.Map;

import org.json.JSONObject;

public class BTCameraListActivity extends Activity {
    /**
     * Delay in ms of the CHECK_CONNECT_STATE message armed by connectBuletooth. If the wait layout
     * is still visible after 30 s, the attempt counts as failed.
     */
    private final int TIME_OUT = 30000;
    /**
     * The message what code of that timeout. stopCheckState removes it once the attempt ends in
     * success, PIN mismatch or failure.
     */
    private final int CHECK_CONNECT_STATE = 100;
    /**
     * Start value of the handshake countdown. The loop in shakehands pre-decrements before
     * testing, so 10 allows at most 9 handshakes, one per second.
     */
    private final int MAX_SHAKE_HANDS_COUNT = 10;
    /**
     * Limit on connectBuletooth calls per tap. The click listener resets RetryCount to 0 and each
     * connect increments it, so 3 means the first attempt plus two silent retries before any
     * dialog.
     */
    private static final int MAX_RETRY = 3;

    private ListView mListView = null;
    private Button mBackIcon = null;
    private BTCameraListAdapter mAdapter = null;
    private TextView mTitleName = null;
    private BlueToothManage mBlueToothManage = null;
    private Context mContext = null;
    // 握手标志
    private volatile boolean mShakehandsFlag = true;
    /**
     * Decremented only by the handshake worker and reset by each shakehands call.
     */
    private int mShakehandCount = MAX_SHAKE_HANDS_COUNT;

    private CubicBLEDevice mCubicBLEDevice = null;
    private CameraControlManage mControlManager = null;
    /**
     * Lets only one GET_MPP result per handshake round start the preview. shakehands sets it back
     * to true.
     */
    private boolean mStartCamera = true;
    private AlertDialog mPasswordDialog = null;

    private View mWaitConnectBuletooth = null;
    private TextView mWaitTitle = null;
    /**
     * True only when the tapped device requires a PIN and none is saved for its SN. In that case
     * the connection continues on the PIN-result reply, not on service discovery.
     */
    private boolean mNeedPassword = false;                  // 判断是否需要密码
    private dbaseManager mDasemanager = null;
    private StyleDialog mWaitSetDialog = null;              // 等待参数设置窗口对象
    private boolean bStartActivity = false;
    private TemplateData mCurTemplate = null;
    private int RetryCount = 0;


    /**
     * Result sink handed to each new CameraControlManage. Only the GET_MPP reply is acted on.
     */
    private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {

        @Override
        public void DataCallBack(int cmdType, int retCode, JSONObject result) {
            switch (cmdType) {
                // The MPP reply ends the connect phase. The delegate and callback are detached so
                // later packets no longer drive this screen, and the timeout is cancelled before
                // the preview decision.
                case Constans.GET_MPP:
                    if (mCubicBLEDevice != null) {
                        mCubicBLEDevice.removeDelegate((byte) 5,
                                delegate);
                    }
                    if (mControlManager != null) {
                        mControlManager.removeCallBack();
                    }

                    if (mStartCamera) {
                        mStartCamera = false;
                        mWaitConnectBuletooth.setVisibility(View.GONE);
                        stopCheckState();
                        judgeStartPreview();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Decides whether to push the saved template for the current SN before opening the preview.
     * This happens only when such a template exists and the camera reports BusinussMode "Idle".
     * NORMAL_FLAG applies it without asking, USE_CAMERA_PARAMETERS skips it, and ALWAYS_ASK lets
     * the user choose. Every other case goes straight to the preview.
     */
    private void judgeStartPreview() {
        String strSn = CameraManager.getSN();
        mCurTemplate = dbaseManager.getInstance(getApplicationContext()).
                getCurTemplateBySN(strSn);
        String strBusinussMode = GlobalSettings.getInstance().getMpp().BusinussMode;
        if (mCurTemplate != null && strBusinussMode.equals("Idle")) {
            switch (Util.getDefaultParameterMode()) {
                case Constans.NORMAL_FLAG:
                    // The waiting dialog is created once and reused on later connections.
                    if (mWaitSetDialog == null) {
                        mWaitSetDialog = new StyleDialog(mContext, StyleDialog.WARNING_STYLE);
                        mWaitSetDialog.setMsg(Util.getStringById(R.string.parameter_setting));
                    }
                    mWaitSetDialog.show();
                    // Default wait is 5000 ms, cut to 2000 ms when the template was sent. An
                    // incomplete template shows a toast and keeps the 5000 ms before the preview
                    // opens anyway.
                    int iDelayTime = 5000;
                    if (setTemplate(mCurTemplate)) {
                        iDelayTime = 2000;
                    }
                    // Runs on the main-thread handler; the dialog is hidden first and then the
                    // preview opens.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mWaitSetDialog != null) {
                                mWaitSetDialog.dismiss();
                            }
                            startPreview();
                        }
                    }, iDelayTime);
                    break;
                case Constans.USE_CAMERA_PARAMETERS:
                    startPreview();
                    break;
                // OK applies the template with the same dialog and delays as NORMAL_FLAG. Cancel
                // opens the preview with the camera's current parameters.
                case Constans.ALWAYS_ASK:
                    final StyleDialog SetDefaultDialog = new StyleDialog(mContext);
                    SetDefaultDialog.setMsg(Util.getStringById(R.string.set_default_parameters_warning));
                    SetDefaultDialog.setCallBack(new StyleDialog.DialogCallBack() {
                        @Override
                        public void onclickOk() {
                            if (mWaitSetDialog == null) {
                                mWaitSetDialog = new StyleDialog(mContext, StyleDialog.WARNING_STYLE);
                                mWaitSetDialog.setMsg(Util.getStringById(R.string.parameter_setting));
                            }
                            mWaitSetDialog.show();
                            int iDelayTime = 5000;
                            if (setTemplate(mCurTemplate)) {
                                iDelayTime = 2000;
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(mWaitSetDialog != null) {
                                        mWaitSetDialog.dismiss();
                                    }
                                    startPreview();
                                }
                            }, iDelayTime);
                        }

                        @Override
                        public void onclickCancel() {
                            startPreview();
                        }
                    });
                    SetDefaultDialog.show();
                    break;
            }
        } else {
            startPreview();
        }
    }

    /**
     * Sends the template only when its AllISP data parses into exactly 6 ISP entries. Otherwise it
     * shows a toast and returns false, and the caller keeps the longer delay. Example: 5 entries
     * gives a toast, false, and a 5000 ms wait.
     */
    private boolean setTemplate(TemplateData template) {
        boolean bCanSetTemplate = true;
        Map<Integer, ISP> ISPData = DataFormatUtil.getCurISPData(template.AllISP);
        if (ISPData.size() == 6) {
            mControlManager.setTemplate(template);
        } else {
            Util.showToast(R.string.loss_recovery_parameter);
            bCanSetTemplate = false;
        }
        return bCanSetTemplate;
    }

    /**
     * Starts CameraActivity on top; this list stays on the back stack.
     */
    private void startPreview() {
        startActivity(new Intent(this, CameraActivity.class));
    }

    /**
     * Registered under key 5 by connectBuletooth and removed on MPP, PIN mismatch or failure.
     * receiveCameraData handles camera packets, and onReceive handles GATT state and
     * characteristic broadcasts.
     */
    private BLEDevice.RFStarBLEBroadcastReceiver delegate = new BLEDevice.RFStarBLEBroadcastReceiver() {
        @Override
        public void receiveCameraData(String UUID, byte CMD, byte CMDGroup,
                                      byte[] RevData) {
            LogU.d("=UUID==" + UUID + "==CMD==" + CMD + "len==" + RevData.length);
            // Any packet of 12 bytes or more carries the API version in bytes 10 and 11, which set
            // the feature flags. Example: a 12-byte packet uses its last two bytes.
            if (RevData != null && RevData.length >= 12) {
                byte[] aApiVer = new byte[2];
                System.arraycopy(RevData, 10, aApiVer, 0, 2);
                int iApiVer = ByteUtils.byte2ToShort(aApiVer);
                VersionUtil.initFunctionControlFlag(iApiVer);
            }
            // 握手命令返回
            if (CMD == Constans.HANDSHAKE_RESPOND_CMD) {
                // Clearing the flag stops the handshake worker and keeps it from reporting
                // failure. The MPP request sent next is answered through mCameraDataCallBack.
                mShakehandsFlag = false;
                mControlManager.sendGetMppCmd(0x00);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent, String macData,
                              String uuid) {
            // A plain connect needs no action; work starts only once services are discovered.
            if ("com.rfstar.kevin.service.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
            } else if ("com.rfstar.kevin.service.ACTION_GATT_SERVICES_DISCOVERED".equals(intent
                    .getAction())) {
                // Notifications are enabled first. Without a pending PIN check, connectCamera runs
                // 1 s later; with one, the PIN-result reply below continues the connection.
                mCubicBLEDevice.setChannelNotification();
                if (mNeedPassword == false) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectCamera();
                        }
                    }, 1000);
                }
            } else if ("com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED".equals(intent
                    .getAction())) // 执行断开连接操作
            {
                LogU.d("error====ACTION_GATT_DISCONNECTED=");
                // A GATT disconnect counts as a connection failure and goes through the retry
                // path.
                CameraConnectFail(true);

            } else if ("com.rfstar.kevin.service.ACTION_DATA_AVAILABLE".equals(intent.getAction())) {
                // The first byte of data on the ffc2 characteristic is the PIN result. 1 aborts
                // with a mismatch message, and scanning restarts when that message is dismissed. 0
                // stores the typed PIN under the selected SN and connects, but only for a typed
                // PIN, because the discovery branch has already connected otherwise.
                if (uuid.contains("ffc2")) {
                    int retCommit = intent.getByteArrayExtra("com.rfstar.kevin.service.EXTRA_DATA")[0];
                    if (retCommit == 1) {
                        stopCheckState();
                        mCubicBLEDevice.disconnectedDevice();
                        mCubicBLEDevice.removeDelegate((byte) 5, delegate);
                        mWaitConnectBuletooth.setVisibility(View.GONE);

                        StyleDialog warningDialog = new StyleDialog(mContext, StyleDialog.REMINDER_STYLE);
                        warningDialog.setMsg(Util.getStringById(R.string.Password_mismatch));
                        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!mBlueToothManage.isRunning()) {
                                    mBlueToothManage.startScanBluetoothDevice();
                                }
                            }
                        });
                        warningDialog.show();
                    } else if (retCommit == 0 && mNeedPassword) {
                        mDasemanager.addSnPinInfo(mBlueToothManage.getCurSelectSN(),
                                Util.BuletoothPassword);
                        connectCamera();
                    }
                }
            }
        }

        // Builds a fresh CameraControlManage bound to mCameraDataCallBack on each connection and
        // starts the handshake 1 s later.
        private void connectCamera() {
            mControlManager = new CameraControlManage(
                    getApplicationContext(), mCameraDataCallBack,
                    (byte) 11);

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    shakehands();
                }
            }, 1000);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_camera_list);
        mListView = (ListView) findViewById(R.id.bt_list_camera);
        mTitleName = (TextView) findViewById(R.id.title_bar_name);
        mBackIcon = (Button) findViewById(R.id.image_back);
        mTitleName.setText(Util.getStringById(R.string.cameras_detected));
        mWaitConnectBuletooth = findViewById(R.id.layout_wait_connect);
        mWaitTitle = (TextView) findViewById(R.id.wiat_content);
        mWaitTitle.setText(Util.getStringById(R.string.device_conneting));

        // The activity itself is the context for every StyleDialog built later.
        mContext = this;
        setListener();
        initData();
    }

    @Override
    protected void onResume() {
        Util.START_GET_SHOOT_STATE = false;
        // Scanning and the list-refresh receiver live only while this screen is in the foreground;
        // onPause undoes both.
        if (!mBlueToothManage.isRunning()) {
            mBlueToothManage.startScanBluetoothDevice();
        }
        registerReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver();
        if (mBlueToothManage.isRunning()) {
            mBlueToothManage.stopScanBluetoothDevice();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending timeout so it cannot run against this destroyed screen, then clears
        // the scanned device list.
        stopCheckState();
        mBlueToothManage.clearBluetoothDevice();
        super.onDestroy();
    }

    private void stopCheckState() {
        if (mHandler.hasMessages(CHECK_CONNECT_STATE)) {
            mHandler.removeMessages(CHECK_CONNECT_STATE);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_CONNECT_STATE:
                    if (mWaitConnectBuletooth != null && mWaitConnectBuletooth.getVisibility() == View.VISIBLE) {
                        mWaitConnectBuletooth.setVisibility(View.INVISIBLE);
                        CameraConnectFail(false);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored while the wait layout shows, so the user cannot leave during a
        // connection attempt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWaitConnectBuletooth != null && mWaitConnectBuletooth.getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    private void unregisterReceiver() {
        unregisterReceiver(BuletoothReceiver);
    }

    /**
     * Only find_bluetooth_device_action is handled by BuletoothReceiver; the other action
     * registered here is ignored there.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("find_bluetooth_device_action");
        filter.addAction("bluetooth_device_exception_action");
        registerReceiver(BuletoothReceiver, filter);
    }

    private void setListener() {
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    @RequiresApi(api = 18)
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // 选择后进入对应的控制页面
                        RetryCount = 0;
                        // RetryCount was just reset, so each tap gets the full MAX_RETRY attempts.
                        checkCameraState(position);
                    }
                });
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        mDasemanager = dbaseManager.getInstance(this);
        mBlueToothManage = BlueToothManage.getInstance(this);
        // The adapter shares the manager's device list; BuletoothReceiver refreshes its count as
        // devices arrive.
        mAdapter = new BTCameraListAdapter(this,
                mBlueToothManage.getmListBluetoothDevice());
        mListView.setAdapter(mAdapter);
    }

    /**
     * Clears any PIN from an earlier selection, stops scanning and makes the tapped entry current.
     * An entry whose need_password is "true" uses the PIN saved for its SN or asks for one.
     * Otherwise the wait layout shows at once, which also blocks Back, and the connection starts 3
     * s later.
     */
    @RequiresApi(api = 18)
    private void checkCameraState(int position) {
        mAdapter.setSelectionPosition(position);
        Util.BuletoothPassword = "";
        mNeedPassword = false;

        if (mBlueToothManage.isRunning()) {
            // 连接时若在扫描，则先停止扫描
            mBlueToothManage.stopScanBluetoothDevice();
        }

        mBlueToothManage.setCurBluetoothDevice(position);
        if (mBlueToothManage
                .getmListBluetoothDevice()
                .get(position)
                .get("need_password")
                .equals("true")) {
            String strPin = mDasemanager.getSavedPin(mBlueToothManage.getCurSelectSN());
            // With a saved PIN, mNeedPassword stays false, so the connection continues on service
            // discovery and the PIN is never re-saved.
            if (strPin != null) {
                Util.BuletoothPassword = strPin;
            } else {
                mNeedPassword = true;
            }
        }
        if (mNeedPassword) {
            showPasswordDialog();
        } else {
            mWaitConnectBuletooth.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBuletooth();
                }
            }, 3000);
        }
    }

    /**
     * The dialog is built once and reused. A completed code is stored in Util.BuletoothPassword
     * before connecting.
     */
    private void showPasswordDialog() {
        if (mPasswordDialog == null) {
            mPasswordDialog = new AlertDialog.Builder(this).create();
        }
        mPasswordDialog.setCanceledOnTouchOutside(true);
        mPasswordDialog.show();
        Window window = mPasswordDialog.getWindow();
        // Clearing these flags lets the dialog window take focus so the soft keyboard can show for
        // the code field.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setContentView(R.layout.activity_input_password_dialog);

        SecurityPasswordEditText editSecurityCode = (SecurityPasswordEditText) window.findViewById(R.id.security_linear);
        editSecurityCode.setSecurityEditCompileListener(new SecurityEditCompileListener() {
            @Override
            public void onNumCompleted(String num) {
                Util.BuletoothPassword = num;
                connectBuletooth();
                if (mPasswordDialog != null) {
                    mPasswordDialog.dismiss();
                }
            }
        });
        // Scanning restarts on dismiss only when no connection is under way. Cancelling resumes
        // the list, while a completed code does not, because connectBuletooth has already shown
        // the wait layout.
        mPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mBlueToothManage.isRunning()
                        && mWaitConnectBuletooth.getVisibility() != View.VISIBLE) {
                    mBlueToothManage.startScanBluetoothDevice();
                }
            }
        });
    }

    /**
     * One connection attempt: counts the retry, takes the shared BLE device, attaches the
     * delegate, shows the wait layout and arms the timeout. Progress then arrives through the
     * delegate's onReceive.
     */
    private void connectBuletooth() {
        RetryCount ++;
        BlueToothManage.mResetBuletooth = true;
        mCubicBLEDevice = CubicBLEDevice.getInstance(mContext.getApplicationContext());
        // 此处需注册我们定义的广播
        mCubicBLEDevice.setBLEBroadcastDelegate((byte) 5, delegate);
        mWaitConnectBuletooth.setVisibility(View.VISIBLE);
        // A retry from CameraConnectFail has already removed the previous timeout, so only one is
        // ever pending.
        mHandler.sendEmptyMessageDelayed(CHECK_CONNECT_STATE, TIME_OUT);
    }

    /**
     * A worker thread sends a handshake each second until the reply or a connect failure clears
     * mShakehandsFlag or the count runs out. If the flag is still set, failure is reported on the
     * main thread.
     */
    private void shakehands() {
        mShakehandsFlag = true;
        mShakehandCount = MAX_SHAKE_HANDS_COUNT;

        // 每次进来后重置是否开启摄像头标志
        mStartCamera = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With the count at 10, the pre-decrement yields 9 down to 1, so the loop sends 9
                // handshakes before giving up unless the flag is cleared.
                while (mShakehandsFlag
                        && (--mShakehandCount) > 0) {
                    mCubicBLEDevice.shakehands();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Still set means neither a reply nor a failure arrived. The report is posted to
                // the main thread because CameraConnectFail changes views.
                if (mShakehandsFlag) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraConnectFail(false);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Shared failure path: true for a GATT disconnect, false for a timeout or exhausted handshake.
     * It tears down the attempt, then reconnects while RetryCount is below MAX_RETRY. Example: on
     * the third failure RetryCount is 3, so the dialog shows instead, and dismissing it restarts
     * scanning.
     */
    private void CameraConnectFail(boolean ConnectFail) {
        stopCheckState();
        // Ends this attempt's handshake worker, so it cannot report a failure into the next one.
        mShakehandsFlag = false;
        if (mCubicBLEDevice != null) {
            mCubicBLEDevice.disconnectedDevice();
            mCubicBLEDevice.removeDelegate((byte) 5, delegate);
        }
        mWaitConnectBuletooth.setVisibility(View.GONE);
        String strMsg;
        if (ConnectFail) {
            strMsg = Util.getStringById(R.string.str_bluetooth_connection_failed);
        } else {
            strMsg = Util.getStringById(R.string.str_camera_abnormal);
        }
        final StyleDialog warningDialog = new StyleDialog(mContext, StyleDialog.REMINDER_STYLE);
        warningDialog.setMsg(strMsg);
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mBlueToothManage.isRunning()) {
                    mBlueToothManage.startScanBluetoothDevice();
                }
            }
        });
        if (RetryCount < MAX_RETRY){
            connectBuletooth();
        }else{
            warningDialog.show();
        }
    }

    private BroadcastReceiver BuletoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // List updates are applied only while scanning is running and are posted to the UI
            // thread.
            if (intent.getAction().equals("find_bluetooth_device_action")
                    && mBlueToothManage.isRunning()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            // The count is set from the shared list before notifying, so new
                            // devices appear.
                            mAdapter.setCount(mBlueToothManage.getmListBluetoothDevice().size());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };
}
