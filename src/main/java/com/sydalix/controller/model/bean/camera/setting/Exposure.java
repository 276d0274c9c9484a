/*
 * Holds exposure settings, with exposure times kept as numerator and denominator pairs.
 * Denominators start at 1 and numerators at 0, so an unset fraction reads 0/1. Every field is a
 * primitive or a String, so a shallow clone gives an independent copy.
 */
package com.sydalix.controller.model.bean.camera.setting;

/**
 * Model
 * 名称:Exposure的返回属性
 *
 */
public class Exposure implements Cloneable {
	/**同步状态*/
	public String Sync = "";
	/**模式*/
	public String Mode = "";
	/**EV值*/
	public float EvVal = 0.0f;
	/**ISO*/
	public String ISO = "";
	/**ISO最小值*/
	public String ISO_Min = "";
	/**ISO最大值*/
	public String ISO_Max = "";
	/**长曝光状态下ISO*/
	public String LongExpISO = "";
	/**读取曝光时间*/
	public float ReadExposureTime = 0.0f;
	/**延时曝光*/
	public int ReadLapseExposureTime = 0;
	/**多DNG 时间曝光设置*/
	public int ReadMultiDngExposureTime = 0;
	/**分子*/
	public int ExposureTimeNumerator = 0;
	/**分母*/
	public int ExposureTimeDenominator = 1;
	/**照片曝光时间 分子*/
	public int PhotoExposureTimeNumerator = 0;
	/**照片曝光时间 分母*/
	public int PhotoExposureTimeDenominator = 1;
	/**延时曝光时间 分子*/
	public int LapseExposureTimeNumerator = 0;
	/**延时曝光时间 分母*/
	public int LapseExposureTimeDenominator = 1;
	/**多DNG曝光时间 分子*/
	public int MultiDngExposureTimeNumerator = 0;
	/**多DNG曝光时间 分母*/
	public int MultiDngExposureTimeDenominator = 1;

	/**
	 * Object.clone copies every field. Since the class implements Cloneable, the catch cannot be
	 * reached in practice; if it were, null would be returned.
	 */
	@Override
	public Exposure clone() {
		Exposure other = null;
		try {
			other = (Exposure) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return other;
	}

	/**
	 * Leaves out ISO_Min, ISO_Max, ReadMultiDngExposureTime and the multi-DNG numerator and
	 * denominator.
	 */
	@Override
	public String toString() {
		return "Exposure{" +
				"Sync='" + Sync + '\'' +
				", Mode='" + Mode + '\'' +
				", EvVal=" + EvVal +
				", ISO='" + ISO + '\'' +
				", LongExpISO='" + LongExpISO + '\'' +
				", ReadExposureTime=" + ReadExposureTime +
				", ReadLapseExposureTime=" + ReadLapseExposureTime +
				", ExposureTimeNumerator=" + ExposureTimeNumerator +
				", ExposureTimeDenominator=" + ExposureTimeDenominator +
				", PhotoExposureTimeNumerator=" + PhotoExposureTimeNumerator +
				", PhotoExposureTimeDenominator=" + PhotoExposureTimeDenominator +
				", LapseExposureTimeNumerator=" + LapseExposureTimeNumerator +
				", LapseExposureTimeDenominator=" + LapseExposureTimeDenominator +
				'}';
	}
}
