package com.sydalix.controller.model.bean.camera.setting;

/**
 * 产品信息
 *
 */
public class ProductInfo {
	/**SD卡的信息*/
	public SD mSD=new SD();
	/**与相机设备相关的信息*/
	public DeviceInfo mDeviceInfo=new DeviceInfo();
}
