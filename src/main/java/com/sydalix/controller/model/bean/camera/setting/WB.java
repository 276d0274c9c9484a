/*
 * Holds white balance sync, mode, color temperature and tint.
 */
package com.sydalix.controller.model.bean.camera.setting;

/**
 * 名称:WB的返回数据
 *
 */
public class WB implements Cloneable {
	/**白平衡同步状态*/
	public String Sync = "";
	/**白平衡模式*/
	public String Mode = "";
	/**色温*/
	public int ColorTemp = 0;
	/**色调*/
	public int Tint = 0;

	/**
	 * All fields are Strings or ints, so the field copy from Object.clone is already independent
	 * of the original.
	 */
	@Override
	public WB clone() {
		WB other = null;
		try {
			other = (WB) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return other;
	}

	@Override
	public String toString() {
		return "Sync " + Sync +
				" Mode " + Mode +
				" ColorTemp " + ColorTemp +
				" Tint " + Tint;
	}
}
