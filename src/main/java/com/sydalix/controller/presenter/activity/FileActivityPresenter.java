/*
 * Holds the selectable list of files that the view shows for download or deletion, built once at
 * construction from SDDataUtil's target file list. Each entry of that list is a name and a byte
 * size separated by a space; setData sorts the entries and turns each one into an SDFormatInfo
 * item. The selection methods flip the SelectState flags and keep bAll in step, then tell the view
 * to relabel the select button and redraw the list. downloadFile and deleteFile act only on the
 * selected items, and they pick the camera for each file from a two-digit field inside its name.
 */
package com.sydalix.controller.presenter.activity;

import android.content.Context;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.camera.setting.SDFormatInfo;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.activity.FileActivityCallBack;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download SD file list display page presenter class
 */

public class FileActivityPresenter {
    private Context mContext = null;
    private FileActivityCallBack mCallBack = null;

    private List<String> mListFileName = null;
    private List<SDFormatInfo> mData = null;
    private Map<String, Object> mListFileData = null;
    private DataManager mDataManager = null;

    /**
     * True while at least one item is unselected, so the select button offers "all". False once
     * every item is selected, and the button then offers invert. Starts true, with nothing
     * selected.
     */
    private boolean bAll = true;


    /**
     * The target list is read only once, here, so later changes to SDDataUtil's list are not
     * picked up by this presenter.
     */
    public FileActivityPresenter(Context context,FileActivityCallBack CallBack) {
        mContext = context;
        mCallBack = CallBack;
        initData();
    }

    private void initData() {
        mDataManager = DataManager.getInstance();
        mData = new ArrayList<SDFormatInfo>();
        this.setData(SDDataUtil.getInstance().getTargetFileList());
    }

    /**
     * Whether the select button is ALL,ALL:true
     */
    public boolean isAll(){
        return bAll;
    }

    /**
     * @param Position
     * Set the selected state according to the item
     */
    public void setSelect(int Position) {
        // Toggles one item. Unselecting always leaves an unselected item, so bAll becomes true
        // directly. Selecting rescans the whole list, and bAll stays false only if no unselected
        // item is left.
        if (mData.get(Position).SelectState) {
            mData.get(Position).SelectState = false;
            bAll = true;
        } else {
            mData.get(Position).SelectState = true;
            bAll = false;
            for(int i =0; i < mData.size(); i++){
                if(!mData.get(i).SelectState){
                    bAll = true;
                }
            }
        }
        refreshAll();
        mCallBack.notifyData();
    }

    /**
     * Every selection change calls this before notifyData, so the button label and the list
     * refresh together.
     */
    private void refreshAll(){
        if(bAll){
            mCallBack.refershSelectButton(Util.getStringById(R.string.str_all));
        }else{
            mCallBack.refershSelectButton(Util.getStringById(R.string.str_invert));
        }
    }

    /**
     * @return
     * Whether no item is selected
     */
    public boolean isNoselect() {
        // Stops at the first selected item. An empty list counts as having nothing selected.
        boolean noneSelected = true;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).SelectState) {
                noneSelected = false;
                break;
            }
        }
        return noneSelected;
    }
    /**
     * Clear selection status
     */
    public void clearAllSelect(){
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).SelectState = false;
        }
        bAll = true;
        refreshAll();
        mCallBack.notifyData();
    }

    /**
     * Select all
     */
    public void setSelectAll(){
        // With an empty list bAll still becomes false, so the button then shows invert.
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).SelectState = true;
        }
        bAll = false;
        refreshAll();
        mCallBack.notifyData();
    }

    /**
     * Gets data to be displayed
     */
    public List<SDFormatInfo> getData(){
        return mData;
    }
    private void setData(List<String> data){
        // Plain String order sorts by file name, because each entry begins with the name.
        Collections.sort(data, new Comparator<String>() {
            public int compare(String first, String second) {
                return first.compareTo(second);
            }
        });

        for(int i = 0; i < data.size(); i++) {
            SDFormatInfo fileInfo = new SDFormatInfo();
            // Entries without a space still add an item, with SDName and the size left at their
            // defaults.
            String[] aData = data.get(i).split(" ");
            if(aData.length > 1) {
                fileInfo.SDName = aData[0];
                // Integer division truncates to hundredths of a megabyte before the float
                // division. For example, 1,600,000 bytes gives 160,000,000 / 1024 / 1024 = 152,
                // and 152 / 100.0f = 1.52.
                fileInfo.SdUseSize = Long.parseLong(aData[1]) * 100 / 1024 / 1024 / 100.0f;
            }
            mData.add(fileInfo);
        }
    }

    /**
     * Download the file that needs to be downloaded
     */
    public void downloadFile(){
        // Earlier download tasks are removed first, so the download manager then holds only this
        // selection.
        DownloadManager.getInstance().removeAllTask(false);
        for(int i = 0; i < mData.size(); i++) {
            if (mData.get(i).SelectState) {
                String DownLoadFileName = mData.get(i).SDName;
                // Characters 21 and 22 of the name are parsed as the camera number, which picks
                // the base download URL. A name shorter than 23 characters makes substring throw.
                String strIndex = DownLoadFileName.substring(21, 23);
                int deviceId = Integer.parseInt(strIndex);
                String DownLoadUrl = SDDataUtil.getInstance().getCaneraDownloadUrl(deviceId) + DownLoadFileName;
                GetRequest request = OkGo.get(DownLoadUrl);
                // The file name is the task tag, and it is added together with the full URL and a
                // prepared GET request.
                DownloadManager.getInstance().addTask(DownLoadFileName,DownLoadUrl,request,null);
            }
        }
        // The download page opens even when nothing was selected.
        mCallBack.startDownLoadmanagerActivity();
    }

    /**
     * Delete the selected file
     */
    public void deleteFile() {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).SelectState) {
                String DeleFileName = mData.get(i).SDName;
                String strIndex = DeleFileName.substring(21, 23);
                int deviceId = Integer.parseInt(strIndex);

                // One delete request is sent per selected item, without waiting for replies, and
                // the loop index is passed as the last argument.
                mDataManager.deleteFile(deviceId, DeleFileName, new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response, int deviceId, int cmd) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // The second space-separated word of msg is taken as the deleted
                            // file's name. A msg of a single word changes nothing.
                            String[] aState = jsonObject.getString("msg").split(" ");
                            if (aState.length > 1) {
                                String FileName = aState[1];
                                delFile(FileName);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },i);
            }
        }
    }
    /**
     * Removes the item by name rather than by index, because each removal shifts the positions of
     * later items. Only the first match is removed, and the name is also dropped from SDDataUtil's
     * shared list.
     */
    private void delFile(String FileName){
        SDDataUtil.getInstance().deleteFilebyName(FileName);
        for(int i = 0; i < mData.size(); i++){
            if(mData.get(i).SDName.equals(FileName)){
                mData.remove(i);
                break;
            }
        }
        mCallBack.notifyData();
    }

}
