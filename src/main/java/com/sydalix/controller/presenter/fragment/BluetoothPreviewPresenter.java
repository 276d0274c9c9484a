/*
 * Keeps six preview entries, one per camera, and refreshes them from shared settings so that a
 * preview fragment can redraw. While the presenter is resumed, a handler asks the camera manager
 * for all ISP data every 2 seconds. Each data callback copies ISO and a formatted shutter text
 * from the global ISP map into the entries, then calls notifyData. SD capacities come from the
 * product info map only when refreshSdState is called. onresume starts the polling loop and
 * onPause stops it, and the Running flag is the state that ties the two together.
 */
package com.sydalix.controller.presenter.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.GetProductInfo;
import com.sydalix.controller.model.bean.LensPreviewData;
import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.bean.camera.setting.SD;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.fragment.PreviewFragmentCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BluetoothPreviewPresenter {


    /**
     * initData indexes both icon arrays from 0 to CAMERA_COUNT-1, so each array needs at least
     * this many entries.
     */
    private final int CAMERA_COUNT = 6;
    private Context mContext = null;
    private PreviewFragmentCallBack mCallBack = null;
    private List<LensPreviewData> mLensData = null;
    private Map<Integer, SD> mSDCapacityList = null;
    private GetProductInfo mGetProductInfo = null;
    private CameraControlManage mControlManage = null;
    private int[] CameraIndexIcons = {R.mipmap.img_lens_01, R.mipmap.img_lens_02, R.mipmap.img_lens_03,
            R.mipmap.img_lens_04, R.mipmap.img_lens_05, R.mipmap.img_lens_06};
    private int[] BuletoothPreviewBgIcons = {R.mipmap.lens_1, R.mipmap.lens_2, R.mipmap.lens_3, R.mipmap.lens_4,
            R.mipmap.lens_5, R.mipmap.lens_6};
    private GlobalSettings mGlobalSettings = null;
    /**
     * Checked after each poll; once it is false, the handler stops scheduling the next request.
     */
    private boolean Running = true;
    private static final int START_GET_ISP = 100;
    /**
     * Snapshot of the global ISP map, keyed by 0-based camera index; refreshAllISP takes it and
     * getShutterAngle reads it.
     */
    private Map<Integer, ISP> mListISP = null;

    //运行期间每2秒请求一次所有相机的ISP
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_GET_ISP:
                    // A null manager skips the request, but the loop still reschedules itself.
                    if (mControlManage != null)
                        mControlManage.getAllISP();
                    if (Running)
                        mHandler.sendEmptyMessageDelayed(START_GET_ISP, 2000);
                    break;
                default:
                    break;
            }
        }

    };

    public BluetoothPreviewPresenter(Context context, PreviewFragmentCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
        // mCameraDataCallBack is a field initializer, so it is already set when initData passes it
        // to the manager.
        initData();
    }

    private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {

        @Override//当蓝牙有数据过来时，会回调这个方法
        public void DataCallBack(int cmdType, int retCode, JSONObject result) {
            // Every incoming reply triggers a full refresh, whatever its cmdType or retCode.
            refreshAllISP();
            GlobalSettings.getInstance().setSyncState();
        }
    };

    private void initData() {
        // Calling initData again through getLensData builds a new manager and a new list.
        mControlManage = new CameraControlManage(mContext, mCameraDataCallBack, Constans.PREVIEW_GROUP_CMD);
        mGlobalSettings = GlobalSettings.getInstance();
        mGetProductInfo = GetProductInfo.getInstance(mContext);
        mLensData = new ArrayList<LensPreviewData>();
        //6个数据是相机的个数
        for (int i = 0; i < CAMERA_COUNT; i++) {
            LensPreviewData LenData = new LensPreviewData();
            LenData.setIcon(CameraIndexIcons[i]);//相机的图标
            // These defaults are shown until the first ISP or SD refresh replaces them.
            LenData.setLensPreviewState(0);//设置预览状态
            LenData.setMemoryCapacity("0.0/0.0");//设置SD卡容量的字符串
            LenData.setBuleToothIcon(BuletoothPreviewBgIcons[i]);//蓝牙图标
            mLensData.add(LenData);
        }

    }

    public List<LensPreviewData> getLensData() {
        // Rebuilds only when the list is null; the constructor has normally filled it already.
        if (mLensData == null) {
            initData();
        }
        return mLensData;
    }

    public void refreshAllISP() {
        mListISP = mGlobalSettings.getISPList();
        // With no ISP map yet, the entries keep their old values but the fragment is still
        // notified.
        if (mListISP != null) {
            for (int i = 0; i < CAMERA_COUNT; i++) {
                // Cameras missing from the map keep their previous ISO and shutter text.
                if (mListISP.containsKey(i)) {
                    mLensData.get(i).setISO(mListISP.get(i).mExposure.ISO);
                    mLensData.get(i).setShutterAngle(getShutterAngle(i));
                }
            }
        }
        mCallBack.notifyData();
    }


    /**
     * 得到快门角度内容
     */
    private String getShutterAngle(int index) {
        // Stays empty when the camera mode matches none of the four cases or when no branch
        // assigns a value; the caller must already have checked that index is a key in mListISP.
        String retShutter = "";
        ISP isp = mListISP.get(index);
        switch (mGlobalSettings.getCameraMode()) {

            //缩时
            case Constans.CAMERA_MODE_TIME_LAPSE:
                String strExMode = isp.mExposure.Mode;
                String[] aShutter = Util.getLapseShutter();
                // The index is computed before the mode check. I-Mode and Auto override it to -1
                // and show the measured time instead, so a ReadLapseExposureTime of 16667 gives
                // "16.67ms".
                int LapseIndex = Util.getShutterIndex(Util.LapseExposureTimeMode, isp.mExposure.LapseExposureTimeNumerator, isp.mExposure.LapseExposureTimeDenominator);
                if (strExMode.equals("I-Mode")) {
                    LapseIndex = -1;//防止用到
                    retShutter = String.format("%.2fms", isp.mExposure.ReadLapseExposureTime / 1000.0f);//用ms
                } else if (strExMode.equals("Auto")) {
                    LapseIndex = -1;
                    retShutter = String.format("%.2fms", isp.mExposure.ReadLapseExposureTime / 1000.0f);
                }
                //防止越界
                if (LapseIndex != -1) {
                    if (LapseIndex < 0) {
                        LapseIndex = 0;
                    } else if (LapseIndex >= aShutter.length) {
                        LapseIndex = (aShutter.length) - 1;
                    }
                }

                if (LapseIndex >= 0)
                    retShutter = aShutter[LapseIndex];

                break;
            //视频
            case Constans.CAMERA_MODE_VIDEO:
                // In angle display, manual modes convert the numerator and denominator to degrees,
                // while Auto and I-Mode derive the angle from the read exposure time.
                if (GlobalSettings.getInstance().getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE) {
                    if (!isp.mExposure.Mode.equals("Auto") && !isp.mExposure.Mode.equals("I-Mode"))
                        retShutter = Util.getShutterAngle(isp.mExposure.ExposureTimeNumerator, isp.mExposure.ExposureTimeDenominator) + "°";
                    else {
                        retShutter = Util.getShutterAngleByEXTime(isp.mExposure.ReadExposureTime) + "°";
                    }
                } else {
                    if (!isp.mExposure.Mode.equals("Auto") && !isp.mExposure.Mode.equals("I-Mode")) {
                        int ShutterAngleIndex = Util.getShutterIndex(Util.ExposureTimeMode, isp.mExposure.ExposureTimeNumerator, isp.mExposure.ExposureTimeDenominator);
                        // An out-of-range index leaves the text empty instead of clamping it,
                        // unlike the other modes.
                        if (ShutterAngleIndex >= 0 && ShutterAngleIndex < Util.getVideoShutter().length)
                            retShutter = Util.getVideoShutter()[ShutterAngleIndex];
                    } else {
                        // Here the read time is multiplied by 1000 rather than divided, so 0.02
                        // becomes "20.00ms".
                        retShutter = String.format("%.2fms", isp.mExposure.ReadExposureTime * 1000.0f);
                    }
                }
                break;
            //定时
            case Constans.CAMERA_MODE_PHOTO:
                String[] aPhotoShutter = null;
                int PhotoIndex = 0;
                String ExMode = isp.mExposure.Mode;
                // Manual and S-Mode use different tables and different numerator and denominator
                // fields; S-Mode reuses the time-lapse table.
                if (ExMode.equals("Manual")) {//手动
                    aPhotoShutter = Util.getPhotoShutter();
                    PhotoIndex = Util.getShutterIndex(Util.PhotoExposureTimeMode, isp.mExposure.PhotoExposureTimeNumerator, isp.mExposure.PhotoExposureTimeDenominator);
                } else if (ExMode.equals("S-Mode")) {//快门
                    aPhotoShutter = Util.getLapseShutter();
                    PhotoIndex = Util.getShutterIndex(Util.LapseExposureTimeMode, isp.mExposure.LapseExposureTimeNumerator, isp.mExposure.LapseExposureTimeDenominator);
                } else if (ExMode.equals("I-Mode")) {
                    PhotoIndex = -1;
                    retShutter = String.format("%.2fms", isp.mExposure.ReadLapseExposureTime / 1000.0f);
                } else if (ExMode.equals("Auto")) {
                    PhotoIndex = -1;
                    retShutter = String.format("%.2fms", isp.mExposure.ReadLapseExposureTime / 1000.0f);
                }

                //防止越界异常
                if (PhotoIndex != -1 && PhotoIndex >= 0) {//进入快门设置
                    if (PhotoIndex >= aPhotoShutter.length) {
                        PhotoIndex = (aPhotoShutter.length) - 1;
                    }
                    retShutter = aPhotoShutter[PhotoIndex];
                }

                break;
            //多次
            case Constans.CAMERA_MODE_MULTIDNG:
                String mulitExMode = isp.mExposure.Mode;
                String[] aMulitShutter = Util.getMultiDngShutter();
                // Follows the same scheme as time lapse, but with the multi-DNG table and fields.
                int MulitIndex = Util.getShutterIndex(Util.MultiDngExposureTimeMode, isp.mExposure.MultiDngExposureTimeNumerator, isp.mExposure.MultiDngExposureTimeDenominator);
                if (mulitExMode.equals("I-Mode")) {
                    MulitIndex = -1;//防止用到
                    retShutter = String.format("%.2fms", isp.mExposure.ReadMultiDngExposureTime / 1000.0f);//用ms
                } else if (mulitExMode.equals("Auto")) {
                    MulitIndex = -1;
                    retShutter = String.format("%.2fms", isp.mExposure.ReadMultiDngExposureTime / 1000.0f);
                }
                //防止越界
                if (MulitIndex != -1) {
                    if (MulitIndex < 0) {
                        MulitIndex = 0;
                    } else if (MulitIndex >= aMulitShutter.length) {
                        MulitIndex = (aMulitShutter.length) - 1;
                    }
                }

                if (MulitIndex >= 0)
                    retShutter = aMulitShutter[MulitIndex];

                break;
        }
        //lapse = 0  //缩时摄影 1:视频模式 2:定时拍摄 3:多次曝光

        return retShutter;
    }

    //存储状态
    public void refreshSdState() {
        //通过协议得到SD卡容量并显示出来

        mSDCapacityList = mGetProductInfo.getSDCapacityList();
        // With no map, nothing refreshes and the fragment is not notified, unlike in
        // refreshAllISP.
        if (mSDCapacityList != null) {
            for (int i = 0; i < CAMERA_COUNT; i++) {

                // SD map keys start at 1, so camera entry i reads key i+1, while the ISP map uses
                // key i.
                if (mSDCapacityList.containsKey(i + 1)) {
                    mLensData.get(i).setMemoryCapacity(Util.FormatSdCapacity(mSDCapacityList.get(i + 1).SdUseSize, mSDCapacityList.get(i + 1).SdTotalSize));
                    mLensData.get(i).setSdUseSize(mSDCapacityList.get(i + 1).SdUseSize);
                    mLensData.get(i).setSdTotalSize(mSDCapacityList.get(i + 1).SdTotalSize);
                }
            }
            boolean existEmptySD = false;
            //得到了数据 取得所有的数据为总数是0的
            for (int i = 0; i < CAMERA_COUNT; i++) {

                // A card that reports a total size of 0 counts as empty; only one toast is shown,
                // however many such cards there are.
                if (mSDCapacityList != null && mSDCapacityList.containsKey(i + 1)
                        && mSDCapacityList.get(i + 1).SdTotalSize == 0) {
                    existEmptySD = true;
                }
            }
            if (existEmptySD) {
                Util.showToast(R.string.strexist_empty_sd);
            }
            mCallBack.notifyData();
        }
    }


    public void onresume() {
        startGetISP();
    }

    private void startGetISP() {
        // Set before posting so that the first handled message reschedules the next one.
        Running = true;
        // When Util.COLOSE is true no message is posted, so polling does not start even though
        // Running is true.
        if (!Util.COLOSE)
            mHandler.sendEmptyMessage(START_GET_ISP);
    }

    public void onPause() {
        stopGetISP();
    }

    private void stopGetISP() {
        // Removing the pending message and clearing the flag ends the loop; a later onresume
        // starts a fresh one.
        if (mHandler.hasMessages(START_GET_ISP))
            mHandler.removeMessages(START_GET_ISP);
        Running = false;
    }
}
