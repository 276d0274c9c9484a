/*
 * Shows a fixed grid of six photo cells, one per camera numbered 1 to 6. Each cell is filled in
 * two steps: DataManager is asked for that camera's file list, then the first listed file is
 * downloaded into the photo cache and decoded into the cell as a reduced bitmap. displayBitmap
 * raises mRequestCount when a download starts, and the download's onSuccess raises mSuccessCount.
 * CanSave is true only when some downloads were started and all of them finished. refestData
 * resets both counters, calls DataManager's cancelAll and re-arms position 0, so the next layout
 * pass reloads every cell.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.http.DataManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.SDDataUtil;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAdapter extends BaseAdapter
{
    private Context          mContext        = null;
    private DataManager      mManager        = null;
    /**
     * Holds the last view handed out for each position so getItemViewById can return a cell; its
     * length must match the count of six from getCount.
     */
    private View[]           itemViews       = null;
    /**
     * Position 0 starts a request only once after construction or refestData, while positions 1 to
     * 5 start one on every getView call.
     */
    private boolean          mFirstLoad      = true;
    /**
     * Passed with every file-list request; setRequestPhotoMode affects only requests started
     * afterwards.
     */
    private int              requestPhotoMode = Constans.REQUEST_PHOTO_JPG;	
    /**
     * Counts downloads started; displayBitmap raises it before calling the download.
     */
    private int              mRequestCount  = 0;	
    /**
     * Counts downloads that reached onSuccess; CanSave compares it with mRequestCount.
     */
    private int              mSuccessCount  = 0;	
    
    public PhotoAdapter(Context context)
    {
        mContext = context;
        mManager = DataManager.getInstance();
        itemViews = new View[6];
    }

    @Override
    public int getCount()
    {
        return 6;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup Parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.layout_photo, null);
            holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Example: on the first pass positions 0 to 5 each start a request; on later redraws only
        // 1 to 5 do, until refestData sets mFirstLoad again.
        if ((position == 0 && mFirstLoad) || position > 0)
        {
        	mFirstLoad = false;
            itemViews[position] = convertView;
            
            RequstBitmap requstBitmap = new RequstBitmap(holder.img_photo);
            // Cameras are numbered from 1, so position 0 asks for camera 1.
            requstBitmap.startRequestBitmap(position + 1);
        }
        return convertView;
    }
    
    public void setRequestPhotoMode(int Mode)
    {
    	requestPhotoMode = Mode;
    }
    
    public void refestData()
    {
    	mRequestCount = 0;
		mSuccessCount = 0;
		DataManager.getInstance().cancelAll();
		mFirstLoad = true;
    }

    public View getItemViewById(int id)
    {
        return itemViews[id];
    }
    
    /**
     * Example: 4 started and 4 finished gives true; 4 started and 3 finished, or none started,
     * gives false. A cell whose file list is empty starts no download, so it does not block
     * saving.
     */
    public boolean CanSave()
    {
    	boolean bSave = false;
    	if (mRequestCount == 0)
    	{
    		bSave = false;
    	}
    	else if (mRequestCount == mSuccessCount)
    	{
    		bSave = true;
    	}
    		
    	return bSave;
    }

    public class RequstBitmap
    {
        ImageView imgPhoto         = null;
        int       mdeviceId        = 0;

        public RequstBitmap(ImageView imageView)
        {
            imgPhoto = imageView;
        }

        public void startRequestBitmap(final int deviceId)
        {
            mdeviceId = deviceId;

            // The JSON reply's FileList field holds space-separated file names, and only the first
            // one is used.
            DataManager.getInstance().getSdPhotoContentById(deviceId, 0, 0, new StringCallback()
            {
                @Override
                public void onSuccess(String s, Call call, Response response, int milliseconds, int UserTag)
                {
                    try
                    {
                        JSONObject cameraObj = new JSONObject(s);
                        String Filename = cameraObj.getString("FileList");

                        // An empty list leaves the cell unchanged and adds nothing to either
                        // counter.
                        if(false == Filename.equals(""))
                        {
                            String[] aFileName = Filename.split(" ");
                            if(aFileName != null && aFileName.length > 0)
                            {
                            	Filename = aFileName[0];
                            }
                            // The chosen name is recorded per camera in SDDataUtil before the
                            // download starts.
                            SDDataUtil.getInstance().PutPhotoNameByCmdId(deviceId, Filename);
                            displayBitmap(deviceId, Filename);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                
            }, requestPhotoMode, 0);
        }

        private void displayBitmap(int deviceId, String Filename)
        {
            // The cache file takes only the last segment of the camera's path; for example,
            // DCIM/100/IMG1.JPG is stored as IMG1.JPG. Empty, dot and dot-dot names return before
            // the counter moves, leaving the cell blank.
            String localName = new File(Filename).getName();
            if (localName.isEmpty() || localName.equals(".") || localName.equals(".."))
            {
                return;
            }
        	mRequestCount ++;
            DataManager.getInstance().downLoadFileById(deviceId, Filename, new FileCallback(FileManager.getInstance().getPhotoCacheDir(), localName)
            {
                @Override
                public void onSuccess(File file, Call call, Response response, int milliseconds, int UserTag)
                {
                    // The decode runs in two passes: the first reads only the image size into op
                    // for calculateInSampleSize, and the second decodes the reduced bitmap.
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), op);
                    // RGB_565 stores two bytes per pixel instead of the default four.
                    op.inPreferredConfig = Bitmap.Config.RGB_565;

                    op.inSampleSize = calculateInSampleSize(op, 200, 200);
                    op.inJustDecodeBounds = false;

                    Bitmap btm = BitmapFactory.decodeFile(file.getAbsolutePath(), op);
                    imgPhoto.setImageBitmap(btm);
                    // A download that never reaches onSuccess leaves this below mRequestCount, so
                    // CanSave stays false until refestData resets both counters.
                    mSuccessCount ++;
                }

                @Override
                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed)
                {
                    super.downloadProgress(currentSize, totalSize, progress, networkSpeed);
                }
            });
        }

        private Handler mhandler = new Handler()
                                 {
                                     @Override
                                     public void handleMessage(Message msg)
                                     {
                                         super.handleMessage(msg);
                                     }
                                 };

        /**
         * Returns the largest power of two that keeps both halved dimensions above the request,
         * and 1 for images no larger than it. Example: 1600 by 1200 against 200 by 200 gives
         * halves 800 and 600. The factor goes to 2 (400, 300), then to 4 (200, 150), and stops
         * there because 200 is not above 200, so it returns 4.
         */
        public int calculateInSampleSize(BitmapFactory.Options op, int reqWidth, int reqheight)
        {
            int width = op.outWidth;
            int height = op.outHeight;
            int inSampleSize = 1;

            if (width > reqWidth || height > reqheight)
            {
                int halfWidth = width / 2;
                int halfHeigth = height / 2;
                
                while (halfWidth / inSampleSize > reqWidth && halfHeigth / inSampleSize > reqheight)
                {
                    inSampleSize = inSampleSize * 2;
                }
            }

            return inSampleSize;
        }
    }

    public class ViewHolder
    {
        public ImageView  img_photo;
    }

}
