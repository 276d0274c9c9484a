/*
 * Translates camera-control calls into Bluetooth LE frames and decodes the camera's replies. Most
 * setters pack a command byte, a camera id and a 32-bit value into a six-byte frame, which is sent
 * as SET_TOTAL_CMD under the command group mCmdType. Other calls send short payloads or ask
 * cubicBLEDevice for a parameter read. Replies arrive through the delegate registered in the
 * constructor and are dropped unless their group equals mCmdType. Parsers read fixed byte offsets
 * into JSON or into shared singletons (GlobalSettings, HeartBeat, GetProductInfo,
 * CameraControlManage.mFps), then report to mCallBack with status 200. mSync is shared state that
 * redirects most setters to a common camera id.
 */
package com.sydalix.controller.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sydalix.controller.model.bean.camera.setting.ISP;
import com.sydalix.controller.model.bluetooth.BLEDevice;
import com.sydalix.controller.model.bluetooth.CubicBLEDevice;
import com.sydalix.controller.model.dbase.TemplateData;
import com.sydalix.controller.util.ByteUtils;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.DataFormatUtil;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.HexTools;
import com.sydalix.controller.util.LogU;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BuletoothControlService implements CameraControlApi, Constans {
	/**
	 * Shared device instance from CubicBLEDevice.getInstance; every outgoing frame and every
	 * parameter request goes through it.
	 */
	public CubicBLEDevice cubicBLEDevice = null;
	private Context mContext = null;
	private CameraDataCallBack mCallBack = null;
	private GlobalSettings mGlobalSettings = null;
	private HeartBeat mHeartBeat = null;
	private GetProductInfo mProductInfo = null;
	/**
	 * Command group byte used three ways: it registers and removes the delegate, it is attached to
	 * every sent frame, and it filters which received frames are parsed.
	 */
	private byte mCmdType = 0;
	/**
	 * When true, sendSetCmd rewrites the target camera id, and sendSetSync sends SYNC_ON instead
	 * of SYNC_OFF.
	 */
	private boolean mSync = false;
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this service, and that thread needs one; delayed sends run there.
	 */
	private Handler mHandler = null;
	// 曝光是否支持同步
	private boolean mEXSycn = false;
	// 白平衡是否支持同步
	private boolean mWBSycn = false;

	// 切换同步的发送值
	public static final int SYNC_ON = 1;
	/**
	 * setTemplate subtracts one before packing a sync bit, so SYNC_ON becomes 0 and SYNC_OFF
	 * becomes 1.
	 */
	public static final int SYNC_OFF = 2;
	// app参数设定
	// 拍照模式
	public static final int SWITCH_PHOTO_SIGNLE = 1;
	// 拍照间隔
	public static final int SWITCH_PHOTO_LAPSE = 2;
	// 录像
	public static final int SWITCH_PHOTO_RECORD = 3;
	// 多重dng
	public static final int SWITCH_MULTI_DNG = 4;
	/**
	 * ISP模式
	 * */
	// 手动
	public static final int BLE_MANUAL = 1;
	// 自动
	public static final int BLE_AUTO = 2;
	// 光圈优先
	public static final int BLE_I_MODE = 3;
	// 快门优先
	public static final int BLE_S_MODE = 4;

	/**
	 * One command byte, one camera id byte and four data bytes, as laid out by formatSendSetData.
	 */
	private static final int SEND_DATA_LEN = 6;

	/**
	 * The delegate is already non-null here even though it is declared below, because Java runs
	 * field initializers before the constructor body. The same group and delegate pair must later
	 * be passed to removeCallBack to unregister it.
	 */
	public BuletoothControlService(Context context, CameraDataCallBack CallBack, byte CmdMode) {
		mCmdType = CmdMode;
		mContext = context;
		mCallBack = CallBack;
		mHandler = new Handler();
		cubicBLEDevice = CubicBLEDevice.getInstance(context);
		mGlobalSettings = GlobalSettings.getInstance();
		cubicBLEDevice.setBLEBroadcastDelegate(CmdMode, delegate);
	}

	// ///////////////////////////////////////////////////////////ble广播/////////////////////////////////////////////////////////////////
	private BLEDevice.RFStarBLEBroadcastReceiver delegate = new BLEDevice.RFStarBLEBroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent, String macData, String uuid) {
			LogU.d("====onReceive===" + intent.getAction());
		}

		@Override
		public void receiveCameraData(String UUID, byte CMD, byte CMDGroup, byte[] RevData) {
			LogU.d("revdata====CMD==" + CMD + "==RevData==" + HexTools.byte2Hex(RevData));
			if (CMDGroup == SETTING_GROUP_CMD) {
				LogU.d("=====CMDGroup==" + CMDGroup + "===mCmdType===" + mCmdType + "=CMD==" + HexTools.byteToBit(CMD));
			}
			if (mCmdType != CMDGroup) {
				return;
			}
			switch (CMD) {
			case GET_SHOOT_STATE_CMD:
				// 单个业务状态
				parseShootState(RevData);
				break;
			case GET_FORMAT_STATE:
				// SD格式化状态
				parseSDFormatState(RevData);
				break;
			case GET_SD_CMD:
				// 所有sd卡容量
				parseSD(RevData);
				break;
			case HEART_BEAT_CMD:
				// 心跳包
				parseHeartBeat(RevData);
				break;
			case GET_LENS_PARAMETERS_CMD:
				// 镜头参数
				parseLensParameters(RevData);
				break;
			case GLOBAL_PARAMETERS_CMD:
				// 全局参数
				parseGlobalParameters(RevData);
				break;
			// Any command without a dedicated parser is treated as an acknowledgment and forwarded
			// with a null payload. For CTRL_SHOOT_CMD the callback id comes from the first payload
			// byte, which holds the echoed action, so that payload must hold at least one byte.
			default:
				int ConversionCmd = 0;
				// 其他
				// shootcmd和cacheCmd的命令字不一样，所要装换成shootcmd的
				if (CMD == CTRL_SHOOT_CMD) {
					ConversionCmd = DataFormatUtil.TransformationShootCmd(RevData[0]);
				} else {
					ConversionCmd = DataFormatUtil.CommandTransformation(CMD);
				}

				mCallBack.DataCallBack(ConversionCmd, 200, null);
				break;
			}
		}
	};

	/**
	 * Each payload byte is one device's format state, keyed by its 1-based position. For example,
	 * bytes {0x03, 0x05} give {"1":"SUCCESS","2":"WORKING"}. Any value not listed maps to FAILURE,
	 * and an empty payload gives an empty object.
	 */
	private void parseSDFormatState(byte[] RevData) {
		Map<String, String> FormatState = new HashMap<String, String>();
		String strState = "";
		for (int i = 0; i < RevData.length; i++) {
			switch (RevData[i]) {
			case 0x03:
				strState = "SUCCESS";
				break;
			case 0x05:
				strState = "WORKING";
				break;
			case 0x06:
				strState = "LOW POWER";
				break;
			default:
				strState = "FAILURE";
				break;
			}
			FormatState.put((i + 1) + "", strState);
		}
		JSONObject jsonObject = new JSONObject(FormatState);
		mCallBack.DataCallBack(GET_FORMAT_STATE, 200, jsonObject);
	}

	/**
	 * The first byte selects the item (1 photo, 2 timelapse, 3 record) and the second is its
	 * state. For example, {0x01, 0x05} yields GET_PHOTO with
	 * {Mpp:{BusinussState:{Photo:Running}}}. With an unknown item byte, ItemTag stays empty and
	 * Cmd stays 0.
	 */
	private void parseShootState(byte[] RevData) {
		if (RevData == null || RevData.length < 2) {
			return;
		}
		int Cmd = 0;
		int state = RevData[1];
		String ItemTag = "";
		switch (RevData[0]) {
		case 0x01:
			ItemTag = "Photo";
			Cmd = GET_PHOTO;
			break;
		case 0x02:
			ItemTag = "Photo";
			Cmd = GET_TIMELAPSE_PHOTO;
			break;
		case 0x03:
			ItemTag = "Record";
			Cmd = GET_RECODE;
			break;
		default:
			break;
		}

		// The keys are written unquoted, which org.json's lenient parser accepts. If parsing still
		// fails, the trace is printed and the callback receives a null object.
		String BusinussState = String.format("{Mpp:{BusinussState:{%s:%s}}}", ItemTag, parseShootState(state));
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(BusinussState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mCallBack.DataCallBack(Cmd, 200, jsonObject);
	}

	/**
	 * Unknown codes return the four-letter text "null", not a null reference; parseHeartBeat
	 * decodes the same codes.
	 */
	private String parseShootState(int state) {
		String strState;
		switch (state) {
		case 0x02:
			strState = "Idle";
			break;
		case 0x05:
			strState = "Running";
			break;
		case 0x06:
			strState = "Pause";
			break;
		case 0x01:
			strState = "Fault";
			break;
		default:
			strState = "null";

			break;
		}
		return strState;
	}

	// /////////////////////////////////////////////////////////////发送数据///////////////////////////////////////////////////////////
	@Override
	public void sendSetISPMode(int lensIndex, int ISPMode, int mode) {
		// mode 0 to 3 maps to the 1-based BLE_MANUAL to BLE_S_MODE values; ISPMode 0 selects
		// exposure and 1 selects white balance. Values outside these leave zero in CMD or
		// ParameterMode, and the frame is still sent.
		byte CMD = 0;
		int ParameterMode = 0x00;
		switch (mode) {
		case 0:
			ParameterMode = BLE_MANUAL;
			break;
		case 1:
			ParameterMode = BLE_AUTO;
			break;
		case 2:
			ParameterMode = BLE_I_MODE;
			break;
		case 3:
			ParameterMode = BLE_S_MODE;
			break;
		default:
			break;
		}
		switch (ISPMode) {
		case 0:
			CMD = SET_EXPOSURE_MODE_TYPE_CMD;
			break;
		case 1:
			CMD = SET_WB_MODE_TYPE_CMD;
			break;
		default:
			break;
		}
		// Callers pass 1-based lens indexes; the camera expects 0-based ids, so lens 1 becomes
		// camera 0.
		sendSetCmd(CMD, lensIndex - 1, ParameterMode);
	}

	@Override
	public boolean getSync() {
		return mSync;
	}

	@Override
	public void setSync(boolean sync) {
		mSync = sync;
	}

	@Override
	public void sendSetIso(int lensIndex, int mode, String iso, boolean sync) {
		// DataFormatUtil turns the ISO text into an index, and the index, not the ISO number, is
		// what gets sent.
		int ISOIndex = DataFormatUtil.getISOIndex(iso);
		sendSetCmd(SET_MANUAL_EXPOSURE_ISO_TYPE_CMD, lensIndex - 1, ISOIndex);
	}

	@Override
	public void sendSetShutterAngle(int lensIndex, int mode, int Numerator, int Denominator, boolean sync) {
		// Denominator goes in the high 16 bits and numerator in the low 16. For example, 1/50
		// becomes (50 << 16) | 1 = 0x00320001. A numerator wider than 16 bits would spill into the
		// denominator half.
		int time = (Denominator << 16) | Numerator;
		sendSetCmd(SET_MANUAL_EXPOSURE_TIME_TYPE_CMD, lensIndex - 1, time);
	}

	@Override
	public void sendSetEv(int lensIndex, float ev, int mode, boolean sync) {
		// EV is rounded to one decimal, then sent in thousandths. For example, 1.46 gives
		// Math.round(14.6) = 15, then 1.5, then 1500; a negative EV stays negative in the 32-bit
		// value.
		float f = (float) (Math.round(ev * 10) / 10.0);
		int iEv = (int) (f * 1000);
		int Camid = lensIndex - 1;
		// The global EV-sync setting widens the target to ALL_CAMERA_DEVICEID. sendSetCmd may
		// still replace the id when mSync is set.
		if (GlobalSettings.getInstance().getSycnEv() == GlobalSettings.SYCN_EV_ON) {
			Camid = ALL_CAMERA_DEVICEID;
		}
		sendSetCmd(SET_AUTO_EXPOSURE_EVVAL_TYPE_CMD, Camid, iEv);
	}

	@Override
	public void sendSetWhiteBalance(int lensIndex, int colorTemp, int tint, boolean sync) {
		// Casting tint to short and masking keeps its two's-complement low 16 bits without
		// sign-extending into the colour-temperature half. For example, tint -5 with 5600 K gives
		// (5600 << 16) | 0xFFFB.
		short bTint = (short) tint;
		int data = (0xFFFF & bTint) | (colorTemp << 16);
		sendSetCmd(SET_MANUAL_WB_COLOR_TEMP_TINT_TYPE_CMD, lensIndex - 1, data);
	}

	@Override
	public void sendCtrlAction(int Action) {
		int CMD = 0;
		switch (Action) {
		case RECORD_ON:
			CMD = BLE_CAM_CONTROL_VIDEO_START;
			break;
		case RECORD_OFF:
			CMD = BLE_CAM_CONTROL_VIDEO_STOP;
			break;
		case PHOTO_LAPSE_ON:
			CMD = BLE_CAM_CONTROL_TIMELAPS_START;
			break;
		case PHOTO_LAPSE_OFF:
			CMD = BLE_CAM_CONTROL_TIMELAPS_STOP;
			break;
		case PHOTO_SINGLE:
			CMD = BLE_CAM_CONTROL_SNAPSHOT;
			break;
		case 5:
			CMD = BLE_CAM_CONTROL_MULTI_DNG;
			break;
		default:
			break;
		}
		// The payload is one byte, narrowed from the int command value.
		byte[] data = { (byte) CMD };
		cubicBLEDevice.sendData(CTRL_SHOOT_CMD, mCmdType, data);
	}

	@Override
	public void sendSetVideoSize(String size, int Fps) {
		// ((low & 0xffff) | (high << 16))
		int data = (0xFFFF & Fps) | (DataFormatUtil.getVideoSizeIndex(size) << 16);
		sendSetCmd(SET_VIDEO_SIZE_FPS, 0, data);
	}

	@Override
	public void sendSetPhotoSize(String size) {

	}

	@Override
	public void sendSetPictureProfile(String StyleMode) {
		sendSetCmd(SET_IMAGE_STYLE_CMD, 0, DataFormatUtil.getPictureStyle(StyleMode));
	}

	@Override
	public void sendGetMppCmd(int lensIndex) {
		// For groups 11, 1 and 12, lens parameters are requested first and global parameters 100
		// ms later through mHandler. Any other group requests only the global parameters. Replies
		// come back asynchronously through parseLensParameters and parseGlobalParameters.
		if (mCmdType == 11 || mCmdType == 1 || mCmdType == 12) {
			cubicBLEDevice.getLensParameters(mCmdType);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					cubicBLEDevice.getGlobalParameters(mCmdType);
				}
			}, 100);
		} else {
			cubicBLEDevice.getGlobalParameters(mCmdType);
		}
	}

	@Override
	public void sendSetSync(int ISPMode) {
		// Defaults to exposure sync for unknown ISPMode values. The value sent is the current
		// mSync, so setSync must be called before this method for the new state to reach the
		// camera.
		byte CMD = SET_EXPOSURE_SYNC_TYPE_CMD;
		switch (ISPMode) {
		case 0:
			CMD = SET_EXPOSURE_SYNC_TYPE_CMD;
			break;
		case 1:
			CMD = SET_WB_SYNC_TYPE_CMD;
			break;
		default:
			break;
		}
		// 只有白平衡和曝光可设置同步，所以CAM_ID默认为0
		sendSetCmd(CMD, 0, getSyncSwitchState());
	}

	@Override
	public void sendGetShootState(int ShootMode) {
		// Request codes 1, 2 and 3 match the item bytes that parseShootState decodes in the reply;
		// an unknown ShootMode asks for photo state.
		int data = 1;
		switch (ShootMode) {
		case GET_PHOTO_TIMELAPSE_ACTION:
			data = 2;
			break;
		case GET_RECORD_ACTION:
			data = 3;
			break;
		case GET_PHOTO_ACTION:
			data = 1;
			break;
		default:
			break;
		}
		byte[] aData = { (byte) data };
		cubicBLEDevice.sendData(GET_SHOOT_STATE_CMD, mCmdType, aData);

	}

	@Override
	public void setHeartBeat() {
		// Only sends the request. The reply arrives as HEART_BEAT_CMD and is handled by
		// parseHeartBeat.
		cubicBLEDevice.getHeartBeat(mCmdType);
	}

	@Override
	public void removeCallBack() {
		// Must use the same group and delegate instance that the constructor registered.
		cubicBLEDevice.removeDelegate(mCmdType, delegate);
	}

	@Override
	public void getAllISP() {
		cubicBLEDevice.getLensParameters(mCmdType);
	}

	@Override
	public void sycnTime(String PhoneTime) {
		// Current epoch seconds shifted by the default zone's raw offset, so the camera gets local
		// wall-clock seconds. The raw offset excludes daylight saving. getCameraTime applies the
		// opposite shift. The value goes out as eight bytes.
		long time = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
		cubicBLEDevice.sendData(SET_CAMERA_TIME_CMD, mCmdType, ByteUtils.longToByte8(time));
	}

	@Override
	public void sendsSetPictureFormat(String Format) {
		sendSetCmd(SET_PICTURE_FORMAT_CMD, 0, DataFormatUtil.getPictureFormatIndex(Format));
	}

	@Override
	public void sendSetVideoBitrate(int VideoBitrate) {
		// Bitrate 100 is followed by the minimum video size and 60 by the maximum, each resent
		// with the current CameraControlManage.mFps. Other bitrates send only the bitrate frame.
		sendSetCmd(SET_VIDEO_BITRATE_CMD, 0, VideoBitrate);
		String Videosize = null;
		if (VideoBitrate == 100) {
			Videosize = DataFormatUtil.getMinVideoSize();
		} else if (VideoBitrate == 60) {
			Videosize = DataFormatUtil.getMaxVideoSize();
		}
		if (Videosize != null) {
			sendSetVideoSize(Videosize, CameraControlManage.mFps);
		}
	}

	@Override
	public void sendSetTime_Lapse(int Lapse) {
		sendSetCmd(SET_TIME_LAPSE_CMD, 0, Lapse);
	}

	@Override
	public void sendGetProductInfo(int CameraIndex) {

	}

	@Override
	public void sendGetSDCapacity(int CameraIndex) {
		// The reply is split by parseSD into six per-camera callbacks.
		cubicBLEDevice.getSD(mCmdType);
	}

	@Override
	public void sendGetVersionInfo(int deviceId) {

	}

	@Override
	public void sendSetVideoEncode(String VideoEncode) {
		sendSetCmd(SET_VIDEO_CODEC_CMD, 0, DataFormatUtil.getVideoEncode(VideoEncode));
	}

	@Override
	public void sendSetISORange(int lensIndex, String ISOMin, String ISOMax) {
		// The min and max ISO are first turned into indexes; min goes in the low half and max in
		// the high half, then both go out together.
		byte iISOMax = (byte) DataFormatUtil.getISOIndex(ISOMax);
		byte iISOMin = (byte) DataFormatUtil.getISOIndex(ISOMin);
		int data = (0xFFFF & iISOMin) | (iISOMax << 16);
		sendSetCmd(SET_AUTO_ISO_MIN_MAX, lensIndex - 1, data);
	}

	@Override
	public void sendSetAppSwitchMode(int Mode) {
		// The shooting mode always targets ALL_CAMERA_DEVICEID rather than a single lens.
		sendSetCmd(SET_SWITCH_MODE_CMD, ALL_CAMERA_DEVICEID, DataFormatUtil.getShootMode(Mode));
	}

	@Override
	public void sendSetPhotoExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync) {
		int time = (Denominator << 16) | Numerator;
		sendSetCmd(SET_MANUAL_SINGLE_EXPOSURE_TIME_TYPE_CMD, lensIndex - 1, time);
	}

	@Override
	public void sendSetLapseExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync) {
		int time = (Denominator << 16) | Numerator;
		sendSetCmd(SET_MANUAL_TIMELAPSE_EXPOSURE_TIME_TYPE_CMD, lensIndex - 1, time);
	}

	@Override
	public void sendGetMac() {

	}

	@Override
	public void setTemplate(TemplateData templateData) {
		// The template is built only when exactly six per-lens ISP entries exist, looked up with
		// keys 0 to 5; otherwise nothing is sent. The sync flags are reset here and then taken
		// only from lens 0, which makes them apply to every lens block.
		Map<Integer, ISP> ISPData = DataFormatUtil.getCurISPData(templateData.AllISP);
		if (ISPData.size() != 6) {
			return;
		}
		// 8字节全局参数+6个镜头各12字节
		byte[] aTemplate = new byte[80];
		mEXSycn = false;
		mWBSycn = false;
		aTemplate[0] = (byte) DataFormatUtil.getVideoSizeIndex(templateData.VideoSize);
		aTemplate[1] = (byte) DataFormatUtil.getPictureStyle(templateData.PictureProfile);
		aTemplate[2] = (byte) templateData.VideoBitrate;
		aTemplate[3] = (byte) DataFormatUtil.getVideoEncode(templateData.VideoCodec);
		aTemplate[4] = (byte) DataFormatUtil.getPictureFormatIndex(templateData.PhotoFormat);
		// 拍摄模式
		int SwitchAppMode = DataFormatUtil.getShootMode(templateData.shootMode);
		aTemplate[5] = (byte) SwitchAppMode;
		int TimeLapse = templateData.TimeLapse;
		// The interval is stored low byte first. For example, 300 gives 0x2C at index 6 and 0x01
		// at index 7.
		aTemplate[6] = (byte) (TimeLapse & 0xff);
		aTemplate[7] = (byte) (TimeLapse >> 8);

		int ExMode = 0;
		int WbMode = 0;
		int ExSync = 0;
		int WbSync = 0;
		int ExTime_Denominator = 0;
		int ExTime_Numerator = 0;

		LogU.d("isp===allisp===" + templateData.AllISP);
		if (ISPData != null && ISPData.size() == 6) {
			for (int i = 0; i < ISPData.size(); i++) {
				// Lens i's 12-byte block starts after the 8 global bytes. Lens 0 starts at 8 and
				// lens 5 at 68, ending at byte 79.
				int j = i * 12 + 8;
				ISP isp = ISPData.get(i);
				if (isp != null && i == 0) {
					if (isp.mExposure.Sync.equals("ON")) {
						mEXSycn = true;
					}
					if (isp.mWB.Sync.equals("ON")) {
						mWBSycn = true;
					}
				}

				byte CamId = (byte) (i);
				WbSync = (byte) (mWBSycn ? SYNC_ON : SYNC_OFF);
				// 发送到机器时，需要c-1
				WbSync--;
				WbMode = getISPMode(isp.mWB.Mode);
				// 发送到机器时，需要c-1
				WbMode--;
				ExSync = (byte) (mEXSycn ? SYNC_ON : SYNC_OFF);
				// 发送到机器时，需要c-1
				ExSync--;
				ExMode = getISPMode(isp.mExposure.Mode);
				ExTime_Numerator = isp.mExposure.ExposureTimeNumerator;
				ExTime_Denominator = isp.mExposure.ExposureTimeDenominator;
				// Picks which stored exposure-time pair matches the shooting mode. Single-photo
				// mode uses the Photo pair in manual mode and the Lapse pair in S-mode. Record,
				// multi-DNG and lapse modes use their own pairs only in manual or S-mode.
				switch (SwitchAppMode) {
				case SWITCH_PHOTO_SIGNLE:
					if (ExMode == BLE_MANUAL) {
						ExTime_Numerator = isp.mExposure.PhotoExposureTimeNumerator;
						ExTime_Denominator = isp.mExposure.PhotoExposureTimeDenominator;
					} else if (ExMode == BLE_S_MODE) {
						ExTime_Numerator = isp.mExposure.LapseExposureTimeNumerator;
						ExTime_Denominator = isp.mExposure.LapseExposureTimeDenominator;
					}
					break;
				case SWITCH_PHOTO_RECORD:
					if (ExMode == BLE_MANUAL || ExMode == BLE_S_MODE) {
						ExTime_Numerator = isp.mExposure.ExposureTimeNumerator;
						ExTime_Denominator = isp.mExposure.ExposureTimeDenominator;
					}
					break;
				case SWITCH_MULTI_DNG:
					if (ExMode == BLE_MANUAL || ExMode == BLE_S_MODE) {
						ExTime_Numerator = isp.mExposure.MultiDngExposureTimeNumerator;
						ExTime_Denominator = isp.mExposure.MultiDngExposureTimeDenominator;
					}
					break;
				case SWITCH_PHOTO_LAPSE:
					if (ExMode == BLE_MANUAL || ExMode == BLE_S_MODE) {
						ExTime_Numerator = isp.mExposure.LapseExposureTimeNumerator;
						ExTime_Denominator = isp.mExposure.LapseExposureTimeDenominator;
					}
					break;
				default:
					break;
				}
				// Times over 1,000,000 are reduced to fit 16 bits. A numerator under 10000 becomes
				// 1/(D/N), so 2000/1000000 gives 1/500. Otherwise both are divided by 1000 when N
				// is at least D, or by 100 when it is not: 2000000/1000000 gives 2000/1000, and
				// 50000/1000000 gives 500/10000. A zero numerator leaves the denominator as it is.
				if (ExTime_Denominator == 1000000) {
					int div = ExTime_Numerator >= ExTime_Denominator ? 1000 : 100;
					if (ExTime_Numerator < 10000) {
						if (ExTime_Numerator != 0) {
							ExTime_Denominator /= ExTime_Numerator;
						}
						ExTime_Numerator = 1;
					} else {
						ExTime_Numerator /= div;
						ExTime_Denominator /= div;
					}
				}
				short Numerator = (short) ExTime_Numerator;
				short Denominator = (short) ExTime_Denominator;
				// Both values are cut to 16 bits, and a zero numerator is sent as 1.
				if (Numerator == 0) {
					Numerator = 1;
				}
				// 发送到机器时，需要c-1
				ExMode--;

				// Packed flags: bits 0 to 2 hold the camera id, bit 3 white-balance sync, bit 4 up
				// white-balance mode, bit 5 exposure sync, and bits 6 to 7 exposure mode. For
				// example, camera 2 with WbSync 0, WbMode 0, ExSync 0 and auto exposure (ExMode 1)
				// gives 0x02 | 0x40 = 0x42.
				aTemplate[0 + j] = (byte) ((CamId) | (WbSync << 3) | (WbMode << 4) | (ExSync << 5) | (ExMode << 6));
				aTemplate[1 + j] = (byte) isp.mWB.Tint;
				// Element 1 of shortToByte2 is written before element 0, reversing the order that
				// method returns; the exposure numerator and denominator below use the same order.
				aTemplate[2 + j] = ByteUtils.shortToByte2((short) isp.mWB.ColorTemp)[1];
				aTemplate[3 + j] = ByteUtils.shortToByte2((short) isp.mWB.ColorTemp)[0];
				aTemplate[4 + j] = (byte) DataFormatUtil.getISOIndex(isp.mExposure.ISO);
				// EV is rounded to one decimal and sent as a signed byte in tenths; for example,
				// 1.5 gives 15, and parseLensParameters divides by 10 again.
				float f = (float) (Math.round(isp.mExposure.EvVal * 10) / 10.0);
				aTemplate[5 + j] = (byte) (f * 10);
				aTemplate[6 + j] = (byte) DataFormatUtil.getISOIndex(isp.mExposure.ISO_Min);
				aTemplate[7 + j] = (byte) DataFormatUtil.getISOIndex(isp.mExposure.ISO_Max);
				aTemplate[8 + j] = ByteUtils.shortToByte2(Numerator)[1];
				aTemplate[9 + j] = ByteUtils.shortToByte2(Numerator)[0];
				aTemplate[10 + j] = ByteUtils.shortToByte2(Denominator)[1];
				aTemplate[11 + j] = ByteUtils.shortToByte2(Denominator)[0];
			}
		}
		// The video size frame goes out first, and the template follows one second later from
		// mHandler; the array is captured by the Runnable, so it must not be reused.
		sendSetVideoSize(templateData.VideoSize, templateData.Fps);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				cubicBLEDevice.sendData(SET_TEMPLATE_CMD, mCmdType, aTemplate);
			}
		}, 1000);

	}

	/**
	 * Strings other than the four known modes, and plain "Manual", give BLE_MANUAL.
	 */
	private byte getISPMode(String Mode) {
		byte ret = BLE_MANUAL;
		if (Mode.equals("Auto")) {
			ret = BLE_AUTO;
		} else if (Mode.equals("Manual")) {
			ret = BLE_MANUAL;
		} else if (Mode.equals("S-Mode")) {
			ret = BLE_S_MODE;
		} else if (Mode.equals("I-Mode")) {
			ret = BLE_I_MODE;
		}
		return ret;
	}

	private int getSyncSwitchState() {
		return mSync ? SYNC_ON : SYNC_OFF;
	}

	private void sendSetCmd(byte CMD, int Camid, int data) {
		// 同步iso,ev，videosize,则contrlid=0xfe,
		if (mSync) {
			Camid = (byte) 0xFE;
			switch (CMD) {
			case SET_WB_MODE_TYPE_CMD:
			case SET_MANUAL_WB_COLOR_TEMP_TINT_TYPE_CMD:
			case SET_EXPOSURE_MODE_TYPE_CMD:
			case SET_MANUAL_EXPOSURE_TIME_TYPE_CMD:
			case SET_MANUAL_SINGLE_EXPOSURE_TIME_TYPE_CMD:
			case SET_MANUAL_TIMELAPSE_EXPOSURE_TIME_TYPE_CMD:
			case SET_MANUAL_MULTIDNG_EXPOSURE_TIME_TYPE_CMD:
				Camid = 0;
				break;

			case SET_AUTO_EXPOSURE_EVVAL_TYPE_CMD:
				if (GlobalSettings.getInstance().getSycnEv() == GlobalSettings.SYCN_EV_ON) {
					Camid = (byte) 0xFE;
				} else {
					Camid = 0;
				}
				break;
			default:
				break;
			}
		}
		cubicBLEDevice.sendData(SET_TOTAL_CMD, mCmdType, formatSendSetData(CMD, Camid, data));
	}

	/**
	 * Frame layout: [CMD, camera id, four data bytes]. The byte order of the data comes from
	 * ByteUtils.intToByte4.
	 */
	private byte[] formatSendSetData(byte CMD, int Camid, int data) {
		byte sendData[] = new byte[SEND_DATA_LEN];
		sendData[0] = CMD;
		sendData[1] = (byte) Camid;
		byte[] aData = ByteUtils.intToByte4(data);
		for (int i = 0; i < aData.length; i++) {
			sendData[i + 2] = aData[i];
		}
		LogU.d("btdata=set==to==" + HexTools.byte2Hex(sendData));
		return sendData;
	}

	/**
	 * Reads the fps after "@" into the shared CameraControlManage.mFps; for example, "X@30" sets
	 * 30. Text without "@" changes nothing, and a non-numeric tail throws NumberFormatException.
	 */
	private void setVideoSize(String videosize) {
		String[] parts = videosize.split("@");
		if (parts.length > 1) {
			CameraControlManage.mFps = Integer.valueOf(parts[1]);
		}
	}

	// /////////////////////////////////////////////////////////////////////////蓝牙数据解析////////////////////////////////////////////////
	private void parseSD(byte[] RevData) {
		// Needs at least 48 bytes, which the code reads as six cameras times two 4-byte fields.
		// The payload is cut into six equal chunks of len/6, and only the first 8 bytes of each
		// are read: used size, then total size. A 60-byte payload gives 10-byte chunks.
		int len = RevData.length;
		if (RevData == null || RevData.length < (4 * 6 * 2)) {
			return;
		}
		int aSDLen = len / 6;
		byte[] aSD;
		byte[] aSdUseSize;
		byte[] aSdTotalSize;
		for (int i = 0; i < 6; i++) {
			aSD = new byte[aSDLen];
			aSdUseSize = new byte[4];
			aSdTotalSize = new byte[4];
			System.arraycopy(RevData, aSDLen * i, aSD, 0, aSDLen);
			System.arraycopy(aSD, 0, aSdUseSize, 0, 4);
			System.arraycopy(aSD, 4, aSdTotalSize, 0, 4);
			int SdUseSize = ByteUtils.byte4ToInt(aSdUseSize);
			int SdTotalSize = ByteUtils.byte4ToInt(aSdTotalSize);

			String strSdInfo = String.format("{SD:{SdUseSize:%d,SdTotalSize:%d}}", SdUseSize, SdTotalSize);
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(strSdInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mCallBack != null) {
				// 这里的个数命令字在CameraDataCallBack里面都已经定义，所有从305起递增得到
				mCallBack.DataCallBack(i + GET_CAMERA_1_SD, 200, jsonObject);
			}
		}
	}

	/**
	 * Needs at least 72 bytes for six chunks of len/6. Each chunk holds flags in byte 0 and tint
	 * in 1. Bytes 2 and 3 hold colour temperature and 4 and 5 ISO. Byte 6 holds EV times 10 and
	 * byte 7 the app mode. Bytes 8 and 9 hold the numerator and 10 and 11 the denominator. Bytes
	 * 12 and 13 hold the auto-ISO min and max indexes when the chunk is longer than 12.
	 */
	private void parseLensParameters(byte[] RevData) {
		int len = RevData.length;
		if (RevData == null || len < (12 * 6)) {
			return;
		}
		int CamId = 0;
		int ISPLen = len / 6;
		byte[] aISP;
		byte[] aWb_temperature;
		byte[] aEx_ISO;
		byte[] aEx_Numerator;
		byte[] aEx_Denominator;
		for (int i = 0; i < 6; i++) {
			aISP = new byte[ISPLen];
			aWb_temperature = new byte[2];
			aEx_ISO = new byte[2];
			aEx_Numerator = new byte[2];
			aEx_Denominator = new byte[2];
			System.arraycopy(RevData, ISPLen * i, aISP, 0, ISPLen);
			System.arraycopy(aISP, 2, aWb_temperature, 0, 2);
			System.arraycopy(aISP, 4, aEx_ISO, 0, 2);
			System.arraycopy(aISP, 8, aEx_Numerator, 0, 2);
			System.arraycopy(aISP, 10, aEx_Denominator, 0, 2);
			LogU.d("=gggg=RevData==" + HexTools.byte2Hex(aISP));
			// These bit fields mirror the flag byte built in setTemplate. CamId is three bits, so
			// 0 to 7, and only 0 to 5 are stored below.
			CamId = (byte) (aISP[0] & 0x07);
			int bWbSync = (aISP[0] >> 3) & 0x01;
			int WbMode = (aISP[0] >> 4) & 0x01;
			int bExSync = (aISP[0] >> 5) & 0x01;
			int ExMode = (aISP[0] >> 6) & 0x03;
			int Wb_tint = aISP[1];
			int Wb_temperature = ByteUtils.byte2ToShort(aWb_temperature);
			int Ex_ISO = ByteUtils.byte2ToShort(aEx_ISO);
			// 防止特殊iso
			if (Ex_ISO > 3200) {
				Ex_ISO = 100;
			}
			int Ex_Val = aISP[6];
			int SwitchAppMode = aISP[7];
			int Numerator = ByteUtils.byte2ToShort(aEx_Numerator);
			int Denominator = ByteUtils.byte2ToShort(aEx_Denominator);
			int AutoIsoMin = 0;
			int AutoIsoMax = 1;
			if (aISP.length > 12) {
				AutoIsoMin = aISP[12];
				AutoIsoMax = aISP[13];
			}

			// Only camera 0's sync bits are decoded; every other camera reports "ON".
			String ExSync = "ON";
			String WbSync = "ON";
			if (CamId == 0) {
				ExSync = DataFormatUtil.FormatSyncState(bExSync);
				WbSync = DataFormatUtil.FormatSyncState(bWbSync);
			}

			if (CamId >= 0 && CamId < 6) {
				ISP isp = new ISP();
				isp.mExposure.Sync = ExSync;
				isp.mExposure.Mode = DataFormatUtil.FormatParameterMode(ExMode);
				// EV comes back in tenths, so a byte of -13 gives -1.3. Camera 0's value is also
				// copied to the static SycnEVValue.
				isp.mExposure.EvVal = (float) Ex_Val / 10;
				if (CamId == 0) {
					GlobalSettings.SycnEVValue = isp.mExposure.EvVal;
				}
				if (Ex_ISO < 100) {
					Ex_ISO = 100;
				}
				isp.mExposure.ISO = Ex_ISO + "";
				isp.mExposure.ISO_Min = DataFormatUtil.FormatISOByIndex(AutoIsoMin);
				isp.mExposure.ISO_Max = DataFormatUtil.FormatISOByIndex(AutoIsoMax);
				isp.mWB.Sync = WbSync;
				isp.mWB.Mode = DataFormatUtil.FormatParameterMode(WbMode);
				isp.mWB.Tint = Wb_tint;
				isp.mWB.ColorTemp = Wb_temperature;
				// Made 1-based to compare with the BLE_* constants, undoing the decrement applied
				// in setTemplate.
				ExMode++;
				switch (SwitchAppMode) {
				case SWITCH_PHOTO_SIGNLE:
					if (ExMode == BLE_MANUAL) {
						isp.mExposure.PhotoExposureTimeNumerator = Numerator;
						isp.mExposure.PhotoExposureTimeDenominator = Denominator;
						// Uses integer division and only chunk 0, so 4/1 gives 4 and 1/50 gives 0.
						if (Denominator > 0 && i == 0) {
							CameraManager.LongExposureTime = Numerator / Denominator;
						}
					} else if (ExMode == BLE_S_MODE) {
						isp.mExposure.LapseExposureTimeNumerator = Numerator;
						isp.mExposure.LapseExposureTimeDenominator = Denominator;
					} else {
						// Non-manual modes store the time scaled by 1,000,000; for example, 1/50
						// gives 20000.
						isp.mExposure.ReadLapseExposureTime = (int) (1000000 * ((float) Numerator / Denominator));
					}
					break;
				case SWITCH_PHOTO_LAPSE:
					if (ExMode == BLE_MANUAL || ExMode == BLE_S_MODE) {
						isp.mExposure.LapseExposureTimeNumerator = Numerator;
						isp.mExposure.LapseExposureTimeDenominator = Denominator;
					} else {
						isp.mExposure.ReadLapseExposureTime = (int) (1000000 * ((float) Numerator / Denominator));
					}
					break;
				case SWITCH_PHOTO_RECORD:
					if (ExMode != BLE_MANUAL && ExMode != BLE_S_MODE) {
						isp.mExposure.ReadExposureTime = (float) Numerator / Denominator;
					} else {
						isp.mExposure.ExposureTimeNumerator = Numerator;
						isp.mExposure.ExposureTimeDenominator = Denominator;
					}
					break;
				case SWITCH_MULTI_DNG:
					if (ExMode == BLE_MANUAL || ExMode == BLE_S_MODE) {
						isp.mExposure.MultiDngExposureTimeNumerator = Numerator;
						isp.mExposure.MultiDngExposureTimeDenominator = Denominator;
					} else {
						isp.mExposure.ReadMultiDngExposureTime = (int) (1000000 * ((float) Numerator / Denominator));
					}
					break;
				default:
					break;
				}
				mGlobalSettings.setISP(CamId, isp);
			}

			LogU.d("=parse=CamId=" + CamId + "\n==bWbSync==" + bWbSync + "==WbMode=" + WbMode + "\n==bExSync=" + bExSync + "==ExMode=" + ExMode
					+ "==Wb_tint=" + Wb_tint + "\n==Wb_temperature==" + Wb_temperature + "==Ex_Val=" + Ex_Val + "\n==Ex_ISO=" + Ex_ISO + "==Numerator="
					+ Numerator + "===Denominator===" + Denominator);
		}
		// setCurISP runs once, after all six chunks are stored. The callback fires only for the
		// preview group, and its payload is null.
		mGlobalSettings.setCurISP();

		if (mCmdType == PREVIEW_GROUP_CMD) {
			mCallBack.DataCallBack(GET_ALL_ISP, 200, null);
		}

	}

	private void parseGlobalParameters(byte[] RevData) {
		// Offsets: 0 to 9 hold the serial number and 10 to 16 the version. 17 holds fps and 18 the
		// video resolution. 19 holds encoding and 20 bitrate. 21 holds the photo format, 22 the
		// style and 23 the photo resolution. 24 and 25 hold video duration and 26 and 27 the lapse
		// interval. 28 holds the app mode, 29 to 34 the MAC and 35 the business mode.
		if (RevData == null || RevData.length < 36) {
			return;
		}
		LogU.d("=gggge=RevData==" + HexTools.byte2Hex(RevData));
		byte[] arraySN = new byte[10];
		byte[] VersionNumber = new byte[7];
		byte[] aSigleVideoDuration = new byte[2];
		byte[] aTimelapsInterval = new byte[2];
		byte[] aMac = new byte[6];
		System.arraycopy(RevData, 0, arraySN, 0, 10);
		System.arraycopy(RevData, 10, VersionNumber, 0, 7);
		System.arraycopy(RevData, 24, aSigleVideoDuration, 0, 2);
		System.arraycopy(RevData, 26, aTimelapsInterval, 0, 2);
		System.arraycopy(RevData, 29, aMac, 0, 6);

		// Decoded with the platform default charset, and no padding is trimmed.
		String SN = new String(arraySN);
		String mVersionNumber = new String(VersionNumber);
		// The fps is written straight into the shared static that sendSetVideoBitrate later reads.
		CameraControlManage.mFps = RevData[17];
		LogU.d("test_fei==CameraControlManage.mFps===" + CameraControlManage.mFps);
		int VideoResoution = RevData[18];

		int VideoEncode = RevData[19];
		int VideoBitrate = RevData[20];
		int PhotoFormat = RevData[21];
		int Photostyle = RevData[22];
		int PhotoResolution = RevData[23];
		int VideoDuration = ByteUtils.byte2ToShort(aSigleVideoDuration);
		int TimelapsInterval = ByteUtils.byte2ToShort(aTimelapsInterval);
		int AppMode = RevData[28];
		int iBusinussMode = RevData[35];

		// Serial number, MAC and version are stored only when GetProductInfo returns null for
		// them, so later frames do not replace the first values.
		if (mProductInfo == null) {
			mProductInfo = GetProductInfo.getInstance(mContext);
		}

		if (mProductInfo.getSN() == null) {
			mProductInfo.setSN(SN);
		}

		mGlobalSettings.getMpp().mEncodeParm.BitRate = VideoBitrate;
		DataFormatUtil.BitRate = VideoBitrate;
		mGlobalSettings.getMpp().mEncodeParm.VideoSize_Fps = DataFormatUtil.FormatVideoSize_Fps(VideoResoution);

		DataFormatUtil.CurVideoSize = mGlobalSettings.getMpp().mEncodeParm.VideoSize_Fps;

		mGlobalSettings.getMpp().mEncodeParm.VideoEncode = DataFormatUtil.FormatVideoEncode(VideoEncode);
		mGlobalSettings.getMpp().mCtrlSetting.LapseTime = TimelapsInterval;
		mGlobalSettings.getMpp().mCtrlSetting.StyleMode = DataFormatUtil.FormatPictureStyle(Photostyle);
		mGlobalSettings.getMpp().mCtrlSetting.PictureFormat = DataFormatUtil.FormatPictureFormat(PhotoFormat);
		mGlobalSettings.getMpp().AppMode = DataFormatUtil.FormatShootMode(AppMode);

		mGlobalSettings.getMpp().BusinussMode = DataFormatUtil.FormatBusinussMode(iBusinussMode);

		String MAC = HexTools.byte2Hex(aMac);
		// Drops the last character of the hex text and turns spaces into colons, which gives
		// colon-separated pairs when byte2Hex separates bytes with spaces.
		if (MAC.length() > 2) {
			MAC = MAC.substring(0, MAC.length() - 1);
			MAC = MAC.replace(' ', ':');
		}
		if (mProductInfo.getMAC() == null) {
			mProductInfo.setMAC(MAC);
		}
		if (mProductInfo.getUpdateVersion() == null) {
			mProductInfo.setUpdateVersion(mVersionNumber);
		}

		LogU.d("parse=SN==" + SN + "==version==" + mVersionNumber + "=VideoResoution=" + VideoResoution + "=VideoEncoder=" + VideoEncode + "\n=VideoBitrate="
				+ VideoBitrate + "=PhotoFormat=" + PhotoFormat + "=Photostyle=" + Photostyle + "\n=PhotoResolution=" + PhotoResolution + "=VideoDuration="
				+ VideoDuration + "=TimelapsInterval=\n=MAC=" + MAC + "==AppMode=" + AppMode);
		mCallBack.DataCallBack(GET_MPP, 200, null);
	}

	/**
	 * The HeartBeat singleton is fetched before the length check, so a short payload still creates
	 * it but updates nothing.
	 */
	private void parseHeartBeat(byte[] RevData) {
		LogU.d("=gggg=RevData==" + HexTools.byte2Hex(RevData));
		if (mHeartBeat == null) {
			mHeartBeat = HeartBeat.getInstance(mContext);
		}
		if (RevData == null || RevData.length < 20) {
			return;
		}

		// Offsets: 0 to 3 hold time, 4 to 7 the photo count and 8 to 11 the video duration. 12
		// holds the power source, 13 battery charge, 14 battery status and 15 the work mode. 16
		// holds video status and 17 photo status, and 18 and 19 the lapse photo count.
		byte[] atime = new byte[4];
		byte[] aPhotoFilesCnt = new byte[4];
		byte[] aVideoCaptureDuration = new byte[4];
		byte[] aLapsPhotoCnt = new byte[2];
		System.arraycopy(RevData, 0, atime, 0, 4);
		System.arraycopy(RevData, 4, aPhotoFilesCnt, 0, 4);
		System.arraycopy(RevData, 8, aVideoCaptureDuration, 0, 4);
		System.arraycopy(RevData, 18, aLapsPhotoCnt, 0, 2);

		int time = ByteUtils.byte4ToInt(atime);
		int PhotoFilesCnt = ByteUtils.byte4ToInt(aPhotoFilesCnt);
		int VideoCaptureDuration = ByteUtils.byte4ToInt(aVideoCaptureDuration);
		int PowerSource = RevData[12];
		// 电池电量
		int BatterySoc = RevData[13];
		// 电池状态,1充电，其他未充电
		int BatteryStatus = RevData[14];
		int AppWorkMode = RevData[15];
		int VideoStatus = RevData[16];
		int PhotoStatus = RevData[17];
		int LapsPhotoCnt = ByteUtils.byte2ToShort(aLapsPhotoCnt);

		String strTime = getCameraTime(time);
		LogU.d("=parse=time==" + strTime + "=PhotoFilesCnt=" + PhotoFilesCnt + "=VideoCaptureDuration=" + VideoCaptureDuration + "\n=AppWorkMode=" + AppWorkMode
				+ "=PowerSource=" + PowerSource + "=BatterySoc=" + BatterySoc + "\n=BatteryStatus=" + BatteryStatus + "==VideoStatus=" + VideoStatus
				+ "==PhotoStatus=" + PhotoStatus + "=LapsPhotoCnt=" + LapsPhotoCnt);

		mHeartBeat.getHeartBeatData().PhotoCount = PhotoFilesCnt;
		mHeartBeat.getHeartBeatData().Electricity = BatterySoc;
		mHeartBeat.getHeartBeatData().SysTime = strTime;
		// Only the value 1 means charging, and only 1 means plugged in; every other value reads as
		// UNCHARGING and OUT.
		mHeartBeat.getHeartBeatData().Status = BatteryStatus == 1 ? "CHARGING" : "UNCHARGING";
		mHeartBeat.getHeartBeatData().Plug = PowerSource == 1 ? "IN" : "OUT";
		mHeartBeat.getHeartBeatData().RecordTime = VideoCaptureDuration;

		mHeartBeat.getHeartBeatData().LapseCount = LapsPhotoCnt;

		// Record status maps only Idle (0x02) and Running (0x05). Photo status also maps Pause
		// (0x06). Anything else, including 0x01, is stored as the text "null".
		if (VideoStatus == 0x02) {
			mHeartBeat.getHeartBeatData().mBusinussState.Record = "Idle";
		} else if (VideoStatus == 0x05) {
			mHeartBeat.getHeartBeatData().mBusinussState.Record = "Running";
		} else {
			mHeartBeat.getHeartBeatData().mBusinussState.Record = "null";
		}

		if (PhotoStatus == 0x06) {
			mHeartBeat.getHeartBeatData().mBusinussState.Photo = "Pause";
		} else if (PhotoStatus == 0x02) {
			mHeartBeat.getHeartBeatData().mBusinussState.Photo = "Idle";
		} else if (PhotoStatus == 0x05) {
			mHeartBeat.getHeartBeatData().mBusinussState.Photo = "Running";
		} else {
			mHeartBeat.getHeartBeatData().mBusinussState.Photo = "null";
		}

		mCallBack.DataCallBack(CTRL_HEART_BEAT, 200, null);

	}

	/**
	 * Reverses the shift applied in sycnTime, then formats in the default zone. Multiplying by
	 * 1000L keeps the product in long range; an int product would overflow for current epoch
	 * seconds.
	 */
	public String getCameraTime(int time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(time * 1000L - TimeZone.getDefault().getRawOffset()));
	}

	@Override
	public void FormatSDById(int deviceId) {
		// The device id is sent as one byte. Progress is polled with GetFormatSdStateById, whose
		// reply parseSDFormatState decodes.
		byte[] data = { (byte) deviceId };
		cubicBLEDevice.sendData(CTRL_FORMAT_CMD, mCmdType, data);
	}

	@Override
	public void GetFormatSdStateById(int deviceId) {
		byte[] data = { (byte) deviceId };
		cubicBLEDevice.sendData(GET_FORMAT_STATE, mCmdType, data);
	}

	@Override
	public void sendSetMultiDngExposureTime(int lensIndex, int mode, int Numerator, int Denominator, boolean sync) {
		// Packed as denominator high and numerator low, like the other exposure-time setters.
		int time = (Denominator << 16) | Numerator;
		sendSetCmd(SET_MANUAL_MULTIDNG_EXPOSURE_TIME_TYPE_CMD, lensIndex - 1, time);
	}
}
