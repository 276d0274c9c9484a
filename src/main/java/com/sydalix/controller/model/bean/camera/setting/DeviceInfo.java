package com.sydalix.controller.model.bean.camera.setting;

/**
 * 设备信息
 *
 */
public class DeviceInfo {
	/**SN号*/
	public String SN;
	/**设备id*/
	public int DeviceId;
	/**cpu信息*/
	public String CpuInfo;
	/**产品代码*/
	public String ProductCode;
	/**mac地址*/
	public String MAC;
}
