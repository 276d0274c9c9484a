package com.sydalix.controller.model.bean.camera.setting;

/**
 * 设置项
 *
 */
public class SettingItemBean {
	/**
	 * 设置项名称
	 */
	private String mItemName;

	/**
	 * 设置索引
	 */
	private int mItemIndex;

	/**
	 * 构造方法
	 * @param ItemName 名称
	 * @param ItemIndex 索引
	 */
	public SettingItemBean(String ItemName, int ItemIndex) {
		// No setters exist, so name and index are fixed once constructed.
		mItemName = ItemName;
		mItemIndex = ItemIndex;
	}

	/**
	 * 获取名称
	 * @return
	 */
	public String getItemName() {
		return mItemName;
	}

	/**
	 * 获取索引
	 * @return
	 */
	public int getItemIndex() {
		return mItemIndex;
	}
}
