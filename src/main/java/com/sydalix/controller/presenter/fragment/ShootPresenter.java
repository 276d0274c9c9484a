/*
 * Runs the shoot screen's record, time-lapse and photo commands and then polls the camera until it
 * reports the expected state. A command reply of 200 arms a poll: mStartGetCmd is set, mSendCount
 * gets its budget, and a handler message sends one state query per second. Each state reply clears
 * mStartGetCmd once the target state is seen, and the next tick ends the poll and tells the view
 * which mode to show. The poll ticks and the replies run on mHandler's thread and share
 * mStartGetCmd, mSendCount and the static mRecord.
 */
package com.sydalix.controller.presenter.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.sydalix.controller.model.CameraControlManage;
import com.sydalix.controller.model.CameraDataCallBack;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.model.dbase.dbaseManager;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.fragment.ShootCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ShootPresenter implements Constans {

    /**
     * Interval in milliseconds between two state queries of one poll, so a recording poll lasts
     * about 20 seconds.
     */
    private final int DELAY_TIME = 1000;
    private static final int GET_RECODE_STATE = 12;
    private static final int GET_PHOTO_STATE = 13;
    private static final int GET_TIMETAPLSE_STATE = 14;
    private static final int CHANGE_GET_STATE = 15;
    /**
     * Tick budget for recording and time-lapse polls. Each tick decrements it before checking, so
     * 20 gives 19 queries and the 20th tick ends the poll.
     */
    private static final int MAX_SEND_COUNT = 20;
    /**
     * Whether recording or time-lapse is meant to be running. It is static and so shared by all
     * instances, and the constructor resets it to false. sendCtrlAction sets it, a "Fault" reply
     * clears it, and the poll end reads it to pick the UI.
     */
    private static volatile boolean mRecord = false;
    private Context mContext = null;
    private ShootCallback mCallBack = null;
    private CameraControlManage mManage = null;
    private int mSendCount = MAX_SEND_COUNT;
    /**
     * True while a poll waits for the camera's target state. A matching reply clears it, which
     * makes the next tick end the poll, so still being true there means the budget ran out.
     */
    private boolean mStartGetCmd = false;
    /**
     * True from a stop action until the CHANGE_GET_STATE message 5 s later, or the end of a poll,
     * clears it.
     */
    private boolean mGetCameraState = false;
    /**
     * Handler on the looper of the thread that builds the presenter. It runs the poll ticks and
     * also the command replies, which mCameraDataCallBack posts to it, so the polling fields are
     * only changed on that one thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_RECODE_STATE:
                    // Pre-decrement: with mSendCount at 20 the checks see 19 down to 1, and the
                    // tick that sees 0 ends the poll.
                    if (mStartGetCmd && (--mSendCount > 0)) {
                        // Kept true for as long as the poll runs and set false in the ending
                        // branch.
                        Util.START_GET_SHOOT_STATE = true;
                        mManage.sendGetShootState(GET_RECORD_ACTION);
                        mHandler.sendEmptyMessageDelayed(GET_RECODE_STATE, DELAY_TIME);
                    } else {
                        // 超过时间、
                        mGetCameraState = false;
                        Util.START_GET_SHOOT_STATE = false;
                        // Still true here means no reply reached the target state within the
                        // budget, so the UI falls back to mode 0. Otherwise it shows mode 2 when
                        // recording is on and mode 0 when it is off.
                        if (mStartGetCmd) {
                            // 返回待机状态
                            mCallBack.switchShootModeUI(0);
                        } else {
                            // 显示录制状态
                            if (mRecord) {
                                mCallBack.switchShootModeUI(2);
                            } else {
                                mCallBack.switchShootModeUI(0);
                            }
                        }
                    }
                    break;
                case GET_PHOTO_STATE:
                    // A photo poll ends the same way, but it always returns the UI to mode 0,
                    // whether it timed out or the camera reported Idle or Fault.
                    if (mStartGetCmd && (--mSendCount > 0)) {
                        Util.START_GET_SHOOT_STATE = true;
                        mManage.sendGetShootState(GET_PHOTO_ACTION);
                        mHandler.sendEmptyMessageDelayed(GET_PHOTO_STATE, DELAY_TIME);
                    } else {
                        // 返回拍照状态
                        Util.START_GET_SHOOT_STATE = false;
                        mGetCameraState = false;
                        mCallBack.switchShootModeUI(0);
                    }
                    break;
                case GET_TIMETAPLSE_STATE:
                    if (mStartGetCmd && (--mSendCount > 0)) {
                        Util.START_GET_SHOOT_STATE = true;
                        mManage.sendGetShootState(GET_PHOTO_TIMELAPSE_ACTION);
                        mHandler.sendEmptyMessageDelayed(GET_TIMETAPLSE_STATE, DELAY_TIME);
                    } else {
                        // 返回时间间隔状态
                        mGetCameraState = false;
                        Util.START_GET_SHOOT_STATE = false;
                        if (mStartGetCmd) {
                            mCallBack.switchShootModeUI(0);
                        } else {
                            // 显示录制状态
                            if (mRecord) {
                                mCallBack.switchShootModeUI(2);
                            } else {
                                mCallBack.switchShootModeUI(0);
                            }
                        }
                    }
                    break;
                // Clears the flag 5 s after a stop action, even if no poll ran.
                case CHANGE_GET_STATE:
                    mGetCameraState = false;
                    break;
            }
        }

    };

    /**
     * Builds its own CameraControlManage for SHOOT_GROUP_CMD, whose replies arrive in
     * mCameraDataCallBack. Resetting the shared mRecord means a new presenter starts from not
     * recording.
     */
    public ShootPresenter(Context context, ShootCallback callBack) {
        mContext = context;
        mCallBack = callBack;
        mGetCameraState = false;
        mRecord = false;
        mManage = new CameraControlManage(context, mCameraDataCallBack, SHOOT_GROUP_CMD);
    }

    public boolean isGetCameraState() {
        return mGetCameraState;
    }

    /**
     * Requests parameter groups 1 to 6 on a background thread and sleeps 100 ms before each, so
     * the last request leaves about 600 ms after the call. An interrupt only prints the trace, and
     * the loop goes on.
     */
    public void getAllISP() {
        // 延迟获取参数
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 6; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mManage.sendGetMppCmd(i + 1);
                }
            }
        });
        thread.start();
    }

    /**
     * Copies the current shoot mode, camera type, frame rate, time-lapse, encoding, picture
     * profile and photo format into a new TemplateData. It returns whatever the database's
     * addTemplate returns.
     */
    public boolean saveTemplate(String TemplateName) {
        TemplateData saveTemplateData = new TemplateData();
        GlobalSettings globalSettings = GlobalSettings.getInstance();

        saveTemplateData.TemplateName = TemplateName;
        saveTemplateData.shootMode = globalSettings.getCameraMode();
        saveTemplateData.CameraMode = CameraManager.CameraType;
        saveTemplateData.TimeLapse = globalSettings.getMpp().mCtrlSetting.LapseTime;
        saveTemplateData.VideoCodec = globalSettings.getMpp().mEncodeParm.VideoEncode;
        saveTemplateData.VideoBitrate = globalSettings.getMpp().mEncodeParm.BitRate;
        saveTemplateData.PictureProfile = globalSettings.getMpp().mCtrlSetting.StyleMode;
        saveTemplateData.VideoSize = globalSettings.getMpp().mEncodeParm.VideoSize_Fps;
        saveTemplateData.PhotoFormat = globalSettings.getMpp().mCtrlSetting.PictureFormat;
        saveTemplateData.Fps = CameraControlManage.mFps;


        Gson gson = new Gson();
        // The ISP list is serialised by Gson with its runtime class, so the whole list is kept in
        // the template as one JSON string.
        saveTemplateData.AllISP = gson.toJson(globalSettings.getISPList(),
                globalSettings.getISPList().getClass());
        return dbaseManager.getInstance(mContext).addTemplate(saveTemplateData);
    }

    /**
     * Updates mRecord before forwarding the action. An ON action marks it on. An OFF action marks
     * it off and raises mGetCameraState for 5 s. The poll itself starts only when the command's
     * reply arrives with code 200.
     */
    public void sendCtrlAction(int Action) {
        switch (Action) {
            case RECORD_ON:
            case PHOTO_LAPSE_ON:
                mRecord = true;
                break;
            case RECORD_OFF:
            case PHOTO_LAPSE_OFF:
                mRecord = false;
                mGetCameraState = true;
                mHandler.sendEmptyMessageDelayed(CHANGE_GET_STATE, 5 * 1000);
                break;
        }
        mManage.sendCtrlAction(Action);
    }

    /**
     * Removes the poll messages and the replies already posted, so no further state request or
     * UI switch follows once the screen is gone.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mHandler.hasMessages(GET_RECODE_STATE)) {
            mHandler.removeMessages(GET_RECODE_STATE);
        }
        if (mHandler.hasMessages(GET_PHOTO_STATE)) {
            mHandler.removeMessages(GET_PHOTO_STATE);
        }
        if (mHandler.hasMessages(GET_TIMETAPLSE_STATE)) {
            mHandler.removeMessages(GET_TIMETAPLSE_STATE);
        }
    }

    /**
     * Sends the app mode. On WiFi with exposure sync on, it also turns on sync in the manager and
     * sends a sync set command with 0.
     */
    public void setAppSwitchMode(int Mode) {
        mManage.sendSetAppSwitchMode(Mode);
        if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE
                && GlobalSettings.getInstance().getExposureState() == GlobalSettings.EXPOSURE_SYNC) {
            mManage.setSync(true);
            mManage.sendSetSync(0);
        }
    }

    /**
     * 命令回调
     */
    private CameraDataCallBack mCameraDataCallBack = new CameraDataCallBack() {
        @Override
        public void DataCallBack(final int cmdType, final int retCode, final JSONObject result) {
            // Posting keeps each reply on the handler's thread, so it never runs at the same time
            // as a poll tick that reads mStartGetCmd or mSendCount.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (cmdType) {
                        // 录制命令返回
                        case CTRL_RECORD_ON:
                        case CTRL_RECOED_OFF:
                            // A 200 reply restarts the poll with a fresh budget, which replaces
                            // any count left from an earlier poll. Any other code puts the UI back
                            // to mode 0 at once.
                            if (retCode == 200) {
                                mStartGetCmd = true;
                                mSendCount = MAX_SEND_COUNT;
                                mHandler.sendEmptyMessage(GET_RECODE_STATE);
                            } else {
                                mCallBack.switchShootModeUI(0);
                            }
                            break;

                        // 延时摄影命令返回
                        case CTRL_PHOTO_LAPSE_ON:
                        case CTRL_PHOTO_LAPSE_OFF:
                            if (retCode == 200) {
                                mStartGetCmd = true;
                                mSendCount = MAX_SEND_COUNT;
                                mHandler.sendEmptyMessage(GET_TIMETAPLSE_STATE);
                            } else {
                                mCallBack.switchShootModeUI(0);
                            }
                            break;

                        // 拍照命令返回
                        case CTRL_PHOTO_SINGLE:
                        case CTRL_PHOTO_MULTI_DNG:
                            if (retCode == 200) {
                                mStartGetCmd = true;
                                // Photo polls get 100 ticks, which is 99 queries about a second
                                // apart.
                                mSendCount = 100;
                                mHandler.sendEmptyMessage(GET_PHOTO_STATE);
                            } else {
                                mCallBack.switchShootModeUI(0);
                            }
                            break;

                        // 录制状态
                        case GET_RECODE:
                            String RecordState = null;
                            try {
                                // If "Mpp" is missing, the JSONException leaves RecordState null.
                                // No branch below then matches, and the poll runs until its budget
                                // is spent.
                                RecordState = result.getJSONObject("Mpp")
                                        .optJSONObject("BusinussState")
                                        .optString("Record");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // While recording, "Running" confirms the start, and "Fault" ends the
                            // poll and clears mRecord so the poll end shows mode 0. After a stop,
                            // "Idle" or "Unknow" confirms it.
                            if (mRecord) {
                                if (RecordState != null && RecordState.equals("Running")) {
                                    mStartGetCmd = false;
                                }
                                if (RecordState != null && RecordState.equals("Fault")) {
                                    mStartGetCmd = false;
                                    mRecord = false;
                                }


                            } else {
                                if (RecordState != null && (RecordState.equals("Idle")
                                        || RecordState.equals("Unknow"))) {
                                    mStartGetCmd = false;
                                }
                            }
                            break;
                        // 延时摄影状态
                        case GET_TIMELAPSE_PHOTO:
                            String TimeLapseState = null;
                            try {
                                TimeLapseState = result.getJSONObject("Mpp")
                                        .optJSONObject("BusinussState")
                                        .optString("Photo");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Same rules as recording, except that "Pause" counts as confirming
                            // the time-lapse start.
                            if (mRecord) {
                                if (TimeLapseState != null && TimeLapseState.equals("Pause")) {
                                    mStartGetCmd = false;
                                }
                                if (TimeLapseState != null && TimeLapseState.equals("Fault")) {
                                    mStartGetCmd = false;
                                    mRecord = false;
                                }


                            } else {
                                if (TimeLapseState != null && (TimeLapseState.equals("Idle")
                                        || TimeLapseState.equals("Unknow"))) {
                                    mStartGetCmd = false;
                                }
                            }
                            break;
                        // 拍照状态
                        case GET_PHOTO:
                            // Starts as "", so the equals checks below need no null test when
                            // parsing throws; such a reply just leaves the poll running.
                            String PhotoState = "";
                            try {
                                PhotoState = result.getJSONObject("Mpp")
                                        .optJSONObject("BusinussState")
                                        .optString("Photo");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (PhotoState.equals("Idle") || PhotoState.equals("Fault")) {
                                mStartGetCmd = false;
                            }
                            break;
                    }
                }
            });
        }
    };
}
