/*
 * Base screen that keeps the shared heartbeat running only while the screen is in the foreground
 * and the app is in Wi-Fi mode, and deletes cached photo files whenever a subclass instance is
 * destroyed.
 */
package com.sydalix.controller.view.activity;

import android.app.Activity;

import com.sydalix.controller.model.HeartBeat;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.GlobalSettings;

public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
            HeartBeat.getInstance(this).startHeartBeat();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (GlobalSettings.getInstance().getCommunicationMode() == GlobalSettings.WIFI_MODE) {
            HeartBeat.getInstance(this).stopHeartBeat();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        FileManager.getInstance().delPhotoCacheFile();
        super.onDestroy();
    }
}
