/*
 * Holds one camera-list row. The icon value and name are fixed at construction. The missing-IP
 * flag and its text can change later and start out false and empty.
 */
package com.sydalix.controller.model.bean;

/**
 * 相机列表一行的数据：图标、名称(SN)，以及缺少IP的镜头提示
 */
public class CameraDataInfo {
    private int icon;
    private String name;
    /**
     * True when some lenses of this camera have no IP; mNoIpText then lists them, e.g. "#2,#5".
     */
    private boolean existNoIP = false;
    /**
     * Starts empty, and the flag and text are set separately. A row therefore shows no missing
     * lenses until both setters have been called.
     */
    private String mNoIpText = "";

    public CameraDataInfo(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public boolean isExistNoIP() {
        return existNoIP;
    }

    public void setExistNoIP(boolean existNoIP) {
        this.existNoIP = existNoIP;
    }

    public String getmNoIpText() {
        return mNoIpText;
    }

    public void setmNoIpText(String mNoIpText) {
        this.mNoIpText = mNoIpText;
    }
}
