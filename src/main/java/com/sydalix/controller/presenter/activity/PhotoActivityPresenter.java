/*
 * Acts on the photo held for each of the six cameras: downLoadPhoto saves it into the album on a
 * worker thread, and deletePhoto asks each camera to delete its copy. The Handler created at
 * construction brings the success toast back to the constructing thread. SDDataUtil's photo data
 * is reset both at construction and after every delete has succeeded.
 */
package com.sydalix.controller.presenter.activity;

import android.content.Context;
import android.os.Handler;

import com.sydalix.controller.R;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.callback.activity.PhotoActivityCallBack;
import com.lzy.okgo.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The picture displays the presenter class of the page
 */

public class PhotoActivityPresenter {
    private Context mContext = null;
    private PhotoActivityCallBack mCallBack = null;
    private DataManager mDataManager = null;
    private Handler mHandler = null;
    private int SUCESS_DELETE_COUNT = 0;///Number of successful delete files
    private int SUCESS_DOWNLOAD_COUNT = 0;// Number of successful downloads

    public PhotoActivityPresenter(Context context, PhotoActivityCallBack callback){
        mContext = context;
        mCallBack = callback;
        initData();
    }
    private void initData(){
        mHandler = new Handler();
        // Clears any photo names left in SDDataUtil when the presenter is created.
        SDDataUtil.getInstance().resetData();
        mDataManager = DataManager.getInstance();
    }

    /**
     * Download a picture
     */
    public void downLoadPhoto(){
        // Saving runs off the calling thread, and only the toast is posted back through mHandler.
        // A failed save shows nothing.
        Thread saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bSaveState = FileManager.getInstance().savePhotoToAlbum();
                if(bSaveState) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Util.showToast(R.string.Download_photo_success);
                        }
                    });
                }
            }
        });
        saveThread.start();
    }

    /**
     * Delete picture
     */
    public void deletePhoto(){
        // The counter restarts with each call, so it counts only the replies to this round of
        // requests.
        SUCESS_DELETE_COUNT = 0;
        for(int i = 1; i < 7; i++){
            final String PhotoName = SDDataUtil.getInstance().getPhotoNameByCmdId(i);
            // Cameras 1 to 6 are asked in turn. A camera with no name, or a name of at most one
            // character, gets no request.
            if(PhotoName != null && PhotoName.length() > 1){
                mDataManager.deleteFile(i, PhotoName, new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response, int deviceId, int cmd) {
                        SUCESS_DELETE_COUNT ++;

                        // The reset, toast and refresh run on the success reply that brings the
                        // count level with SDDataUtil's photo count.
                        if(SUCESS_DELETE_COUNT == SDDataUtil.getInstance().getPhotoCount()){
                            SDDataUtil.getInstance().resetData();
                            Util.showToast(R.string.delete_photo_successfully);
                            mCallBack.refeshData();
                        }
                    }
                },0);
            }
        }
    }
}
