package com.sydalix.controller.model;

import org.json.JSONObject;

/**
 * 相机回调
 *
 */
public interface CameraDataCallBack {
	/**
	 * 通知数据
	 * 
	 * @param cmdType cmdType
	 * @param retCode retCode
	 * @param result result
	 */
	void DataCallBack(int cmdType, int retCode, JSONObject result);
}
