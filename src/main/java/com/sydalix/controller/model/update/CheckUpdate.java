/*
 * Holds one process-wide record of the latest update check: whether a newer version exists, plus
 * its download URL, name and description. checkUpdate runs a background task that queries the
 * server through UpdateModelManager. ifUpdate fills in the version details on this singleton, and
 * onPostExecute then records the URL and sends a broadcast when a newer version was found.
 */
package com.sydalix.controller.model.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.LogU;
import com.sydalix.controller.exception.ServiceException;
import com.sydalix.controller.util.Util;

public class CheckUpdate {
	private Context mContext = null;
	private static CheckUpdate mInstance = null;

	private String mDownloadUrl = null; // 远程服务下载url
	private int mSeviceUpdateVersionCode = 0; // 远程服务versioncode
	private String mDescription = "";
	private int mLocalUpdateVersionCode = 0; // 当前版本的版本号
	private boolean mUpdateState = false;
	private String mVersionName = "";

	private CheckUpdate(Context context) {
		mContext = context;
	}

	/**
	 * The context of the first call is kept. Later calls return the same instance and ignore their
	 * argument.
	 */
	public static CheckUpdate getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CheckUpdate(context);
		}
		return mInstance;
	}

	public boolean ismUpdateState() {
		return mUpdateState;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public void setVersionName(String versionName) {
		this.mVersionName = versionName;
	}

	public int getSeviceUpdateCode() {
		return mSeviceUpdateVersionCode;
	}

	public void setSeviceUpdateCode(int seviceUpdateCode) {
		this.mSeviceUpdateVersionCode = seviceUpdateCode;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	/**
	 * 检查更新，本地版本号最低按95计算
	 */
	public void checkUpdate() {
		mLocalUpdateVersionCode = Util.getLocalUpdateVersionCode();
		// Raising the local code to this floor means the server is always asked with at least
		// ENFORCE_UPGRADE_CODE, even when the installed code is lower.
		if (mLocalUpdateVersionCode < Constans.ENFORCE_UPGRADE_CODE) {
			mLocalUpdateVersionCode = Constans.ENFORCE_UPGRADE_CODE;
		}
		new CheckingUpdateTask(Constans.CHECK_FIRMWARE_UPDATE).executeOnExecutor(
				Util.LIMITED_TASK_EXECUTOR_2, new Void[0]);
	}

	private class CheckingUpdateTask extends
			AsyncTask<Void, Void, Pair<Boolean, String>> {
		private int mCheckMode;
		private Exception mException = null;

		public CheckingUpdateTask(int checkMode) {
			mCheckMode = checkMode;
		}

		@Override
		protected Pair<Boolean, String> doInBackground(Void... params) {
			Pair<Boolean, String> pair = null;
			try {

				String url = String.format(
						"/app/v1/check/update?title=%s&version_code=%d&language=%s",
						"Y1AU",
						mLocalUpdateVersionCode, Util.getLanguageCode());
				// The same floored code is passed here, so the returned flag compares the server's
				// code with the code sent in the query.
				UpdateModelManager manager = new UpdateModelManager(mContext,
						mCheckMode, mLocalUpdateVersionCode);
				pair = manager.ifUpdate(url);

			} catch (ServiceException exception) {
				// A ServiceException leaves pair null, which onPostExecute treats as no update.
				mException = exception;
			}
			return pair;
		}

		@Override
		protected void onPostExecute(Pair<Boolean, String> result) {
			LogU.d("update==result=" + (result != null ? result.second : null));

			// mUpdateState is only ever set to true here, so it stays true for the singleton once
			// an update has been seen.
			if (result != null) {
				if (result.first == true) {
					if (result.second != null) {
						mUpdateState = true;
						mDownloadUrl = result.second;
						// Receivers must register for this exact action string, including the
						// leading space.
						mContext.sendBroadcast(new Intent(" latest_version_is_detected"));
					}
				}
			}

		}
	}
}
