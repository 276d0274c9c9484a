/*
 * Sets a global DNG-support flag from the version number the connected side reports, using a
 * separate threshold for Wi-Fi and for other modes.
 */
package com.sydalix.controller.util;

public class VersionUtil {

	public static boolean SUPPORT_DNG_FUNCTION = false;
	
	/**
	 * wifi 连接，通过传过来的版本判断支持的DNG功能情况
	 */
	private static final int DNG_VERSION_WIFI = 2;
	private static final int DNG_VERSION_BT = 37;
	
	/**
	 * Wi-Fi mode needs a version of 2 or more; every other mode needs 37 or more.
	 */
	public static void initFunctionControlFlag(int ControlVersion){
		if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE){
			if((ControlVersion >= DNG_VERSION_WIFI)){
				SUPPORT_DNG_FUNCTION = true;
			}else{
				SUPPORT_DNG_FUNCTION = false;
			}
		}else{
			if((ControlVersion >= DNG_VERSION_BT)){
				SUPPORT_DNG_FUNCTION = true;
			}else{
				SUPPORT_DNG_FUNCTION = false;
			}
		
		}
	}
	
	public static void resetFunctionControlFlag(){
		SUPPORT_DNG_FUNCTION = false;
	}
}
