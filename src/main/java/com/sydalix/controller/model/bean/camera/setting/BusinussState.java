package com.sydalix.controller.model.bean.camera.setting;

/**
 *  名称:BusinussState的返回数据属性
 *
 */
public class BusinussState {
	/**拍照状态*/
	public String Photo = "";
	/**预览状态*/
	public String Preview = "";
	/**录影状态*/
	public String Record = "";
	/**直播状态*/
	public String Live = "";
	/**业务子模式*/
	public String BusinussSubMode = "";
}
