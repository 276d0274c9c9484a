/*
 * Keeps one lazily created store for SD-card browsing: photo names keyed by camera device id, plus
 * the selected and target file lists and their folder names. The lists and names are only held for
 * other callers, except in deleteFilebyName. That method removes a file from both lists by
 * matching the first space-separated token of each entry.
 */
package com.sydalix.controller.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDDataUtil {
    /**
     * Key prefix: device id 3 becomes key CMA3, so each device holds one photo name and a later
     * put replaces it.
     */
    public static String CAM_PHOTO_KEY = "CMA";
    private Map<String, String> listPhotoDownloadNameMap = null;//拍照到SD的PhotoName列表
    private List<String> mCurSelectFileList = null;
    private List<String> mTargetFileList = null;
    private String mCurFolderName = "";
    private String mTargetFolderName = "";

    private static SDDataUtil instance = null;

    private SDDataUtil() {
        if (listPhotoDownloadNameMap == null) {
            listPhotoDownloadNameMap = new HashMap<String, String>();
        }
    }

    public static SDDataUtil getInstance() {
        if (instance == null) {
            instance = new SDDataUtil();
        }
        return instance;
    }

    /**
     * Builds an HTTP download address on port 8080 from CameraManager's lens IP, or returns an
     * empty string when that IP is null.
     */
    public static String getCaneraDownloadUrl(int index) {
        String strUrl = "";
        if (CameraManager.getLensIp(index) != null)
            strUrl = "http://" + CameraManager.getLensIp(index) + ":8080/download/";
        return strUrl;
    }

    /**
     * Number of stored photo names; getPhotoSize returns the same count.
     */
    public int getPhotoCount() {
        int Count = 0;
        if (listPhotoDownloadNameMap != null) {
            Count = listPhotoDownloadNameMap.size();
        }
        return Count;
    }

    public void resetData() {
        if (listPhotoDownloadNameMap != null) {
            listPhotoDownloadNameMap.clear();
        }
    }

    public int getPhotoSize() {
        int Size = 0;
        if (listPhotoDownloadNameMap != null) {
            Size = listPhotoDownloadNameMap.size();
        }
        return Size;
    }

    /**
     * Returns null when no name is stored for that device.
     */
    public String getPhotoNameByCmdId(int deviceId) {
        String PhotoName = null;
        String key = CAM_PHOTO_KEY + deviceId;
        if (listPhotoDownloadNameMap.containsKey(key)) {
            PhotoName = listPhotoDownloadNameMap.get(key);
        }
        return PhotoName;
    }

    public void PutPhotoNameByCmdId(int deviceId, String PhotoName) {
        String key = CAM_PHOTO_KEY + deviceId;
        listPhotoDownloadNameMap.put(key, PhotoName);
    }

    public List<String> getTargetFileList() {
        return mTargetFileList;
    }

    public void setTargetFileList(List<String> mTargetFileList) {
        this.mTargetFileList = mTargetFileList;
    }

    public List<String> getCurSelectFileList() {
        return mCurSelectFileList;
    }

    public void setCurSelectFileList(List<String> mCurSelectFileList) {
        this.mCurSelectFileList = mCurSelectFileList;
    }

    public String getCurFolderName() {
        return mCurFolderName;
    }

    public void setCurFolderName(String mCurFolderName) {
        this.mCurFolderName = mCurFolderName;
    }

    public String getTargetFolderName() {
        return mTargetFolderName;
    }

    public void setTargetFolderName(String mTargetFolderName) {
        this.mTargetFolderName = mTargetFolderName;
    }

    /**
     * Both lists must be set first, since neither is null-checked. Entries compare by the text
     * before the first space, e.g. entry "A.JPG 2MB" matches "A.JPG". Only the first match per
     * list is removed, and breaking right after the remove keeps the loop from stepping over the
     * shifted next element.
     */
    public void deleteFilebyName(String FileName) {
        int i;
        for (i = 0; i < mCurSelectFileList.size(); i++) {
            String[] aTarget = mCurSelectFileList.get(i).split(" ");
            String Target = "";
            if (aTarget.length > 0) {
                Target = aTarget[0];
            }
            if (FileName.equals(Target)) {
                mCurSelectFileList.remove(i);
                break;
            }
        }

        for (i = 0; i < mTargetFileList.size(); i++) {
            String[] aTarget = mTargetFileList.get(i).split(" ");
            String Target = "";
            if (aTarget.length > 0) {
                Target = aTarget[0];
            }
            if (Target.equals(FileName)) {
                mTargetFileList.remove(i);
                break;
            }
        }
    }
}
