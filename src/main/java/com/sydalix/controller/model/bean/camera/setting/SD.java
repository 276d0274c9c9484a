package com.sydalix.controller.model.bean.camera.setting;

/**
 * SD卡的相关信息
 *
 */
public class SD {
	/**SD卡剩余空间*/
	public int SdFreeSize=0;
	/**SD卡的使用空间*/
	public int SdUseSize=0;
	/**SD卡的总空间大小*/
	public int SdTotalSize=0;
}
