/*
 * Refreshes the phone and camera clock text once a second through mHandler and can push the
 * phone's time to the camera. Camera time comes from the heartbeat's SysTime, phone time from a
 * reused Calendar. sycnTime sends the strings formatted by the last refresh, so before the first
 * tick it sends only a space.
 */
package com.sydalix.controller.presenter.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.view.callback.activity.CameraTimeCallBack;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 提供显示时间等附加功能
 */
public class CameraTimePresenter {
	private final static int UPDATE_TIME = 100;
	private Context mContext = null;
	private HeartBeat mHeartBeat = null;
	private CameraTimeCallBack mCallBack = null;
	/**
	 * Checked on each tick to decide whether the next one is scheduled.
	 */
	private boolean Running = true;
	private CameraControlManage mManager = null;
	private Calendar mCalendar = null;
	private String mPhoneTime = "";
	private String mPhoneDate = "";
	private String mCameraTime = "";
	private String mCameraDate = "";

	public CameraTimePresenter(Context context, CameraTimeCallBack callback){
		mContext = context;
		mCallBack = callback;
		mManager = new CameraControlManage(context,mCameraDataCallBack,Constans.CAMERA_TIME_CMD);
		mCalendar = Calendar.getInstance();
		mHeartBeat = HeartBeat.getInstance(context);
	}
	
	/**
	 * The first refresh happens immediately. After that, each tick schedules the next one every
	 * second while Running is true. Setting it false drops the pending tick, which ends the chain.
	 */
	public void setRunning(boolean running){
		// Dropping any queued tick first keeps repeated calls from starting a second chain.
		mHandler.removeMessages(UPDATE_TIME);
		//如数据开始时，第一次立即刷新;再有延时刷新
		if(running){
			mHandler.sendEmptyMessage(UPDATE_TIME);
		}
		
		Running = running;
	}

	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case UPDATE_TIME:
				getPhoneTime();
				getCameraTime();
				mCallBack.updateCameraTime(mCameraDate,mCameraTime);
				mCallBack.updatePhoneTime(mPhoneDate,mPhoneTime);
				if(Running){
					mHandler.sendEmptyMessageDelayed(UPDATE_TIME,1000);
				}
				break;
			}
		}
	};
	
	public void getCameraTime(){
		String Time  = mHeartBeat.getHeartBeatData().SysTime;
		String[] aTime = null;
		// SysTime is split on spaces: "A B" gives date "A" and time "B"; null or a single part
		// leaves the previous strings, which start empty.
		if(Time!=null) {
			aTime = Time.split(" ");
		}
		if(aTime != null && aTime.length>=2){
			mCameraDate = aTime[0];
			mCameraTime = aTime[1];
		}
	}
	
	public void getPhoneTime(){
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		// Calendar months start at 0, hence +1; the date is not zero-padded while the time is.
		mPhoneDate = String.format("%d-%d-%d",
				mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH)+1,
				mCalendar.get(Calendar.DATE));
		mPhoneTime = String.format("%02d:%02d:%02d",
				mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE),
				mCalendar.get(Calendar.SECOND));
	}
	
	public void sycnTime(){
		mManager.sycnTime(mPhoneDate + " " + mPhoneTime);
	}

	/**
	 * Replies to the time sync are ignored.
	 */
	private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {
		@Override
		public void DataCallBack(final int cmdType, final int retCode, final JSONObject result) {

		}
	};

}
