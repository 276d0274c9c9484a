/*
 * Lists the stored templates that match the current camera type and mode, deletes chosen ones, and
 * applies one to the cameras. Applying sends the template and checks eight seconds later whether a
 * SET_GLOBAL_TEMPLATE reply with code 200 has set setTemplateState. If it has, the template id is
 * saved globally and success is reported. Otherwise the template is resent, and the screen is told
 * of failure after three attempts in total.
 */
package com.sydalix.controller.presenter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.activity.TemplateCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TemplateActivityPresenter {
	private Context mContext = null;
	private TemplateCallBack mCallBack = null;
	private List<TemplateData> mListTemplateData = null;
	private dbaseManager mDbaseManager = null;
	private List<Integer> mDeletedList = null;
	private CameraControlManage mControlManage = null;
	private boolean setTemplateState = false;
	/**
	 * Position of the template being applied; it is -1 until setCurTemplateData runs.
	 */
	private int CurSelectIndex = -1;
	private static final int SET_WAIT_TIME = 1000 * 8;
	private static final int SET_CAMERA_STATE = 100;
	private static final int RETRY_COUNT = 3;
	/**
	 * Counts failed checks for the current apply and is reset to 0 on success or after giving up.
	 */
	private int mCurReTryCount = 0;
	
	public TemplateActivityPresenter(Context context, TemplateCallBack CallBack) {
		mCallBack = CallBack;
		mContext = context;
		mControlManage = new CameraControlManage(context, mCameraDataCallBack, Constans.TEMPLATE_GROUP_CMD); 
		initData();
	}
	
	/**
	 * Returns null when the position is past the end of the list.
	 */
	public TemplateData getSelectedTemplate(int position) {
		TemplateData templateData = null;
		if (position < mListTemplateData.size()) {
			templateData = mListTemplateData.get(position);
		}
		return templateData; 
	}
	
	private void initData() 
	{
		mDbaseManager = dbaseManager.getInstance(mContext);
		LoadTemplateData();
	}
	
	/**
	 * The list loaded here is the one that delSelectTemplate later shrinks.
	 */
	private void LoadTemplateData() {
		mListTemplateData = mDbaseManager.filterTemplate(CameraManager.CameraType, GlobalSettings.getInstance().getCameraMode());
	}
	
	public void onDestroy() {
		mControlManage.removeCallBack();
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Takes list positions, not database ids. Deleting stops at the first failed delete, and rows
	 * leave the in-memory list only when every delete succeeded.
	 */
	public void delSelectTemplate(List<Integer> ListSelectId) {
		if (mDeletedList == null) {
			mDeletedList = new ArrayList<Integer>();
		} else {
			mDeletedList.clear();
		}
		boolean delState = true;
		if (ListSelectId != null) {
			for(int i = 0; i < ListSelectId.size(); i++) {
				int DelIndex = ListSelectId.get(i);
				// All positions are resolved to ids before any row is removed, so they still point
				// at the rows the user chose.
				int DelId = mListTemplateData.get(DelIndex).id;
				if (mDbaseManager.deleteTemplateById(DelId)) {
					mDeletedList.add(DelId);
				}else {
					delState = false;
					break;
				}
			}
		}
		
		if (delState && mDeletedList.size() > 0) {
			for (int i = 0; i <mDeletedList.size(); i++) {
				// Rows are matched by id because each removal shifts the positions of later rows.
				for (int j = 0; j < mListTemplateData.size(); j++) {
					if (mListTemplateData.get(j).id == mDeletedList.get(i)) {
						mListTemplateData.remove(j);
						break;
					}						
				}
			}
		}
		
		if (ListSelectId != null && ListSelectId.size() > 0) {		
			mCallBack.displayDelState(delState);
		}
		else {
			Util.showToast(Util.getStringById(R.string.please_select_template));
		}
					
		
	}
	
	/**
	 * The flag is cleared before each send, so the check counts only a success reply that arrives
	 * after this point.
	 */
	public void setCurTemplateData(int index) {
		setTemplateState = false;
		CurSelectIndex = index;
		mControlManage.setTemplate(mListTemplateData.get(index));
		mHandler.sendEmptyMessageDelayed(SET_CAMERA_STATE, SET_WAIT_TIME);
	}
	
	public List< TemplateData> getListTemplateData() {
		return mListTemplateData;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		public void handleMessage (Message msg) {
			switch (msg.what) {
			case SET_CAMERA_STATE:
				if (setTemplateState) {
					mCurReTryCount = 0;
					if (CurSelectIndex != -1) {
						// Saves the id and resets the per-camera flags before telling the view
						// which position succeeded.
						GlobalSettings.getInstance().setTemplateId(mListTemplateData.get(CurSelectIndex).id);
						GlobalSettings.getInstance().initCamerasFlag();;
						mCallBack.setSuccess(CurSelectIndex);
					}
				}else {
					mCurReTryCount++;
					// With RETRY_COUNT 3, the first and second failed checks resend, and the third
					// reports failure.
					if (mCurReTryCount < RETRY_COUNT) {
						setCurTemplateData(CurSelectIndex);
					}else {
						mCallBack.setFailure();
						mCurReTryCount = 0;
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {
		
		@Override
		public void DataCallBack(int cmdType, int retCode, JSONObject result) {
			if (cmdType == Constans.SET_GLOBAL_TEMPLATE) {
				if (retCode == 200) {
					// Besides setting the success flag, it schedules a request with argument 1
					// three seconds later.
					Util.RESET_EX_WB_FLAG = true;
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mControlManage.sendGetMppCmd(1);
						}
					}, 3 * 1000);
					setTemplateState = true;
				}				
			}
		}
	};
}
