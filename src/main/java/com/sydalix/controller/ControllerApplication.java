/*
 * Runs at each process start: it prepares Util with the application context, optionally takes the
 * update server from a system property, then starts one update check.
 */
package com.sydalix.controller;

import android.app.Application;

import com.sydalix.controller.model.update.BaseModelManager;
import com.sydalix.controller.model.update.CheckUpdate;
import com.sydalix.controller.util.Util;

/**
 * 应用入口：初始化工具类，并在启动时检查一次固件更新（ConnectModeActivity 显示提示）
 */
public class ControllerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // FileManager reaches the context through Util, so this call must come before any file
        // access.
        Util.init(this);
        // 更新服务器地址可由设置 update.server 指定
        String server = System.getProperty("update.server");
        if (server != null) {
            BaseModelManager.setServerUrl(server);
        }
        CheckUpdate.getInstance(this).checkUpdate();
    }
}
