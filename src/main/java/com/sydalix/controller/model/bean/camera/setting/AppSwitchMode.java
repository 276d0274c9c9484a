/*
 * Holds one app mode string, which stays empty until assigned.
 */
package com.sydalix.controller.model.bean.camera.setting;

/**
 * APP模式切换类
 * 
 *
 */
public class AppSwitchMode {
	public String AppMode = "";
}
