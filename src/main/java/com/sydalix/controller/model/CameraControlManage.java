/*
 * Wraps one CameraControlApi, picked by CameraControlFactory from the current communication mode,
 * and forwards every call to it with the same arguments. The only method with logic of its own is
 * sendSetSync, which works out the sync flag from the setting page and sync states in
 * GlobalSettings, stores it on the delegate and then sends the sync command. Results arrive
 * through the CameraDataCallBack handed to the constructor, and getSync is the one method that
 * returns a value.
 */
package com.sydalix.controller.model;

import android.content.Context;

import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.util.GlobalSettings;

public class CameraControlManage implements CameraControlApi {

    public static int mFps = 30;
    private CameraControlApi mCameraControl = null;
    private GlobalSettings mGlobalSetting = null;

    public CameraControlManage(Context mContext, CameraDataCallBack callback,byte CmdMode) {
        // The delegate is chosen once, here, so a later change of communication mode does not
        // affect this object. A mode the factory does not handle stores null, and every forwarded
        // call then throws NullPointerException.
        mCameraControl = CameraControlFactory.getCameraControl(mContext,callback,CmdMode);
        // Only sendSetSync reads these settings.
        mGlobalSetting = GlobalSettings.getInstance();
    }


    /**
     * 设置ISP色彩
     *
     * @param lensIndex  镜头
     * @param ISPMode  0:CloseISP   1:OpenISP
     * @param mode 2 ev, 1 iso,0 shutter speed
     */
    public void sendSetISPMode(int lensIndex, int ISPMode, int mode) {
        // No range check is done here; ISPMode and mode reach the delegate unchanged.
        mCameraControl.sendSetISPMode(lensIndex, ISPMode, mode);
    }

    /**
     * 是否所有都修改了
     *
     * @return
     */
    public boolean getSync() {
        // Reads the flag held by the delegate, which both setSync and sendSetSync write.
        return mCameraControl.getSync();
    }

    /**
     * 设置同步异同步
     *
     * @param sync
     */
    public void setSync(boolean sync) {
        // sendSetSync overwrites this flag on every call, so a value set here lasts only until the
        // next sendSetSync.
        mCameraControl.setSync(sync);
    }


    /**
     * 设置ISO
     *
     * @param lensIndex 镜头
     * @param mode      manual or auto]
     * @param iso       iso
     * @param sync      是否异步
     */
    public void sendSetIso(int lensIndex, int mode, String iso, boolean sync) {
        // This wrapper does not store the per-call sync argument; it travels only with this
        // request and leaves the delegate's flag from setSync untouched here.
        mCameraControl.sendSetIso(lensIndex, mode, iso, sync);
    }

    /**
     * 设置快门角度
     *
     * @param lensIndex   镜头
     * @param mode        manual or auto
     * @param Numerator
     * @param Denominator
     * @param sync        是否异步
     */
    public void sendSetShutterAngle(int lensIndex, int mode, int Numerator, int Denominator, boolean sync) {
        mCameraControl.sendSetShutterAngle(lensIndex, mode, Numerator, Denominator, sync);
    }

    /**
     * 设置曝光补偿
     *
     * @param lensIndex 镜头
     * @param ev
     * @param mode      manual or auto
     * @param sync      是否异步
     */
    public void sendSetEv(int lensIndex, float ev, int mode, boolean sync) {
        mCameraControl.sendSetEv(lensIndex, ev, mode, sync);
    }

    /**
     * 设置白平衡
     *
     * @param lensIndex 镜头
     * @param awb
     * @param tint
     * @param sync      是否异步
     */
    public void sendSetWhiteBalance(int lensIndex, int awb, int tint, boolean sync) {
        mCameraControl.sendSetWhiteBalance(lensIndex, awb, tint, sync);
    }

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
    public void sendCtrlAction(int Action) {
        // Action codes are not validated here, so any int, including codes outside the listed set,
        // is forwarded.
        mCameraControl.sendCtrlAction(Action);
    }

    /**
     * 设置视频格式
     *
     * @param size
     * @param Fps
     */
    public void sendSetVideoSize(String size, int Fps) {
        mCameraControl.sendSetVideoSize(size, Fps);
    }

    /**
     * 设置图片大小
     *
     * @param size
     */
    public void sendSetPhotoSize(String size) {
        mCameraControl.sendSetPhotoSize(size);
    }


    @Override
    public void sendSetPictureProfile(String StyleMode) {
        mCameraControl.sendSetPictureProfile(StyleMode);
    }

    /**
     * MPP 指令
     *
     * @param lensIndex
     */
    public void sendGetMppCmd(int lensIndex) {
        mCameraControl.sendGetMppCmd(lensIndex);
    }

    /**
     * 设置同步
     *
     * @param ISPMode 0:isp       1:iso
     */
    public void sendSetSync(int ISPMode) {
        // Starts false, so any state not matched below sends false: for example, the white-balance
        // page with a WB state other than WB_SYNC matches no branch.
        boolean bSync = false;
        // sync depends on the current setting page and its auto/manual state
        if(mGlobalSetting.getCameraSettingState() == GlobalSettings.EXPOSURE_SETTING_STATE
                &&mGlobalSetting.getExposureState() == GlobalSettings.EXPOSURE_SYNC){
            bSync = true;
        }else if(mGlobalSetting.getCameraSettingState() == GlobalSettings.WB_SETING_STATE
                &&mGlobalSetting.getWBState() == GlobalSettings.WB_SYNC){
            bSync = true;
        }else if(mGlobalSetting.getCameraSettingState() == GlobalSettings.SHOOT_STATE){
            // On the shoot page sync is on whatever the exposure and WB states are.
            bSync = true;
        }
        // The flag is stored on the delegate before the command is sent, so anything the delegate
        // reads from its flag while handling sendSetSync already sees this value; the ISPMode
        // argument plays no part in choosing the flag.
        mCameraControl.setSync(bSync);
        mCameraControl.sendSetSync(ISPMode);
    }


    public void sendGetShootState(int ShootMode) {
        mCameraControl.sendGetShootState(ShootMode);
    }

    public void setHeartBeat() {
        mCameraControl.setHeartBeat();
    }

    /**
     * 同步手机时间
     *
     * @param PhoneTime
     */
    public void sycnTime(String PhoneTime) {
        mCameraControl.sycnTime(PhoneTime);
    }

    /**
     * The method name keeps the interface's spelling, so it has to change in both places together.
     */
    @Override
    public void sendsSetPictureFormat(String Format) {
        mCameraControl.sendsSetPictureFormat(Format);
    }

    @Override
    public void sendSetVideoBitrate(int VideoBitrate) {
        mCameraControl.sendSetVideoBitrate(VideoBitrate);
    }


    @Override
    public void sendSetTime_Lapse(int Lapse) {
        mCameraControl.sendSetTime_Lapse(Lapse);
    }


    @Override
    public void sendGetProductInfo(int CameraIndex) {
        mCameraControl.sendGetProductInfo(CameraIndex);
    }


    @Override
    public void sendGetSDCapacity(int CameraIndex) {
        mCameraControl.sendGetSDCapacity(CameraIndex);
    }


    @Override
    public void sendGetVersionInfo(int deviceId) {
        mCameraControl.sendGetVersionInfo(deviceId);
    }


    @Override
    public void sendSetVideoEncode(String VideoEncode) {
        mCameraControl.sendSetVideoEncode(VideoEncode);
    }

    @Override
    public void sendSetISORange(int lensIndex, String ISOMin, String ISOMax) {
        mCameraControl.sendSetISORange(lensIndex, ISOMin, ISOMax);
    }

    @Override
    public void sendSetAppSwitchMode(int Mode) {
        mCameraControl.sendSetAppSwitchMode(Mode);
    }


    @Override
    public void sendSetPhotoExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync) {
        mCameraControl.sendSetPhotoExposureTime(lensIndex, mode, Numerator, Denominator, sync);
    }

    @Override
    public void sendSetLapseExposureTime(int lensIndex, int mode, int Numerator, int Denominator,boolean sync) {
        mCameraControl.sendSetLapseExposureTime(lensIndex, mode, Numerator, Denominator,sync);
    }

    @Override
    public void sendGetMac() {
        mCameraControl.sendGetMac();
    }
    
    @Override
    public void removeCallBack() {
    	// Only the delegate is told; this wrapper keeps its reference and can still forward calls
    	// afterwards.
    	mCameraControl.removeCallBack();
    }

    @Override
    public void getAllISP() {
        mCameraControl.getAllISP();
    }

    @Override
    public void setTemplate(TemplateData templateData) {
        // The TemplateData object is passed straight through, and this class keeps no reference to
        // it.
        mCameraControl.setTemplate(templateData);
    }

    @Override
    public void FormatSDById(int deviceId) {
        mCameraControl.FormatSDById(deviceId);
    }

    @Override
    public void GetFormatSdStateById(int deviceId) {
        mCameraControl.GetFormatSdStateById(deviceId);
    }

    @Override
    public void sendSetMultiDngExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync) {
        mCameraControl.sendSetMultiDngExposureTime(lensIndex, mode, Numerator, Denominator, sync);
    }
}
