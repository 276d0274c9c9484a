/*
 * Holds video and photo encoding settings as public fields.
 */
package com.sydalix.controller.model.bean.camera.setting;

/**
 * 名称:EncodeParm的返回属性类
 *
 */
public class EncodeParm {
	/**视频编码方式*/
	public String VideoEncode;
	/**拍摄的视频分辨率*/
	public String VideoSize_Fps;
	/**Rc模式*/
	public String RcMode;
	/**拍照的大小*/
	public String PhotoSize;
	/**拍摄视频码率*/
	public int BitRate;
	/**拍摄视频帧率*/
	public int Fps;

	/**
	 * Prints only VideoSize_Fps, so Mpp.toString shows nothing else from this object.
	 */
	@Override
	public String toString() {
		return "VideoSize_Fps " + VideoSize_Fps;
	}
}
