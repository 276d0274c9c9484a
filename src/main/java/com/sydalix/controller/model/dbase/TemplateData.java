/*
 * Holds one template_table row in memory, with one public field per column; dbaseManager fills it
 * by column index and writes it back with bound parameters. Initial values such as Fps 30 and
 * VideoBitrate 60 stay only when no row value replaces them. A name ending in DEF_TEMPLATE_SUFFIX
 * marks a device's default template, which is kept apart from the user list.
 */
package com.sydalix.controller.model.dbase;

import com.sydalix.controller.util.CameraManager;

public class TemplateData {
    public static final String DEFAULT_TEMPLATE = "%s_DEF";
    public static final String DEF_TEMPLATE_SUFFIX = "_DEF";
    public int id = 0;
    public String TemplateName = "";
    public int shootMode = 0;
    public int CameraMode = CameraManager.OBSIDIANS;
    public String PictureProfile = "";
    public String PhotoFormat = "";
    public String VideoSize = "";
    public int Fps = 30;
    public int VideoBitrate = 60;
    public String VideoCodec = "";
    public int TimeLapse = 0;
    public String AllISP = "";
    @Override
    public String toString() {
        return "TemplateData{" + "id="
                + id + ", TemplateName='" + TemplateName + '\'' + ", shootMode="
                + shootMode + ", CameraMode=" + CameraMode + ", PictureProfile='"
                + PictureProfile + '\'' + ", PhotoFormat='"
                + PhotoFormat + '\'' + ", VideoSize='" + VideoSize + '\''
                + ", VideoBitrate=" + VideoBitrate + ", VideoCodec='" + VideoCodec
                + '\'' + ", TimeLapse=" + TimeLapse + ", AllISP='" + AllISP
                + '\'' + '}';
    }
}
