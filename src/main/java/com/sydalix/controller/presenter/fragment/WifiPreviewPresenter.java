/*
 * Keeps per-lens preview data for six lenses and, while running, polls the camera's parameters
 * over Wi-Fi to drive the preview screen. startGetParameter starts a handler loop that sets the
 * manager's sync flag and sends a get-MPP command every 3 seconds until stopGetParameter. GET_MPP
 * replies come back through mCameraDataCallBack into updateData, which formats the shutter value
 * and ISO for the fragment callback. refreshSdState copies SD usage from GetProductInfo into the
 * same lens list that getLensData hands out, then asks the fragment to redraw.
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
import com.sydalix.controller.model.bean.camera.setting.Mpp;
import com.sydalix.controller.model.bean.camera.setting.SD;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.fragment.PreviewFragmentCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WifiPreviewPresenter {

    /**
     * Bounds every per-lens loop, so CameraIndexIcons needs at least this many entries and list
     * index i always stands for lens number i + 1.
     */
    private final int CAMERA_COUNT = 6;
    private Context mContext = null;
    private PreviewFragmentCallBack mCallBack = null;
    private List<LensPreviewData> mLensData = null;
    private Map<Integer, SD> mSDCapacityList = null;
    private GetProductInfo mGetProductInfo = null;
    private Mpp mMpp = null;
    private int[] CameraIndexIcons = {
            R.mipmap.img_lens_01, R.mipmap.img_lens_02, R.mipmap.img_lens_03,
            R.mipmap.img_lens_04, R.mipmap.img_lens_05, R.mipmap.img_lens_06};
    private GlobalSettings mGlobalSettings = null;
    private CameraControlManage mManage = null;
    /**
     * True between startGetParameter and stopGetParameter; the handler re-posts its next poll only
     * while this is set.
     */
    private boolean mRunning = false;
    private static final int GET_CAMERA_PARAMETER = 100;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAMERA_PARAMETER:
                    // The sync flag is refreshed before each send so the request matches the
                    // current sync settings; a stop during this tick still lets this one request
                    // go out.
                    if (mManage != null) {
                        setsycn();
                        mManage.sendGetMppCmd(mGlobalSettings.getCameraIndex());
                    }

                    if (mRunning) {
                        mHandler.sendEmptyMessageDelayed(GET_CAMERA_PARAMETER, 3000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public WifiPreviewPresenter(Context context, PreviewFragmentCallBack cb) {
        mContext = context;
        mCallBack = cb;
        // mCameraDataCallBack is a field initializer, so it is already assigned when the
        // constructor body passes it here; replies to commands sent through mManage arrive in it.
        mManage = new CameraControlManage(mContext, mCameraDataCallBack, (byte) 0);
        initData();
    }

    private void initData() {
        mGlobalSettings = GlobalSettings.getInstance();
        mMpp = mGlobalSettings.getMpp();
        mGetProductInfo = GetProductInfo.getInstance(mContext);

        // Each entry starts with state 0 and an empty capacity string until refreshSdState fills
        // it.
        mLensData = new ArrayList<>();
        for (int i = 0; i < CAMERA_COUNT; i++) {
            LensPreviewData LenData = new LensPreviewData();
            LenData.setIcon(CameraIndexIcons[i]);
            LenData.setLensPreviewState(0);
            LenData.setMemoryCapacity("");
            mLensData.add(LenData);
        }
    }

    /**
     * The guard stops a second call from starting a parallel polling chain; the first poll runs at
     * once, later ones every 3000 ms.
     */
    public void startGetParameter() {
        if (!mRunning) {
            mRunning = true;
            mHandler.sendEmptyMessage(GET_CAMERA_PARAMETER);
        }
    }

    public void stopGetParameter() {
        if (mRunning) {
            // Removing the queued message and clearing mRunning together ends the chain: a tick
            // already running sees mRunning false and does not re-post.
            if (mHandler.hasMessages(GET_CAMERA_PARAMETER))
                mHandler.removeMessages(GET_CAMERA_PARAMETER);
            mRunning = false;
        }
    }

    /**
     * Returns the live list rather than a copy, so the fragment sees the values refreshSdState
     * writes when it gets notifyData.
     */
    public List<LensPreviewData> getLensData() {
        if (mLensData == null) {
            initData();
        }
        return mLensData;
    }

    /**
     * The SD map is keyed by lens number 1..6, so key 3 updates mLensData index 2; lenses with no
     * key keep their earlier values. If the map is null, nothing changes and the fragment is not
     * notified.
     */
    public void refreshSdState() {
        mSDCapacityList = mGetProductInfo.getSDCapacityList();
        if (mSDCapacityList != null) {
            for (int i = 0; i < CAMERA_COUNT; i++) {
                if (mSDCapacityList.containsKey(i + 1)) {
                    mLensData.get(i).setMemoryCapacity(Util.FormatSdCapacity(mSDCapacityList.get(i + 1).SdUseSize, mSDCapacityList.get(i + 1).SdTotalSize));
                    mLensData.get(i).setSdUseSize(mSDCapacityList.get(i + 1).SdUseSize);
                    mLensData.get(i).setSdTotalSize(mSDCapacityList.get(i + 1).SdTotalSize);
                }
            }
            boolean existEmptySD = false;

            // A card that reports a total size of 0 counts as empty; one toast is shown however
            // many lenses have such a card.
            for (int i = 0; i < CAMERA_COUNT; i++) {

                if (mSDCapacityList != null && mSDCapacityList.containsKey((i + 1)) && mSDCapacityList.get((i + 1)).SdTotalSize == 0) {
                    existEmptySD = true;
                }
            }
            if (existEmptySD) {
                Util.showToast(R.string.strexist_empty_sd);
            }
            mCallBack.notifyData();
        }
    }

    /**
     * Sync is on only in the shoot or exposure-setting state with exposure sync selected, or in
     * the white-balance state with WB sync selected; every other case sends false.
     */
    private void setsycn() {
        boolean sycn = false;
        switch (mGlobalSettings.getCameraSettingState()) {
            case GlobalSettings.SHOOT_STATE:
            case GlobalSettings.EXPOSURE_SETTING_STATE:
                if (mGlobalSettings.getExposureState() == GlobalSettings.EXPOSURE_SYNC)
                    sycn = true;
                break;
            case GlobalSettings.WB_SETING_STATE:
                if (mGlobalSettings.getWBState() == GlobalSettings.WB_SYNC)
                    sycn = true;
                break;
            default:
                break;
        }
        mManage.setSync(sycn);
    }

    /**
     * Rereads the Mpp held by GlobalSettings when a reply arrives. The shutter text depends on
     * camera mode, shutter mode and exposure mode, and ISO is chosen separately; both go to the
     * fragment in one call.
     */
    public void updateData() {
        mMpp = mGlobalSettings.getMpp();
        if (mMpp != null) {
            String ShutterAngle = "";
            if (mGlobalSettings.getCameraMode() == Constans.CAMERA_MODE_VIDEO) {
                if (GlobalSettings.getInstance().getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE) {
                    // In Auto and I-Mode the angle comes from the measured exposure time; in other
                    // modes it comes from the set numerator and denominator.
                    if (mMpp.mISP.mExposure.Mode.equals("Auto") || mMpp.mISP.mExposure.Mode.equals("I-Mode")) {
                        ShutterAngle = Util.getShutterAngleByEXTime(mMpp.mISP.mExposure.ReadExposureTime) + "°";
                    } else {
                        ShutterAngle = Util.getShutterAngle(mMpp.mISP.mExposure.ExposureTimeNumerator, mMpp.mISP.mExposure.ExposureTimeDenominator) + "°";
                    }
                } else {
                    //快门速度
                    if (mMpp.mISP.mExposure.Mode.equals("Auto") || mMpp.mISP.mExposure.Mode.equals("I-Mode")) {
                        // ReadExposureTime is multiplied by 1000 here, so 0.0333 shows as
                        // "33.30ms".
                        ShutterAngle = String.format("%.2fms", mMpp.mISP.mExposure.ReadExposureTime * 1000.0f);
                    } else {
                        int ShutterAngleIndex = Util.getShutterIndex(Util.ExposureTimeMode, mMpp.mISP.mExposure.ExposureTimeNumerator, mMpp.mISP.mExposure.ExposureTimeDenominator);
                        // An index outside the video shutter table leaves the text empty.
                        if (ShutterAngleIndex >= 0 && ShutterAngleIndex < Util.getVideoShutter().length) {
                            ShutterAngle = Util.getVideoShutter()[ShutterAngleIndex];
                        }
                    }
                }
            } else {
                //快门速度
                String[] shutter;
                int shutterIndex;
                boolean bPhotoExposureTime = false;
                // Only manual photo mode uses the photo fraction and photo table; multi-DNG uses
                // its own fraction, and every other case uses the lapse fraction. Both of these
                // read the lapse table.
                if (mGlobalSettings.getCameraMode() == Constans.CAMERA_MODE_PHOTO && mMpp.mISP.mExposure.Mode.equals("Manual")) {
                    bPhotoExposureTime = true;
                    shutterIndex = Util.getShutterIndex(Util.PhotoExposureTimeMode, mMpp.mISP.mExposure.PhotoExposureTimeNumerator, mMpp.mISP.mExposure.PhotoExposureTimeDenominator);
                } else if (mGlobalSettings.getCameraMode() == Constans.CAMERA_MODE_MULTIDNG) {
                    shutterIndex = Util.getShutterIndex(Util.LapseExposureTimeMode, mMpp.mISP.mExposure.MultiDngExposureTimeNumerator, mMpp.mISP.mExposure.MultiDngExposureTimeDenominator);
                } else {
                    shutterIndex = Util.getShutterIndex(Util.LapseExposureTimeMode, mMpp.mISP.mExposure.LapseExposureTimeNumerator, mMpp.mISP.mExposure.LapseExposureTimeDenominator);
                }

                if (bPhotoExposureTime) {
                    shutter = Util.getPhotoShutter();
                } else {
                    shutter = Util.getLapseShutter();
                }
                if (shutter != null && shutterIndex < shutter.length) {
                    ShutterAngle = shutter[shutterIndex];
                }
                // In Auto and I-Mode the measured time replaces the table value and is divided by
                // 1000, so a reading of 16667 shows as "16.67ms".
                if (mMpp.mISP.mExposure.Mode.equals("Auto") || mMpp.mISP.mExposure.Mode.equals("I-Mode")) {
                    if (mGlobalSettings.getCameraMode() == Constans.CAMERA_MODE_MULTIDNG) {
                        ShutterAngle = String.format("%.2fms", mMpp.mISP.mExposure.ReadMultiDngExposureTime / 1000.0f);
                    } else
                        ShutterAngle = String.format("%.2fms", mMpp.mISP.mExposure.ReadLapseExposureTime / 1000.0f);
                }
            }
            String Iso = "";
            // Outside video mode, Auto and S-Mode report LongExpISO; video always reports ISO.
            if (mGlobalSettings.getCameraMode() != Constans.CAMERA_MODE_VIDEO) {
                if (mMpp.mISP.mExposure.Mode.equals("Auto") || mMpp.mISP.mExposure.Mode.equals("S-Mode")) {
                    Iso = mMpp.mISP.mExposure.LongExpISO;
                } else
                    Iso = mMpp.mISP.mExposure.ISO;
            } else {
                Iso = mMpp.mISP.mExposure.ISO;
            }
            mCallBack.updateShutterAngleAndIso(ShutterAngle, Iso);
        }
    }

    /**
     * Only GET_MPP replies are handled; retCode and the JSON body are not read, because updateData
     * takes its values from GlobalSettings.
     */
    private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {

        @Override
        public void DataCallBack(int cmdType, int retCode, JSONObject JObject) {
            switch (cmdType) {
                case Constans.GET_MPP:
                    updateData();
                    break;
                default:
                    break;
            }
        }
    };
}
