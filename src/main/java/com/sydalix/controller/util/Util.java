/*
 * Holds app-wide static state and helpers for the camera controller, most of which read the
 * Context stored by init, so init must run before them. init loads the shutter lists from
 * resources. getShutterIndex maps an exposure fraction or shutter angle to a position in the list
 * for a given mode, using getScore to parse shutter strings and getVideoShutter to pick a list
 * that depends on CameraControlManage.mFps and is cached per frame rate. The other helpers convert
 * units, format capacity and time, show one reused toast and keep the parameter mode in
 * SharedPreferences.
 */
package com.sydalix.controller.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalix.controller.R;
import com.sydalix.controller.model.CameraControlManage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
	public static final boolean PHOTO_SHUTTER = true;
	/**
	 * Set only by init; helpers that read resources or preferences through it throw
	 * NullPointerException if called before init.
	 */
	private static Context mContext = null;
	
	public static Context getmContext() {
		return mContext;
	}
	
	public static boolean gEnterMainActivity = false;
	private static final String TAG = "Util";
	
	public static boolean COLOSE = false;
	public static boolean downloaded = false;
	
	/**
	 * Mode codes passed as ShutterMode to getShutterIndex; ExposureTimeMode is also compared with
	 * the shutter mode held in GlobalSettings.
	 */
	public static final int ExposureTimeMode = 0;
	public static final int PhotoExposureTimeMode = 1;
	public static final int LapseExposureTimeMode = 2;
	public static final int MultiDngExposureTimeMode = 3;
	
	public static boolean Updating = false;
	public static boolean RESET_EX_WB_FLAG = false;
	public static boolean START_GET_SHOOT_STATE = false;
	
	public static String BuletoothPassword = "";
	
	
	public static String[] PhotoShutter = null;
	public static String[] LapseShutter = null;
	public static String[] Shutter_30fps = null;
	public static String[] mVideoShutter = null;
	
	// 是否正处在预览
	public static boolean EnterPreview = false;
	
	private static final int REQUEST_READ_PHONE_STATE = 2;
	
	// 延时快门基准帧率：160，120，100，80，60，50，40,30,25,20，15，13，10，8，6，5
	private static int[] Benchmark = {160,120,100,80,60,50,40,30,25,20,15,13,10,8,6,5};
	private static List<String> ListBenchmark = null;
	
	/**
	 * If any one of the three permissions is missing, all three are requested together under
	 * REQUEST_EXTERNAL_STORAGE, and the answer arrives in the activity's permission callback.
	 */
	public static void verifyStoragePermissions(Activity activity) {
            // Check if we have write permission
            int WRITE_PERMISSION = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int READ_PERMISSION = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            int ACCESS_PERMISSION = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (WRITE_PERMISSION != PackageManager.PERMISSION_GRANTED || READ_PERMISSION != PackageManager.PERMISSION_GRANTED || ACCESS_PERMISSION != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
	}
	
	private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
	public static final int REQUEST_EXTERNAL_STORAGE = 1;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing behind it.
	 */
	private static Toast mToast = null;
	
	/**
	 * Frame rate that mVideoShutter was last built for; -1 makes the first getVideoShutter call
	 * rebuild the list.
	 */
	private static int mCurFps = -1;
	
	private static Activity mCurActivity = null;
	
	// 两个Task的线程池。
	public static ExecutorService LIMITED_TASK_EXECUTOR_2 = Executors.newFixedThreadPool(2);
	
	public static Activity getCurActivity() {
		return mCurActivity;
	}

	public static void setCurActivity(Activity CurActivity) {
		Util.mCurActivity = CurActivity;
	}

	/**
	 * Gives "v" followed by versionName, or "" when the package lookup fails.
	 */
	public static String getAppVersion() {
		PackageInfo info;
		String Version = "";
		try {
			info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			Version = "v" + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return	Version;
	}
	
	/**
	 * Stays 0 if the lookup throws.
	 */
	public static int getAppVersionCode(){
		int versionCode = 0;
		try {
			PackageManager pm;
			PackageInfo pi;
			 pm = mContext.getPackageManager();
			 pi = pm.getPackageInfo(mContext.getPackageName(),0);
			 versionCode = pi.versionCode;
		} catch(Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		
		return versionCode;
	}

	/**
	 * The result is "No WIFI Connected" only when Wi-Fi is disabled; in any other state the SSID
	 * from the connection info is returned with its surrounding double quotes removed, e.g.
	 * "\"Cam\"" becomes Cam.
	 */
	public static String getWifiinfo(Context context) {
		String ssid = "";
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = null;
		android.util.Log.d(TAG, "wifiManager===" + wifiManager.getWifiState());
		if (wifiManager.getWifiState() == wifiManager.WIFI_STATE_DISABLED) {
			ssid = "No WIFI Connected";
		} else {

			wifiInfo = wifiManager.getConnectionInfo();
			ssid = wifiInfo.getSSID();
			ssid = ssid.replace("\"", "");
			android.util.Log.d(TAG, "wifiInfo ssid " + ssid);
		}
		return ssid;
	}
	
	public static void init(Context context) {
		mContext = context;
		Shutter_30fps = Util.getStringArrayById(R.array.shutter_30fps);
		PhotoShutter = Util.getStringArrayById(R.array.photo_shutter);
		LapseShutter = Util.getStringArrayById(R.array.shutter);
		ListBenchmark = Arrays.asList(LapseShutter);
		// The video list starts as the 30 fps list; mCurFps stays -1, so the next getVideoShutter
		// call rebuilds it for the current frame rate.
		mVideoShutter = Util.getStringArrayById(R.array.shutter_30fps);
	}

        public static String[] getMultiDngShutter() {
                return Shutter_30fps;
         }

    public static String[] getStringArrayById(int ArrayId){
        return mContext.getResources().getStringArray(ArrayId);
    }
	
	/**
	 * 根据曝光时间获取遮阳角度
	 * @param time 曝光时间
	 * @return 角度
	 */
	public static int getShutterAngleByEXTime(float time){
		// time is in seconds here. Example: 24 fps and 1/48 s gives 24 × 0.0208 × 360 = 180
		// degrees. The result is truncated and capped at 360.
		int iAngle = (int) (CameraControlManage.mFps * time * 360);
		if(iAngle > 360){
			iAngle = 360;
		}
		return iAngle;
	}

	// 获取某种模式下对应值的index
    // 对应于传进来的参数，它指的是快门的曝光时间值。
	public static int getShutterIndex(int ShutterMode, int Numerator, int Denominator) {
        int retIndex = 0;
        // 如果是视频模式，且正选用度数的方式来进行快门设置：
        if (ShutterMode == ExposureTimeMode && GlobalSettings.getInstance().getShutterMode() == ExposureTimeMode) {
            // 直接获取角度值。
            int Angle = getShutterAngle(Numerator, Denominator);
            // index = angle / 30。
            // Angle在30以内的，index为0。
            // 大于30的，中间存在一个值，指的是快门的拍摄时间。所以index = angle / 30 -1。
            // 例如angle为60，一共三种值：
            // 快门时间、60度、120度。它们对应的索引值：
            // 0   、1  、  2
            // 60 / 30 = 2，-1。那么index = 1。
            retIndex =  (Angle / 30);
            // Angles below 60 give 0, and higher ones give angle/30 - 1, e.g. 90 gives 2. This is
            // the inverse of getShutterAngle(int position), where position 2 shows 90°.
            if (retIndex >= 1) {
                retIndex--;
            }
        } else {
            // 快门模式下。
            String[] aShutter = null;
            // 根据模式，获取对应的快门列表。
            // 快门列表里面是字符串格式的值。
            switch (ShutterMode) {
                // A mode outside the four codes leaves aShutter null, and the method returns 0.
                case ExposureTimeMode:
                    aShutter = Util.getVideoShutter();
                    break;
                case PhotoExposureTimeMode:
                    aShutter = Util.getPhotoShutter();
                    break;
                case LapseExposureTimeMode:
                    aShutter = Util.getLapseShutter();
                    break;
                case MultiDngExposureTimeMode:
                    aShutter = Util.getMultiDngShutter();
                    break;
            }
            // 拿到对应的快门列表。
            if(aShutter != null){
                // Each entry owns the range above the midpoint with its previous entry, up to and
                // including the midpoint with its next entry. The first entry's lower neighbour is
                // 1/10000s and the last entry's upper neighbour is 100s. For an ascending list
                // 1/100s, 1/50s, 1/25s, a target of 1/40 (0.025) lies in (0.015, 0.03] at i=1, so
                // the index is 1.
                for (int i = 0;i < aShutter.length ;i ++){
                	String strValue1 = aShutter[i];
                    String strValue0 = (i==0)?"1/10000s":aShutter[i - 1];
                    String strValue2 = (i + 1 == aShutter.length)?"100s":aShutter[i+1];
                    // getScore scales numerator and denominator by the same factor, so each ratio
                    // below is the exposure in seconds.
                    int Numerator0 = getScore(strValue0)[0];
                    int Denominator0 = getScore(strValue0)[1];
                    int Numerator1 = getScore(strValue1)[0];
                    int Denominator1 = getScore(strValue1)[1];
                    int Numerator2 = getScore(strValue2)[0];
                    int Denominator2 = getScore(strValue2)[1];
                    // 将对应的曝光时间字符串转化为浮点类型的百分比。
                    // 前一个
                    float percentage0 = ((float)Numerator0 / (float)Denominator0);
                    // 当前这个
                    float percentage1 = ((float)Numerator1 / (float)Denominator1);
                    // 后一个
                    float percentage2 = ((float)Numerator2 / (float)Denominator2);
                    // 传进来的，指定快门的曝光时间。
                    float percentage = ((float)Numerator / (float)Denominator);
                    // 如果指定的曝光时间，等于了列表中的某一个时间，或者，小于等于“（这个时间+后一个时间）/2”且大于“（这个时间+前一个时间）/2”，则返回
                    // 当前的index序号。
                    if (percentage == percentage1 || ((percentage <= (percentage1 + percentage2)/2) && (percentage > (percentage0+percentage1)/2))){
                        retIndex = i;
                        break;
                    }
                }
            }
        }

        // Stays 0 when no entry matches.
        return retIndex;
    }

	// Denominator-分母，Numerator-分子。
	// 例如分数2/3，numerator=2，denominator=3。
	public static int getShutterAngle(int Numerator, int Denominator) {
		// 默认为1度。
		int angle = 1;
		// 先用帧率*360，得到这些角度那么长的时间。
		int i = Numerator * (CameraControlManage.mFps * 360);
		// Integer math truncates. For example, 1/50 s at 25 fps gives 1 × 9000 / 50 = 180. A
		// denominator of 0 or less keeps the default of 1. Large numerators can overflow int in
		// the product above.
		if(Denominator > 0){
			// 再除以分母，得到角度。
			angle = i / Denominator;
		}
		// 校验范围，超过了360，则是360。
		if(angle > 360){
			angle = 360;
		}
		// 如果是0，则是1度。
		if(angle == 0){
			// Very short exposures truncate to 0 and are shown as 1 degree instead.
			angle = 1;
		}
		return angle;
	}
	
	/**
	 * Rebuilds the list only when CameraControlManage.mFps differs from the rate it was last built
	 * for, and otherwise returns the cached array.
	 */
	public static String[] getVideoShutter(){
		// 当前视频的曝光时间列表要根据帧率而定：
		// 如果帧率不一样，
		if(mCurFps != CameraControlManage.mFps){
			mCurFps = CameraControlManage.mFps;
			// 先变成延时快门，再查看帧率：
			int count = 1;
			// Benchmark is in descending order, and the loop stops at the first rate that is less
			// than or equal to the fps. A match gives i+17 entries and a smaller rate gives i+16.
			// For example, 120 fps matches at i=1 and gives 18 entries, while 24 fps stops at 20
			// (i=9) and gives 25. Above 160 fps the count is 16. Below 5 fps the loop never breaks
			// and count stays 1.
			for(int i = 0; i < Benchmark.length; i++){
				// 如果当前fps小于基准值，则继续查找
				if (CameraControlManage.mFps < Benchmark[i]) {
					continue;
				} else if (CameraControlManage.mFps == Benchmark[i]) {
					// 同样数量 如 120 120 时，需要多加一个快门值
					count = i + 17;
				} else {
					count = i + 16;
				}
				break;
			}
			// 取基准值的曝光时间，为了兼容根据帧率来设置时的快门时间选择。
			if(count >= 15){
				// Takes the first count lapse shutter strings. Once the loop breaks, count is at
				// least 16, so the 30 fps list is used only when no benchmark rate is reached.
				mVideoShutter = Arrays.copyOf(LapseShutter, count);
			}else{
				mVideoShutter = Shutter_30fps;
			}
		}
	      return mVideoShutter;
	}
	
	public static String[] getPhotoShutter(){
		return PhotoShutter;
	}
	
	public static String[] getLapseShutter(){
		return LapseShutter;
	}
	
	/**
	 * 获取Shutter对应的分数数组
	 * @param Shutter Shutter值，以字符串形式出现，例如：1/30s
	 * @return 该值对应的的分数
	 */
	public static int[] getScore(String Shutter) {
		// Every 's' character is removed. Fractions have both parts scaled by 10, e.g. "1/30s"
		// gives {10, 300}. Plain values become tenths over 10, e.g. "0.5s" gives {5, 10}.
		// Non-numeric text throws NumberFormatException.
		String s = Shutter.replace("s", "");
		int[] aRet = {0, 1};
		if(s.contains("/")){
			String[] aShutter = s.split("/");
			// Input such as "1/" splits into one part and keeps the default {0, 1}.
			if(aShutter.length >= 2){
				aRet[0] = Integer.parseInt(aShutter[0]) * 10;
				aRet[1] = (int) (Float.parseFloat(aShutter[1]) * 10);
			}
		}else{
			aRet[0] = (int) (Float.parseFloat(s) * 10);
			aRet[1] = 10;
		}
		return aRet;
	}
	
	public static int px2dip(int pxValue) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest dip for positive values.
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * Returns true as soon as any reported network is in the CONNECTED state.
	 */
	public static boolean isNetworkAvalible(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] net_info = connectivityManager
					.getAllNetworkInfo();
			if ( net_info != null) {
				for (int i = 0; i < net_info.length; i++) {
					if (net_info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}

				}
			}
		}
		return false;
	}

	public static String FormatSdCapacity(int FreeCapacity, int TotalCapacity){
		// The divisor is 1024² normally and 1024 in Bluetooth mode. For example, 2097152 over
		// 1024² prints "2.00G". Formatting follows the default locale.
		int Denominator = 1024 * 1024;
		if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE){
			Denominator = 1024;
		}
		return String.format("%.2fG/%.2fG", (float)FreeCapacity/Denominator, (float)TotalCapacity/Denominator);
	}
	
	public static boolean isSdFull(int FreeCapacity, int TotalCapacity){
		int Denominator = 1024 * 1024;
		if(GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.BULETOOTH_MODE){
			Denominator = 1024;
		}
		// SD卡总容量(G) - 剩余容量(G) <= 4G 为满
		if((float)TotalCapacity/Denominator - (float)FreeCapacity/Denominator <= 4){
			return true;
		}
		return false;
	}
	public static void showToast(int StringId){
		showToast(getStringById(StringId));
	}
	@SuppressLint("WrongConstant")
	public static void showToast(String text){
		// Only the first call builds and styles the toast with mContext; later calls change only
		// its text.
		if(mToast == null){
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
			// The cast relies on the default toast view being a LinearLayout.
			LinearLayout layout = (LinearLayout) mToast.getView();
			layout.setPadding(dip2px(10), dip2px(5), dip2px(10), dip2px(5));
			layout.setBackground(mContext.getResources().getDrawable(R.drawable.toast_background));
			TextView v = (TextView) mToast.getView().findViewById(android.R.id.message);
			v.setTextColor(getColorById(R.color.warning_text_color));
			mToast.setText(text);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else{
			mToast.setText(text);
		}
		// 2000 is passed where the LENGTH_ constants are expected, which is what the WrongConstant
		// suppression covers.
		mToast.setDuration(2000);
		mToast.show();
	}
	
	public static String getStringById(int Id){
		return mContext.getResources().getString(Id);
	}
	
	public static int dip2px(int dpValue) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	public static int getColorById(int id) {
		return mContext.getResources().getColor(id);
	}
	
	public static String[] getShutterArray(){
		return getStringArrayById(R.array.shutter);
	}
	
	// 获取对应位置的iso值。
	public static String getIsoValue(int position){
		// 0,1,2,...      ->100,200,400,...
		int iso = (int) Math.pow(2, position+1-1)*100;	
		return String.valueOf(iso);
	}
	
	// 获取曝光时间对应的角度。
	public static int getAngleFromExposureTime(float ExposureTime) {
		// ExposureTime is in milliseconds here. The angle rounds up to the next multiple of 30 and
		// is capped at 360. For example, at 25 fps 15 ms gives 135, which becomes 150, while 20 ms
		// gives exactly 180.
		int angle = (int) (CameraControlManage.mFps * ExposureTime * 360 / 1000);
		if(angle % 30 == 0){
			angle = (angle / 30 ) * 30;
		}else{
			angle = (angle / 30 + 1) * 30;
		}
		if(angle > 360){
			angle = 360;
		}
		return angle;
	}
	
	// 获取对应位置快门角度。
	public static String getShutterAngle(int position) {
		// Position 0 shows 30°, and 11 shows 360°.
		int angle = (position + 1) * 30;
		return String.valueOf(angle) + "°";
	}

	/**
	 * For example, 3725 gives 01:02:05. Hours are not wrapped, so they can exceed two digits.
	 */
	public static String FormatTime(int seconds) {
		return String.format("%02d:%02d:%02d",
				seconds / 3600,(seconds / 60) % 60,
				seconds % 60);
	}
	
	/**
	 * Parses the part after the first underscore, so "A_12_b" gives 12. It is 0 when there is no
	 * name or no underscore, and non-numeric text throws NumberFormatException.
	 */
	public static int getLocalUpdateVersionCode(){
		int LocalVersionCode = 0;
		String strUpdateVersion = FileManager.getInstance().getUpdatePackFileName();
		if(strUpdateVersion != null && strUpdateVersion.length() > 0){
			String[] temp = strUpdateVersion.split("_");
			if(temp.length > 1){
				LocalVersionCode = Integer.parseInt(temp[1]);
			}
		}
		return LocalVersionCode;
	}
	
	/**
	 * Returns null if the asset cannot be opened; the caller must close the stream.
	 */
	public static InputStream getForcedUpdateInputStream(){
		InputStream input = null;
		try {
			input = mContext.getAssets().open("Y1AU_95_.yak");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return input;
	}
	/**
	 * True for large and xlarge screen layouts.
	 */
	public static boolean isPad() {  
	    return (mContext.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) 
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	} 
	
	/**
	 * Reads PARAMETER_MODE from the private SETTING_MODE preferences, falling back to
	 * Constans.ALWAYS_ASK when unset.
	 */
	public static int getDefaultParameterMode(){
		int mode = 0;
		SharedPreferences settings = mContext.getSharedPreferences("SETTING_MODE",
				Context.MODE_PRIVATE);
		if(settings != null){
			mode = settings.getInt("PARAMETER_MODE", Constans.ALWAYS_ASK);
		}
		return mode;
	}
	
	public static void setDefaultParameterMode(int mode){
		SharedPreferences settings = mContext.getSharedPreferences("SETTING_MODE",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PARAMETER_MODE", mode);
		// commit writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	}
	
	// 获取图片加载options
	public static DisplayImageOptions getListOptions(){
		// Uses one placeholder for loading, empty URI and failure. Caching is on disk only, and
		// RGB_565 uses two bytes per pixel. Loading waits 100 ms and then fades in over 100 ms.
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(R.mipmap.rotate_photo)
		.showImageForEmptyUri(R.mipmap.rotate_photo).showImageOnFail(R.mipmap.rotate_photo).cacheInMemory(false)
		.cacheOnDisc(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).delayBeforeLoading(100).resetViewBeforeLoading(true)
		.displayer(new FadeInBitmapDisplayer(100)).build();
	}
	
	/**
	 * Any locale string containing zh_ or zh- maps to "CN", e.g. zh_TW. Every other locale maps to
	 * "US".
	 */
	public static String getLanguageCode(){
        String strLanguageCode = Locale.getDefault().toString();
        LogU.d("abcd===strLanguageCode====="+strLanguageCode);
        if(strLanguageCode.toLowerCase().contains("zh_") || strLanguageCode.toLowerCase().contains("zh-")){
        	strLanguageCode = "CN";
        }else{
        	strLanguageCode = "US";
        }
        return strLanguageCode;
    }
}
