/*
 * Groups white balance and exposure settings, and clone copies both nested objects too.
 */
package com.sydalix.controller.model.bean.camera.setting;

/**
 * 照片和视频设置信息
 *
 */
public class ISP implements Cloneable{
	/**白平衡属性*/
	public WB mWB = new WB();
	/**曝光信息*/
	public Exposure mExposure = new Exposure();

	@Override
	public ISP clone() {
		ISP other = null;
		try {
			other = (ISP) super.clone();
			// super.clone copies only the references, so these two lines give the copy its own WB
			// and Exposure instead of sharing them.
			other.mExposure = mExposure.clone();
			other.mWB = mWB.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return other;
	}

	@Override
	public String toString() {
		return "ISP{" +
				"mWB=" + mWB +
				", mExposure=" + mExposure +
				'}';
	}
}
