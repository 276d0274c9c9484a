/*
 * Chooses the transport-specific CameraControlApi from the communication mode held in
 * GlobalSettings at the moment of the call.
 */
package com.sydalix.controller.model;

import android.content.Context;

import com.sydalix.controller.util.GlobalSettings;

public class CameraControlFactory {

    /**
     *
     * @param context 上下文
     * @param callback 回调
     * @param CmdMode 指令类型
     * @return
     */
    public static CameraControlApi getCameraControl(Context context,CameraDataCallBack callback, byte CmdMode) {
        CameraControlApi CameraControl = null;
        switch (GlobalSettings.getInstance().getCommunicationMode()) {
            case GlobalSettings.WIFI_MODE:
                // Wi-Fi ignores the caller's CmdMode and passes 0; only Bluetooth receives it.
                CameraControl = new WifiControlService(context, callback, 0);
                break;
            case GlobalSettings.BULETOOTH_MODE:
                CameraControl = new BuletoothControlService(context, callback,CmdMode);
                break;
            // Any other mode falls through, and the method returns null.
            default:
                break;

        }
        return CameraControl;
    }
}
