/*
 * Queries the update endpoint and reports whether the server's version code is newer than the
 * local one, together with the release download URL.
 */
package com.sydalix.controller.model.update;

import android.content.Context;
import android.util.Pair;

import com.sydalix.controller.exception.ServiceException;
import com.sydalix.controller.util.Constans;

import org.json.JSONObject;

public class UpdateModelManager extends BaseModelManager {

	private Context mContext = null;

	private int mCheckMode = 0;
	private int mLocalVersionCode = 1000000;
	
	public UpdateModelManager(Context context, int checkMode,
			int localVersionCode) {
		super(context);
		mContext = context;
		mLocalVersionCode = localVersionCode;
		mCheckMode = checkMode;
	}

	// url /app/v1/check/update
	public Pair<Boolean, String> ifUpdate(String url) throws ServiceException {
		// No request object is passed, so the GET sends no body.
		JSONObject jsonObject = fetchData(url, null);
		String DownloadUrl = "";
		int SeviceVersionNo = 0;                              // 云服务versionCode
		// A null response gives (false, ""), and a missing version_code reads as 0, which also
		// gives false. Example: server 120 and local 100 gives (true, release_uri).
		if (jsonObject != null) {
			SeviceVersionNo = jsonObject.optInt("version_code");
			DownloadUrl = jsonObject.optString("release_uri");
			String description = jsonObject.optString("description");
			String versionName = jsonObject.optString("version_name");

			// The details are stored on the CheckUpdate singleton before the comparison, whether
			// or not an update is found.
			if (mCheckMode == Constans.CHECK_FIRMWARE_UPDATE) {
				// 远程版本
				CheckUpdate.getInstance(mContext).setSeviceUpdateCode(
						SeviceVersionNo);
				CheckUpdate.getInstance(mContext)
						.setDescription(description);
				CheckUpdate.getInstance(mContext).setVersionName(versionName);
			}
		}
		return new Pair<Boolean, String>(
				(SeviceVersionNo > mLocalVersionCode), DownloadUrl);
	}

}
