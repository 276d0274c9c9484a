package com.sydalix.controller.model;

import com.sydalix.controller.model.dbase.TemplateData;

/**
 * camera control api
 */
public interface CameraControlApi {
    /**
     * 设置ISP色彩
     *
     * @param lensIndex 镜头
     * @param ISPMode 0:CloseISP  1:OpenISP
     * @param mode manual or auto, 2 ev, 1 iso,0 shutter speed, 3 wb
     */
    void sendSetISPMode(int lensIndex, int ISPMode, int mode);

    /**
     * 是否所有都修改了
     *
     * @return
     */
    boolean getSync();

    /**
     * 设置同步异同步
     *
     * @param sync
     */
    public void setSync(boolean sync);

    /**
     * 设置ISO
     *
     * @param lensIndex 镜头
     * @param mode manual or auto]
     * @param iso  iso
     * @param sync 是否异步
     */
    void sendSetIso(int lensIndex, int mode, String iso, boolean sync);

    /**
     * 设置快门角度
     *
     * @param lensIndex 镜头
     * @param mode manual or auto
     * @param Numerator
     * @param Denominator
     * @param sync 是否异步
     */
    void sendSetShutterAngle(int lensIndex, int mode, int Numerator, int Denominator, boolean sync);

    /**
     * 设置曝光补偿
     *
     * @param lensIndex 镜头
     * @param ev
     * @param mode manual or auto
     * @param sync 是否异步
     */
    void sendSetEv(int lensIndex, float ev, int mode, boolean sync);

    /**
     * 设置白平衡
     *
     * @param lensIndex 镜头
     * @param awb
     * @param tint
     * @param sync 是否异步
     */
    void sendSetWhiteBalance(int lensIndex, int awb, int tint, boolean sync);

    /**
     * 动作控制
     *
     * @param Action
     * @1 拍摄
     * @3 录像开始
     * @4 录像停止
     * @5 延时摄影开始
     * @6 延时摄影停止
     * @7 切换到单张拍摄
     * @8 切换到录像
     * @9 切换到延时摄影
     */
    void sendCtrlAction(int Action);

    /**
     * 设置视频格式
     *
     * @param size
     * @param Fps
     */
    void sendSetVideoSize(String size, int Fps);

    /**
     * 设置图片大小
     *
     * @param size
     */
    void sendSetPhotoSize(String size);

    /**
     * StyleMode is passed as a string; this interface fixes no set of accepted values.
     */
    void sendSetPictureProfile(String StyleMode);

    /**
     * MPP 指令
     *
     * @param lensIndex
     */
    void sendGetMppCmd(int lensIndex);

    /**
     * 设置同步
     *
     * @param ISPMode 0:isp
     *            1:iso
     */
    void sendSetSync(int ISPMode);

    /**
     * 获取当前拍摄状态
     *
     * @param ShootMode
     */
    void sendGetShootState(int ShootMode);

    /**
     * 设置心跳
     */
    void setHeartBeat();

    /**
     * 同步手机时间
     *
     * @param PhoneTime
     */
    public void sycnTime(String PhoneTime);

    /**
     * The name carries an extra s, and implementations must use the same spelling to override it.
     */
    public void sendsSetPictureFormat(String Format);

    void sendSetVideoBitrate(int VideoBitrate);

    void sendSetTime_Lapse(int Lapse);

    void sendGetProductInfo(int CameraIndex);

    /**
     * GetProductInfo passes 0 over Bluetooth and 1 to 6 over Wi-Fi. Replies for cameras 1 to 6
     * come back through CameraDataCallBack as cmdType 305 to 310.
     */
    public void sendGetSDCapacity(int CameraIndex);

    /**
     * GetProductInfo calls this with 1 and reads the reply as cmdType 293, taking the UpdateVer
     * and NetworkProtocol fields.
     */
    public void sendGetVersionInfo(int deviceId);

    public void sendSetVideoEncode(String VideoEncode);

    /**
     * ISOMin and ISOMax are passed as strings, as sendSetIso takes its iso value.
     */
    public void sendSetISORange(int lensIndex, String ISOMin, String ISOMax);

    public void sendSetAppSwitchMode(int Mode);

    /**
     * 设置快门速度
     *
     * @param lensIndex 镜头
     * @param mode manual or auto
     * @param Numerator
     * @param Denominator
     * @param sync 是否异步
     */
    void sendSetPhotoExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync);

    /**
     * Takes the same arguments as sendSetPhotoExposureTime: the exposure time is the fraction
     * Numerator/Denominator, e.g. 1 and 50 for 1/50.
     */
    public void sendSetLapseExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync);

    /**
     * get MAC
     */
    public void sendGetMac();

    public void removeCallBack();

    public void getAllISP();

    public void setTemplate(TemplateData templateData);

    public void FormatSDById(int deviceId);

    public void GetFormatSdStateById(int deviceId);

    /**
     * set  multi dng exposure time
     * @param lensIndex
     * @param mode
     * @param Numerator
     * @param Denominator
     * @param sync
     */
    public void sendSetMultiDngExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync);
}
