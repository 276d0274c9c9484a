/*
 * Bundles the encoding parameters, control settings and app switch mode into one object. Each is
 * created up front, so none starts as null, and toString prints the three in turn.
 */
package com.sydalix.controller.model.dbase;

import com.sydalix.controller.model.bean.camera.setting.AppSwitchMode;
import com.sydalix.controller.model.bean.camera.setting.CtrlSetting;
import com.sydalix.controller.model.bean.camera.setting.EncodeParm;

public class TemplateStruct {
    public EncodeParm EncodeParm = new EncodeParm();
    public CtrlSetting CtrlSetting = new CtrlSetting();
    public AppSwitchMode AppSwitchMode = new AppSwitchMode();
    @Override
    public String toString() {
        return "TemplateStruct{" + "AppSwitchMode=" + AppSwitchMode
                + ", CtrlSetting=" + CtrlSetting + ", EncodeParm=" + EncodeParm
                + '}';
    }
}
