/*
 * Describes one row of a settings list: its name, value, clickability, switch state and which of
 * three row layouts it uses.
 */
package com.sydalix.controller.model.bean.camera.setting;

public class ItemSettingBean {

	//Item_adapter种类
	public final static int DEFAULT_STYLE = 0;
	public final static int SWITCH_STYLE = 1;
	public final static int TITLE_STYLE = 2;
	/**
	 * Equals the number of layout constants, 0 through 2, for adapters that need a view type
	 * count.
	 */
	public final static int VIEW_TYPE_COUNT = 3;

	public String ItemName = "";
	public String ItemValue = "";
	//记录点击项
	public boolean Clickable = true;
	/**
	 * 0表示默认Item_adapter
	 * 1表示switch类型Item_adapter
	 * 2表示TITLE_STYLE类型Item_adapter
	 * */
	public int ViewType = DEFAULT_STYLE;
	//switch状态
	public boolean SwitchState = false;
	//下属的值是否可更新
	public boolean CanUpdate = false;
}
