/*
 * JSON request bodies filled in with String.format. DataManager gets them by implementing this
 * interface, and each %d or %s must receive an argument of the matching type, in order.
 */
package com.sydalix.controller.model.http;

public interface UrlConstants {

    String RequestVedio =    "{\"Device\":{\"DeviceID\":%d,\"Get\":{\"FileList\":{\"VideoList\":{\"StartIndex\":%d,\"EndIndex\":%d}}}}}";
    String RequestPhoto =    "{\"Device\":{\"DeviceID\":%d,\"Get\":{\"FileList\":{\"PhotoList\":{\"Type\":\"%s\",\"StartIndex\":%d,\"EndIndex\":%d}}}}}";
    String RequestPhotoCount = "{\"Device\":{\"DeviceID\":%d,\"Get\":{\"FileList\":{\"PhotoTotalNum\":\"%s\"}}}}";
    String RequestVedioCount = "{\"Device\":{\"DeviceID\":%d,\"Get\":{\"FileList\":{\"VideoTotalNum\":null}}}}";
    /**
     * Takes one integer and two strings.
     */
    String MituCaseMsg    = "dev_Obsidian_%d_%s_%s" ;
    String Get_MituCase   = "{\"Device\":{\"Get\":{\"ProductInfo\":{\"DeviceInfo\":\"\"}}}}";
    String Delete_file =  "{\"Device\":{\"DeviceID\":%d,\"Ctrl\":{\"FileManager\":{\"Del\":\"%s\"}}}}";
}
