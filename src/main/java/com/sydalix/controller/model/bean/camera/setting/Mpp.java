/*
 * Collects all camera settings: app mode, ISP, encoding, control settings and shoot mode.
 */
package com.sydalix.controller.model.bean.camera.setting;

/**
 * 所有设置类
 *
 */
public class Mpp {
	/**APP模式，可以不设置*/
	public String AppMode="";
	/**进行白平衡和曝光信息的设置*/
	public ISP mISP=new ISP();
	/**编码参数*/
	public EncodeParm mEncodeParm=new EncodeParm();
	/**风格模式和拍摄图片格式*/
	public CtrlSetting mCtrlSetting=new CtrlSetting();
	/**拍照模式*/
	public String BusinussMode;

	@Override
	public String toString() {
		// Shows only the ISP and encoding parts; AppMode, mCtrlSetting and BusinussMode are
		// omitted.
		return "-ISP "+mISP.toString()+" -EncodeParm "+mEncodeParm.toString();
	}
}
