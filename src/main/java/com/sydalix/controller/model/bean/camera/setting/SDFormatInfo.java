/*
 * Holds one card's name, usage, selection flags and format status.
 */
package com.sydalix.controller.model.bean.camera.setting;

/**
 * 卡信息
 *
 */
public class SDFormatInfo {
	public static final String	FAILURE = "FAILURE";//失败
	public static final String	SUCCESS = "SUCCESS";//成功
	public static final String	WORKING = "WORKING";//工作中
	/**
	 * Unlike the other three statuses, this value contains a space.
	 */
	public static final String	LOW_POWER = "LOW POWER";//低电量

	/**卡名称*/
	public String SDName = "";
	/**SD卡使用空间*/
	public float SdUseSize = 0.0f;
	/**卡选择状态*/
	public boolean SelectState = false, NonSelectState = false;
	/**卡的格式化状态*/
	public String FormatState = FAILURE;
}
