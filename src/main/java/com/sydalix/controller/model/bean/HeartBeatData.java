/*
 * Mutable holder for one heartbeat reply, overwritten field by field on each reply and read for
 * battery, counters and shoot state.
 */
package com.sydalix.controller.model.bean;

import com.sydalix.controller.model.bean.camera.setting.BusinussState;

/**
 *  心跳数据
 */
public class HeartBeatData {
	public int code = 0;
	public String msg = "";
	public String BusinussMode = "";
	public BusinussState mBusinussState = new BusinussState();
	public String Plug = "";// 电源插入状态
	public String Status = "";// 充电状态

	public int Electricity = 0;// 电池容量
	public String SysTime = "";// 系统时间

	public int PhotoCount = 0;// 拍摄张数

	/**
	 * Holds the reported value after integer division by 1000 in the heartbeat callback.
	 */
	public int RecordTime = 0;// 视频录制时间
	public int LapseCount = 0;// 延时拍摄张数

	@Override
	public String toString() {
		return "HeartBeatData{" + "code=" + code + ", msg='" + msg + '\''
				+ ", BusinussMode='" + BusinussMode + '\'' + ", "
				+ "mBusinussState=" + mBusinussState + ", Plug='" + Plug + '\''
				+ ", Status='" + Status + '\'' + ", Electricity="
				+ Electricity + ", SysTime='" + SysTime + '\''
				+ ", PhotoCount=" + PhotoCount + ", RecordTime=" + RecordTime
				+ ", LapseCount=" + LapseCount + '}';
	}
}
