package com.sydalix.controller.model.bean.camera.setting;

/**
 * 名称:CtrlSetting的返回数据属性
 *
 */
public class CtrlSetting {
	/**风格模式*/
	public String StyleMode;
	/**拍摄的图片格式*/
	public String PictureFormat;
	/**视频时长长度*/
	public String VideoDuration;
	/**延迟时间*/
	public int LapseTime;
}
