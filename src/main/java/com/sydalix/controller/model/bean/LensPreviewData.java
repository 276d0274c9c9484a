/*
 * Plain holder for the values a lens preview screen shows: battery and Bluetooth icon ids, a
 * selection state, SD card usage, ISO and shutter angle. Getters and setters only copy values;
 * nothing is validated or derived.
 */
package com.sydalix.controller.model.bean;

/**
 * Lens界面预览数据类
 */
public class LensPreviewData {
	/**未选择*/
	public static final int SELECT_NONE = 0;
	/**选择，同步状态*/
	public static final int SELECT_SYNC = 2;
	/**选择，非同步状态*/
	public static final int SELECT_STATE = 1;

	private int icon;// 电池图标（power_one  power_two  power_three  power_four  power_repower_charging  external_power）
	private int BuleToothIcon;// 蓝牙图标（Bluetooth_hide  Bluetooth_show  bluetooth_not_connected  bluetooth_Connectioned）
	/**
	 * Starts at 0, which equals SELECT_NONE; the setter accepts any int, not only the three SELECT
	 * constants.
	 */
	private int lensPreviewState = 0;
	/**
	 * Unlike ISO and ShutterAngle, this starts as null, so toString prints null until it is set.
	 */
	private String MemoryCapacity;// 内存容量（SD卡）
	/**
	 * Both sizes share one declaration and start at 0; no unit or ratio is enforced here.
	 */
	private int SdUseSize = 0, SdTotalSize = 0;
	private String ISO = "";// ISO
	private String ShutterAngle = "";
	
	
	public String getISO() {
		return ISO;
	}
	public void setISO(String ISO) {
		this.ISO = ISO;
	}
	public String getShutterAngle() {
		return ShutterAngle;
	}
	public void setShutterAngle(String shutterAngle) {
		ShutterAngle = shutterAngle;
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public int getLensPreviewState() {
		return lensPreviewState;
	}
	public void setLensPreviewState(int lensPreviewState) {
		this.lensPreviewState = lensPreviewState;
	}

	public String getMemoryCapacity() {
		return MemoryCapacity;
	}
	public void setMemoryCapacity(String memoryCapacity) {
		MemoryCapacity = memoryCapacity;
	}
	public int getSdUseSize() {
		return SdUseSize;
	}
	public void setSdUseSize(int sdUseSize) {
		SdUseSize = sdUseSize;
	}
	public int getSdTotalSize() {
		return SdTotalSize;
	}
	public void setSdTotalSize(int sdTotalSize) {
		SdTotalSize = sdTotalSize;
	}
	public int getBuleToothIcon() {
		return BuleToothIcon;
	}
	public void setBuleToothIcon(int buleToothIcon) {
		BuleToothIcon = buleToothIcon;
	}

	/**
	 * Lists every field; String fields are wrapped in single quotes.
	 */
	@Override
	public String toString() {
		return "LensPreviewData{" +
				"icon=" + icon +
				", BuleToothIcon=" + BuleToothIcon +
				", lensPreviewState=" + lensPreviewState +
				", MemoryCapacity='" + MemoryCapacity + '\'' +
				", SdUseSize=" + SdUseSize +
				", SdTotalSize=" + SdTotalSize +
				", ISO='" + ISO + '\'' +
				", ShutterAngle='" + ShutterAngle + '\'' +
				'}';
	}
}
