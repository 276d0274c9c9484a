/*
 * Loads the SD card file lists of six cameras for one of three modes (video, JPG photo or DNG
 * photo) and groups the files into folders for the view. LoadData first asks every camera for its
 * file count, and each count reply goes through revData to request one page of up to 100 names.
 * loadMore requests the next page from each camera using the stored counts. Page replies are split
 * into entries keyed by their first 13 characters and stored in a per-mode map and a per-mode
 * folder name list. RequsetCount, PracticalCount and WaitCameraCount decide when loadComplete
 * reports the loaded count, and setSelectItem hands a chosen folder's files to SDDataUtil.
 */
package com.sydalix.controller.presenter.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.controller.view.callback.activity.SDContentCallBack;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processing file folder list related processing
 * File folder interface Presenter layer
 */

public class SDContentPresenter {
    /**
     * The timeout is armed only by loadMore, not by LoadData.
     */
    private static final int CHECK_TIME_OUT = 2;
    private final int MAX_REQUST_COUNT = 200;
    /**
     * These are count-query command ids, and revData matches them against the cmd the callback
     * receives. The JPG and DNG values also serve as the photo mode flag in the request and save
     * methods.
     */
    private final int GET_PHOTO_JPG_COUNT = 100;
    private final int GET_PHOTO_DNG_COUNT = 101;
    private final int GET_VIDEO_COUNT = 102;
    /**
     * These are the public mode values for setCurFileMode. mCurFileMode starts at VIDEO_MODE, so
     * the first LoadData loads videos.
     */
    public static final int VIDEO_MODE = 0;
    public static final int PHOTO_JPG_MODE = 1;
    public static final int PHOTO_DNG_MODE = 2;

    /**
     * These are page-query command ids, and revData uses them to decide which list a FileList
     * reply belongs to.
     */
    private final int GET_JPG_PHOTO = 103;
    private final int GET_DNG_PHOTO = 104;
    private final int GET_VIDEO = 105;

    private Context mContext = null;
    private SDContentCallBack mCallBack = null;
    /**
     * Each array is indexed by camera number minus one. loadMore reuses these totals without
     * asking the cameras again.
     */
    private int[] aPhotoJpgCount = {0,0,0,0,0,0};//A JPG photo count record array
    private int[] aPhotoDngCount = {0,0,0,0,0,0};//Array of DNG photo count records

    private int[] aVideoCount = {0,0,0,0,0,0};//Array of video count records

    private DataManager mDataManager = null;
    /**
     * Each map links a folder key to the list of file entries in that folder, and the constructor
     * gives each map a reversed key order.
     */
    private Map<String, Object> mListJPGPhoto = null;
    private Map<String, Object> mListDNGPhoto = null;
    private Map<String, Object> mListVideo = null;

    /**
     * These lists keep folder keys in the order they are first seen, not sorted. The view reads
     * them through the getters, and setSelectItem indexes them.
     */
    private List<String> mlistPhotoJpgFolderName = null;
    private List<String> mlistVideoFolderName = null;
    private List<String> mlistPhotoDngFolderName = null;

    private int mCurIndex = -1;//Mode when the record currently selected file, this variable corresponds to the three sets each as a list of entries
    /**
     * Page n covers positions n*100 to n*100+99, and each page index advances only in loadMore.
     */
    private int mCurPhotoJpgIndex = 0; //Record the current feedback number JPG photos
    private int mCurPhotoDngIndex = 0; //To record the current feedback number DNG photos
    private int mCurVideoIndex = 0; //The current feedback record number video
    private int mCurFileMode = 0;   //File mode, including video, photo file mode
    /**
     * A value of -1 means that no page was requested at all.
     */
    private int LoadFileCount = 0;//Number of files loaded
    //get_count counter
    private int RequsetCount = 0;//Requset quantity
    /**
     * Loading is complete when parsed pages (PracticalCount) equal requested pages (RequsetCount)
     * and no camera is left to handle (WaitCameraCount).
     */
    private int PracticalCount = 0;//Requset Actual quantity
    /**
     * Cameras whose page is not requested yet: LoadData waits for their count replies, loadMore
     * requests all six at once. Loading is complete only when this is 0 as well.
     */
    private int WaitCameraCount = 0;
    /**
     * Created on the constructing thread. CHECK_TIME_OUT is the load timeout, which ends loading
     * with whatever has arrived.
     */
    private Handler mHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case CHECK_TIME_OUT:
                    loadComplete();
                    break;
            }
        }
    };
    public SDContentPresenter(Context context, SDContentCallBack Callback) {
        mContext = context;
        mCallBack = Callback;

        //The following three lists are reversed
        mListJPGPhoto = new TreeMap<>(new Comparator<String>() {
            public int compare(String first, String second) {
                return second.compareTo(first);
            }
        });

        mListVideo = new TreeMap<String, Object>(new Comparator<String>() {
            public int compare(String first, String second) {
                return second.compareTo(first);
            }
        });

        mListDNGPhoto = new TreeMap<>(new Comparator<String>() {
            public int compare(String first, String second) {
                return second.compareTo(first);
            }
        });

        if (mlistPhotoJpgFolderName == null) {
            mlistPhotoJpgFolderName = new ArrayList<String>();
        }
        if (mlistPhotoDngFolderName == null) {
            mlistPhotoDngFolderName = new ArrayList<String>();
        }
        if (mlistVideoFolderName == null) {
            mlistVideoFolderName = new ArrayList<String>();
        }
        mDataManager = DataManager.getInstance();
        // initData starts loading at once, so the maps, the lists and mDataManager must be set up
        // before this call.
        initData();

    }

    private void initData() {
        LoadData();
    }

    /**
     * Request video/image list data,Start loading
     *
     */
    public void LoadData(){
        // WaitCameraCount starts at 6 because each count reply reaches a page request method,
        // which decrements it once.
        LoadFileCount = 0;
        RequsetCount = 0;
        PracticalCount = 0;
        WaitCameraCount = 6;
        for(int i=1; i<7; i++){
            LoadFileCount = 0;
            if(mCurFileMode == VIDEO_MODE){
                getVedioCount(i);
            }else if(mCurFileMode == PHOTO_JPG_MODE){
                getPhotoCount(i, GET_PHOTO_JPG_COUNT, GET_PHOTO_JPG_COUNT);
            }else if(mCurFileMode == PHOTO_DNG_MODE) {
                getPhotoCount(i, GET_PHOTO_DNG_COUNT, GET_PHOTO_DNG_COUNT);
            }
        }
    }


    /**Asynchronous via listener feedback
     * Parse the data and save it.
     * @param deviceid Device ID
     * @param CMD Command ID
     * @param s  returned data
     */
    private void revData(int deviceid,int CMD,String s){
        try{
            JSONObject jsonObject = new JSONObject(s);
            switch (CMD){
                case GET_PHOTO_JPG_COUNT:
                case GET_PHOTO_DNG_COUNT:
                    int photoCameraIndex = 0;
                    // Camera numbers start at 1 and become array indexes by subtracting one. A
                    // device id of 0 or less falls back to index 0.
                    if (deviceid > 0) {
                        photoCameraIndex = deviceid - 1;
                    }
                    int PhotoCount = jsonObject.getInt("PhotoTotalNum");
                    int PhotoMode;
                    if(CMD == GET_PHOTO_JPG_COUNT) {
                        PhotoMode = GET_PHOTO_JPG_COUNT;
                        aPhotoJpgCount[photoCameraIndex] = PhotoCount;
                    }else{
                        PhotoMode = GET_PHOTO_DNG_COUNT;
                        aPhotoDngCount[photoCameraIndex] = PhotoCount;
                    }
                    // The stored total is used at once to request the current page from the same
                    // camera.
                    requestPhotoData(photoCameraIndex+1,PhotoMode);
                    break;
                case GET_JPG_PHOTO:
                    // FileList is a comma-separated string of entries, and savePhotoData receives
                    // the count command id as its mode flag.
                    String strPhotoJpgList = jsonObject.getString("FileList");
                    savePhotoData(strPhotoJpgList,GET_PHOTO_JPG_COUNT);
                    break;
                case GET_DNG_PHOTO:
                    String strPhotoDngList = jsonObject.getString("FileList");
                    savePhotoData(strPhotoDngList, GET_PHOTO_DNG_COUNT);
                    break;
                case GET_VIDEO_COUNT:
                    int videoCameraIndex = 0;
                    if (deviceid > 0) {
                        videoCameraIndex = deviceid - 1;
                    }
                    int VideoCount = jsonObject.getInt("VideoTotalNum");
                    aVideoCount[videoCameraIndex] = VideoCount;
                    requestVedioData(videoCameraIndex + 1);
                    break;
                case GET_VIDEO:
                    String strVedioList = jsonObject.getString("FileList");
                    saveVideoData(strVedioList);
                    break;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the selected folder from the list of the current mode
     */
    public void delFolderName(){
        // Only the folder name at mCurIndex is removed, and the folder's map entry stays.
        // mCurIndex is set by setSelectItem.
        if(mCurFileMode == VIDEO_MODE){
            mlistVideoFolderName.remove(mCurIndex);
            mCallBack.refreshVideoData();
        }else if(mCurFileMode == PHOTO_JPG_MODE){
            mlistPhotoJpgFolderName.remove(mCurIndex);
            mCallBack.refreshJpgPhotoData();
        }else if(mCurFileMode == PHOTO_DNG_MODE){
            mlistPhotoDngFolderName.remove(mCurIndex);
            mCallBack.refreshDngPhotoData();
        }
    }

    /**
     * Set the working mode
     * @param CurFileMode
     */
    public void setCurFileMode(int CurFileMode){
        mCurFileMode = CurFileMode;
        // A mode whose folder list is already filled is not reloaded, so switching back shows the
        // cached folders. An empty list starts a full LoadData with fresh counters.
        if(mCurFileMode == VIDEO_MODE){
            if(mlistVideoFolderName.size() <= 0){
                LoadData();
            }
        }else if(mCurFileMode == PHOTO_JPG_MODE){
            if(mlistPhotoJpgFolderName.size() <= 0){
                LoadData();
            }
        }else if(mCurFileMode == PHOTO_DNG_MODE){
            if(mlistPhotoDngFolderName.size() <= 0){
                LoadData();
            }
        }
    }

    /**
     * Save the queried video file
     * @param RevData
     */
    private void saveVideoData(String RevData){
        // A list of two characters or fewer is ignored entirely and does not advance
        // PracticalCount. Otherwise the final character is dropped and the rest is split on
        // commas.
        if (RevData.length() > 2) {
            String str = RevData.substring(0, RevData.length() - 1);
            String[] astr = str.split(",");

            for (int i = 0; i < astr.length; i++) {
                // The first 13 characters form the folder key. Entries that share a key are
                // collected in one list, and each new key is appended to the folder name list
                // once. An entry shorter than 13 characters makes substring throw.
                String key = astr[i].substring(0, 13);
                if (!mListVideo.containsKey(key)) {
                    List<String> listFile = new ArrayList<String>();
                    listFile.add(astr[i]);
                    mListVideo.put(key, listFile);
                    mlistVideoFolderName.add(key);
                } else {
                    List<String> listFile = (List<String>) mListVideo.get(key);
                    listFile.add(astr[i]);
                }
                // This counts file entries, not folders.
                LoadFileCount++;
            }
            mCallBack.refreshVideoData();
            // Completion also needs every camera handled, so a page that arrives before the last
            // count reply does not end loading early.
            PracticalCount ++;
            if(PracticalCount == RequsetCount && WaitCameraCount == 0){
                loadComplete();
            }
        }
    }

    /**
     * Save the queried photo file
     *
     * @param RevData
     */
    private void savePhotoData(String RevData,int PhotoMode) {
        int len = RevData.length();
        if (len > 0) {
            // len is already known to be positive here, so the last character is always dropped,
            // just as for videos.
            String str = len > 0?RevData.substring(0, RevData.length() - 1):RevData;
            String[] astr = str.split(",");

            for (int i = 0; i < astr.length; i++) {
                String key = astr[i].substring(0, 13);
                if(PhotoMode == GET_PHOTO_JPG_COUNT) {
                    if (!mListJPGPhoto.containsKey(key)) {
                        List<String> listFile = new ArrayList<String>();
                        listFile.add(astr[i]);
                        mListJPGPhoto.put(key, listFile);
                        mlistPhotoJpgFolderName.add(key);
                    } else {
                        List<String> listFile = (List<String>) mListJPGPhoto.get(key);
                        listFile.add(astr[i]);
                    }
                }else {
                    if (!mListDNGPhoto.containsKey(key)) {
                        List<String> listFile = new ArrayList<String>();
                        listFile.add(astr[i]);
                        mListDNGPhoto.put(key, listFile);
                        mlistPhotoDngFolderName.add(key);
                    } else {
                        List<String> listFile = (List<String>) mListDNGPhoto.get(key);
                        listFile.add(astr[i]);
                    }
                }
                LoadFileCount++;
            }
            // Only the view list for this photo mode is refreshed.
            if(PhotoMode == GET_PHOTO_JPG_COUNT) {
                mCallBack.refreshJpgPhotoData();
            }else{
                mCallBack.refreshDngPhotoData();
            }
            PracticalCount++;
            if(PracticalCount == RequsetCount && WaitCameraCount == 0){
                loadComplete();
            }
        }
    }

    public List<String> getListJPGPhoto() {
        return mlistPhotoJpgFolderName;
    }

    public List<String> getListDngPhoto(){
        return mlistPhotoDngFolderName;
    }

    public List<String> getListVideo() {
        return mlistVideoFolderName;
    }

    /**
     * Get a photo list from a camera
     *
     * @param deviceId
     */
    private void requestPhotoData(int deviceId,int PhotoMode) {
        int MaxPos;
        int StartPos;
        int requestPhotoMode;
        int requestCmd;
        // The JPG and DNG branches differ only in the stored totals, the page index and the
        // command ids they use.
        if(PhotoMode == GET_PHOTO_JPG_COUNT) {
            MaxPos = aPhotoJpgCount[deviceId - 1];
            StartPos = mCurPhotoJpgIndex * 100;
            requestPhotoMode = GET_PHOTO_JPG_COUNT;
            requestCmd = GET_JPG_PHOTO;
        }else{
            MaxPos = aPhotoDngCount[deviceId - 1];
            StartPos = mCurPhotoDngIndex * 100;
            requestPhotoMode = GET_PHOTO_DNG_COUNT;
            requestCmd = GET_DNG_PHOTO;
        }
        int EndPos = StartPos + 99;
        // The camera counts as handled whether or not a page is requested.
        WaitCameraCount--;

        // For example, with 150 files, page 0 covers 0 to 99. Page 1 starts with EndPos 199, which
        // is cut to 100 + 150 % 100 = 150. Page 2 starts at 200, which is at least 150, so EndPos
        // is 0 and nothing is requested. With 0 files, nothing is ever requested.
        if (MaxPos <= StartPos) {
            EndPos = 0;
        } else if (MaxPos < EndPos) {
            EndPos = StartPos + MaxPos % 100;
        }
        // RequsetCount is raised before sending, so the completion check below waits for this
        // page's reply.
        if (EndPos != 0) {
            RequsetCount++;
            mDataManager.getSdPhotoContentById(deviceId, StartPos, EndPos, new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response, int deviceId, int cmd) {
                    revData(deviceId,cmd,s);
                }
            }, requestPhotoMode,requestCmd);
        }

        // Once every camera is handled and all requested pages have arrived, loading is complete.
        // If no page was requested, -1 tells the view that nothing was loaded.
        if(WaitCameraCount == 0 && PracticalCount == RequsetCount){
            if(RequsetCount == 0)
                LoadFileCount = -1;
            loadComplete();
        }
    }

    /**
     * Removing a pending timeout keeps it from firing later and reporting a second time.
     */
    private void loadComplete(){
        if(mHandler.hasMessages(CHECK_TIME_OUT))
            mHandler.removeMessages(CHECK_TIME_OUT);
        mCallBack.loadComplete(LoadFileCount);
    }

    /**
     * Load more video/graphic list data
     *
     */
    public void loadMore(){
        // The counters reset as in LoadData, but no count queries are sent. All six cameras are
        // handled in the loop below, and each one decrements WaitCameraCount once.
        LoadFileCount = 0;
        RequsetCount = 0;
        PracticalCount = 0;
        WaitCameraCount = 6;
        if(mCurFileMode == VIDEO_MODE){
            // Only the current mode's page index advances, and the other modes keep their place.
            mCurVideoIndex++;
        }else if(mCurFileMode == PHOTO_JPG_MODE){
            mCurPhotoJpgIndex++;
        }else if(mCurFileMode == PHOTO_DNG_MODE){
            mCurPhotoDngIndex++;
        }
        // After 10 seconds the timeout calls loadComplete with whatever has arrived, unless
        // loading has completed first.
        mHandler.sendEmptyMessageDelayed(CHECK_TIME_OUT,10000);
        for(int i=1; i<7; i++){
            if(mCurFileMode == VIDEO_MODE){
                requestVedioData(i);
            }else if(mCurFileMode == PHOTO_JPG_MODE){
                requestPhotoData(i,GET_PHOTO_JPG_COUNT);
            }else if(mCurFileMode == PHOTO_DNG_MODE){
                requestPhotoData(i,GET_PHOTO_DNG_COUNT);
            }
        }
    }

    /**
     * Request the next page of the video list from a camera
     *
     * @param deviceId Device ID
     */
    private void requestVedioData(int deviceId) {
        // The paging works as in requestPhotoData, using mCurVideoIndex and aVideoCount. For
        // example, with 30 videos, page 0 becomes 0 to 30 and page 1 requests nothing.
        int StartPos = mCurVideoIndex * 100;
        int EndPos = StartPos + 99;
        int MaxPos = aVideoCount[deviceId - 1];
        WaitCameraCount--;

        if (MaxPos <= StartPos) {
            EndPos = 0;
        } else if (MaxPos < EndPos) {
            EndPos = StartPos + MaxPos % 100;
        }
        if (EndPos != 0) {
            RequsetCount++;
            mDataManager.getSdVideoContentById(deviceId, StartPos, EndPos, new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response, int deviceId, int cmd) {
                    revData(deviceId,cmd,s);
                }
            },GET_VIDEO);
        }
        // If no camera had anything left for this page, LoadFileCount becomes -1 and loading
        // completes at once.
        if(WaitCameraCount == 0 && PracticalCount == RequsetCount){
            if(RequsetCount == 0)
                LoadFileCount = -1;
            loadComplete();
        }
    }


    /**
     * Gets the number of photos on a camera
     *
     * @param deviceId Device ID
     */
    private void getPhotoCount(int deviceId,int PhotoMode,int RequestCmd) {
        // LoadData passes the same count command id as both PhotoMode and RequestCmd, and revData
        // later receives it as cmd.
        mDataManager.getSdPhotoCountById(deviceId, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response, int deviceId, int cmd) {
                revData(deviceId,cmd,s);
            }
        },PhotoMode,RequestCmd);
    }

    /**
     * Gets the number of videos on a camera
     * @param deviceId Device ID
     */
    private void getVedioCount(int deviceId) {
        mDataManager.getSdVedioCountById(deviceId, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response, int deviceId, int cmd) {
                revData(deviceId, cmd, s);
            }
        },GET_VIDEO_COUNT);
    }

    /**
     * Set which Item at the current pointer
     *
     * @param index The serial number of the location
     */
    public void setSelectItem(int index) {
        // The index is stored before the range check, so delFolderName uses it even when no folder
        // was found here.
        mCurIndex = index;
        String FolderName = "";
        List<String> FileList = null;
        if(mCurFileMode == VIDEO_MODE) {
            if (index < mlistVideoFolderName.size()) {
                FolderName = mlistVideoFolderName.get(index);
                FileList = (List<String>) mListVideo.get(FolderName);
            }
        }else if(mCurFileMode == PHOTO_JPG_MODE){
            if(index < mlistPhotoJpgFolderName.size()) {
                FolderName = mlistPhotoJpgFolderName.get(index);
                FileList = (List<String>) mListJPGPhoto.get(FolderName);
            }
        }else if(mCurFileMode == PHOTO_DNG_MODE){
            if(index < mlistPhotoDngFolderName.size()) {
                FolderName = mlistPhotoDngFolderName.get(index);
                FileList = (List<String>) mListDNGPhoto.get(FolderName);
            }
        }

        // An index outside the current list does nothing. The chosen folder and its files are
        // always stored as the current selection. A folder of six files or fewer also becomes the
        // target list that FileActivityPresenter reads, and the file page opens directly; a larger
        // folder opens the folder page instead.
        if (FileList != null) {
            SDDataUtil.getInstance().setCurFolderName(FolderName);
            SDDataUtil.getInstance().setCurSelectFileList(FileList);
            if (FileList.size() <= 6) {
                SDDataUtil.getInstance().setTargetFileList(FileList);
                SDDataUtil.getInstance().setTargetFolderName(FolderName);
                mCallBack.startFileActivity();
            } else {
                mCallBack.startFolderActivity();
            }
        }
    }

}
