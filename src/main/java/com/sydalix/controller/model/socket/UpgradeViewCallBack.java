/*
 * Callbacks through which the camera upgrade exchange reports progress, failure messages and the
 * final outcome to the screen that drives it.
 */
package com.sydalix.controller.model.socket;

public interface UpgradeViewCallBack {
	public abstract void updateFailure(String string);          //升级失败

	public abstract void updateCurProgress(int progress);       //当前进度

	public abstract void transferComplete();                    //传送成功

	public abstract void updatecomplete();                      //升级成功

	public abstract void updateCompleteState(boolean state);     //是否升级成功

	public abstract void updating(); 							//正在升级
}
