/*
 * Runs the camera-detection screen: each time it resumes, it looks for a camera over Wi-Fi or
 * Bluetooth, depending on GlobalSettings' communication mode. In Wi-Fi mode a ScanCamera task
 * calls CameraManager.getCameraIP off the main thread and then reads CameraManager's camera map to
 * decide the outcome. In Bluetooth mode BlueToothManage runs the scan, and the result comes back
 * only through BuletoothReceiver broadcasts. Both paths end in setGoCameraList, which opens the
 * matching camera list screen and closes this one, or in scanFail, which shows the retry UI.
 * Tapping mLineDetect starts detection again.
 */
package com.sydalix.controller.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bluetooth.BlueToothManage;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;

import org.json.JSONObject;

public class HomeActivity extends Activity{

	/**
	 * Message code that the handler routes to setGoCameraList; other codes are ignored.
	 */
	private static final int GO_CAMERA_LIST = 1000;
	private static final int TIME = 500;

	private String TAG = "HomeActivity";
	
	private TextView mTextCameraState = null;
	private TextView mTextNotice = null;
	private LinearLayout mLineDetect = null;
	private ProgressBar mProgressBar = null;
	private TextView mTextDetect = null;
	private TextView mTextWifi = null;
	private ImageView mImageWifi = null;
	private Button mBackIcon = null;
	private TextView mHowToConnect = null;

	private ScanCamera mScanCamera = null;
	private BlueToothManage mBlueToothManage = null ;

	/**
	 * Guards setGoCameraList so the list screen is started once, even if several found broadcasts
	 * or a broadcast and the task both report success; onResume clears it.
	 */
	private boolean bStartActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detect_camera);
		mTextCameraState = (TextView)findViewById(R.id.tex_status);
		mTextNotice = (TextView)findViewById(R.id.text_notice);
		mLineDetect = (LinearLayout)findViewById(R.id.line_detect);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar_loading);
		mTextWifi = (TextView)findViewById(R.id.text_wifi);
		mImageWifi = (ImageView)findViewById(R.id.img_wifi);
		mTextDetect = (TextView)findViewById(R.id.text_detect);
		mBackIcon = (Button)findViewById(R.id.home_back);
		mHowToConnect = (TextView)findViewById(R.id.how_connect);
		mHowToConnect.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  //添加下划线  
		
		// INVISIBLE rather than GONE keeps the layout space of the Wi-Fi name and icon in
		// Bluetooth mode.
		if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
			//隐藏WIFI其他信息
			mTextWifi.setVisibility(View.INVISIBLE);
			mImageWifi.setVisibility(View.INVISIBLE);
		}
		mLineDetect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detectCamera();
			}
		});
		mBackIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE) {
					if(mBlueToothManage != null && mBlueToothManage.isRunning()) {
						mBlueToothManage.stopScanBluetoothDevice();
					}
				}
				// Once a task is cancelled, AsyncTask skips onPostExecute, so a scan that finishes
				// after this tap cannot navigate or toast.
				finish();
				if(mScanCamera != null && !mScanCamera.isCancelled()) {
					mScanCamera.cancel(true);
				}
			}
		});
		mHowToConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, ConnectHelpActivity.class));
			}
		});
		mTextWifi.setText(Util.getWifiinfo(this));
		// Registered once here and released in onDestroy, so a resume does not add a second copy.
		registerReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bStartActivity = false;
		// Bluetooth results arrive only as broadcasts; onCreate has registered the receiver before
		// detectCamera starts a scan.
		detectCamera();
	}
	
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("find_bluetooth_device_action");
		filter.addAction("bluetooth_device_exception_action");
		registerReceiver(BuletoothReceiver, filter);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the scan task is cancelled and
		// CameraManager.stopGetCameraIp runs before the activity is torn down.
		unregisterReceiver();
		if(mScanCamera != null) {
			mScanCamera.cancel(true);
		}
		CameraManager.stopGetCameraIp();
		super.onDestroy();
	}
	
	private void unregisterReceiver() {
		unregisterReceiver(BuletoothReceiver);
	}
	
	/**
	 * Puts the UI into the detecting state first: status text, spinner shown, notice and retry
	 * text hidden. scanFail reverses each of these.
	 */
	private void detectCamera() {
		mTextCameraState.setText(R.string.msg_detecting_camera);
		mTextNotice.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mTextDetect.setVisibility(View.INVISIBLE);

		if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
			{
				if(Util.isNetworkAvalible(this)) {
					// Each call creates a new task, and mScanCamera holds only the latest, so back
					// and onDestroy cancel only that one.
					mScanCamera = new ScanCamera();
					mScanCamera.execute(new String[]{"scan"});
				} else {
					// Without a network the attempt fails at once, without starting a task.
					scanFail();
					Toast.makeText(this, getResources().getString(R.string.msg_no_wifi), Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if(mBlueToothManage == null) {
				mBlueToothManage = BlueToothManage.getInstance(getApplicationContext());
			}
			// Zero when isEdnabled returns false, 2000 ms when it returns true; in both cases the
			// scan is posted to the handler, so it starts on the main thread.
			int Delayedtime = 0 ;
			if(mBlueToothManage.isEdnabled(this)) {
				Delayedtime = 2000;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBlueToothManage.startScanBluetoothDevice();
				}
			}, Delayedtime) ;
		}
		
	}
	
	/**
	 * Built without a Looper, this Handler binds to the thread that creates the activity, the main
	 * thread, so its messages and the delayed scan runnable may touch views.
	 */
	private Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
			 switch(msg.what) {
			 	case GO_CAMERA_LIST:
			 		setGoCameraList();
			 		break;
			 	default:
			 		break;
			 }
		 }
	};
	

	/**
	 * Calling finish after startActivity removes this screen, so going back from the list does not
	 * return to detection.
	 */
	private void setGoCameraList() {
		Intent i = null;
		if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
			i = new Intent(HomeActivity.this, CameraListActivity.class);
		} else {
			i =  new Intent(HomeActivity.this, BTCameraListActivity.class);
		}
		if(!bStartActivity) {
			bStartActivity = true;
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Leaves mTextDetect visible with the spinner gone, so the user can tap mLineDetect to call
	 * detectCamera again.
	 */
	private void scanFail() {
		Util.showToast(R.string.msg_detect_failed);
		mTextNotice.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mTextDetect.setVisibility(View.VISIBLE);
		mTextCameraState.setText(Util.getStringById(R.string.msg_no_cameras));
	}
	
	/**
	 * The String arguments are not read, and doInBackground returns null. The outcome travels
	 * through CameraManager's shared camera map, read in onPostExecute on the main thread.
	 */
	public class ScanCamera extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... strings) {
			CameraManager.getCameraIP();
			return null ;
		}
		@Override
		protected void onPostExecute(JSONObject api) {
			// An empty map means no camera answered, for example when getCameraIP found nothing or
			// failed.
			if (CameraManager.getCameraMapSize() <= 0) {
				Log.d(TAG, "scan failed");
				scanFail();
			} else {
				setGoCameraList();
			}
		}
	}
	
	private BroadcastReceiver BuletoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions are matched by exact string, so the sender must broadcast these same two
			// action names used in registerReceiver.
			if(intent.getAction().equals("find_bluetooth_device_action")) {
				setGoCameraList();
			} else if(intent.getAction().equals("bluetooth_device_exception_action")) {
				scanFail();
			}
		}
	};
	
}
