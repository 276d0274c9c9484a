/*
 * Builds one preview cell per LensPreviewData in one of two modes. In Wi-Fi mode each cell holds a
 * rotated VideoView with a placeholder and a histogram. In Bluetooth mode the video is hidden and
 * ISO and shutter text are shown instead. Each getView call refreshes the lens icon, selection
 * frame, memory text and colour, and in Bluetooth mode the exposure values, from the entry at that
 * position and from GlobalSettings. In Wi-Fi mode the adapter also records the last view and
 * VideoView used for each position, which getItemViewById and getItemTexttureViewById return.
 * Those arrays are created only in Wi-Fi mode, so the two lookups must not be called in Bluetooth
 * mode.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.LensPreviewData;
import com.sydalix.controller.util.CameraManager;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.GlobalSettings;
import com.sydalix.controller.util.Util;
import com.sydalix.videoplayer.view.VideoView;

import java.util.ArrayList;
import java.util.List;

public class PreviewAdapter extends BaseAdapter
{
    private List<LensPreviewData>   mData         = new ArrayList<LensPreviewData>();
    private Context                 mContext      = null;
    private View[]                  itemViews     = null;
    /**
     * When true, getView hides the memory layout in every cell; setSingleLensPreviewState changes
     * it and redraws the list.
     */
    private boolean                 mSingleLensPreviewState = false;
    private int                     mAdapterMode  =  0;
    /**
     * These are the mode values for the constructor; any other value gets neither the video setup
     * nor the Bluetooth views.
     */
    public static final int         WIFI_MODE     =  0;
    public static final int         BULETOOTH_MODE=  1;
    private static final int        VIDEO_SIZE    = 120;
    private VideoView[]               mTextureViews;
    public PreviewAdapter(Context context, List<LensPreviewData> data, int AdaterMode)
    {
        mAdapterMode = AdaterMode;
        mContext =  context;
        mData = data;
        if (mAdapterMode == WIFI_MODE)
        {
            // The arrays are sized once from the list, and getView writes at each position, so the
            // list must not grow past this length while the adapter is in use.
            itemViews = new View[data.size()];
            mTextureViews = new VideoView[data.size()];
        }
    }
    
    public PreviewAdapter(Context context, List<LensPreviewData> data)
    {
        this(context, data, WIFI_MODE);
    }
    
    public void setSingleLensPreviewState(boolean state)
    {
        mSingleLensPreviewState = state;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position that getView has not yet shown.
     */
    public VideoView getItemTexttureViewById(int id)
    {  
        return mTextureViews[id];
    }
    
    public View getItemViewById(int id)
    {  
        return itemViews[id];
    }
    
    @Override
    public int getCount()
    {
        return mData.size();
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        // Everything up to setTag runs only for newly inflated rows. A reused row keeps the video
        // setup; its icons and lookup entries are set below for the position it now shows.
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = View.inflate(mContext, R.layout.item_wifi_preview, null);

            holder.selcetFrame = (ImageView)convertView.findViewById(R.id.select_frame);
            holder.memory_capacity = (TextView)convertView.findViewById(R.id.memory_capacity);
            holder.cameraIndex = (ImageView)convertView.findViewById(R.id.camera_index);
            holder.layout_memory = (LinearLayout)convertView.findViewById(R.id.memory_layout);
            holder.textureView = (VideoView)convertView.findViewById(R.id.video_perview);
            // In Bluetooth mode the VideoView is GONE, so it takes no space. The Bluetooth panel
            // and its background image view are made visible, with the background set transparent;
            // getView sets the image per position.
            if (mAdapterMode == BULETOOTH_MODE)
            {
                holder.textureView.setVisibility(View.GONE);
                holder.buleToothLayout = convertView.findViewById(R.id.buletooth_preview);
                holder.BuleToothPreviewBg = (ImageView)convertView.findViewById(R.id.bluetooth_preview_bg);
                holder.IsoValue = (TextView)convertView.findViewById(R.id.iso_value);
                holder.ShutterValue = (TextView)convertView.findViewById(R.id.shutter_value);
                holder.ShutterTitle = (TextView)convertView.findViewById(R.id.shutter_title);

                holder.buleToothLayout.setVisibility(View.VISIBLE);
                holder.BuleToothPreviewBg.setVisibility(View.VISIBLE);
                holder.BuleToothPreviewBg.setBackgroundResource(R.color.color_transparency);
            }
            else if (mAdapterMode == WIFI_MODE)
            {
               
            }
            
            if (mAdapterMode == WIFI_MODE)
            {
                // The stream view is turned by 90 degrees, and its histogram starts hidden.
                holder.textureView.setRotation(90);
                holder.textureView.setHistogrammVisible(false);

                holder.textureView.setPlaceholderImage(R.mipmap.pic_nopreview);
                
                // The placeholder edge in dp is 125 on phones and 240 on tablets, converted to
                // pixels and used as a square frame at the top left.
                int length = 125;
                if (Util.isPad()) {
                	length = 240;
                }
                int length_px = Util.dip2px(length);
                holder.textureView.setPlaceholderFrame(0, 0, length_px, length_px);
                
                // histogram in the top right corner: width 10/25, height 10/35 of the preview size
                length_px = length_px * 10;
                // Scaling by 10 first lets length_px / 10 give back the edge. Example: an edge of
                // 250 px scales to 2500, giving x 150, y 0, width 100 and height 71.
                holder.textureView.setHistogramFrame(length_px / 10 - length_px / 25, 0, length_px / 25, length_px / 35);
            }

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The lens icon is set on every call because a recycled cell may still carry another
        // lens's icon.
        holder.cameraIndex.setBackgroundResource(mData.get(position).getIcon());
        if (mAdapterMode == BULETOOTH_MODE)
            holder.BuleToothPreviewBg.setImageResource(mData.get(position).getBuleToothIcon());
        if (mAdapterMode == WIFI_MODE)
        {
            // The lookups return the view that last showed each position.
            itemViews[position] = convertView;
            mTextureViews[position] = holder.textureView;
        }

        if (mSingleLensPreviewState)
        {
            holder.layout_memory.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.layout_memory.setVisibility(View.VISIBLE);
        }
        
        // A state outside the three cases leaves the frame as the recycled cell had it.
        switch(mData.get(position).getLensPreviewState())
        {
            case LensPreviewData.SELECT_NONE:
                holder.selcetFrame.setBackgroundResource(R.color.color_transparency);
                break;
            case LensPreviewData.SELECT_STATE:
                holder.selcetFrame.setBackgroundResource(R.mipmap.img_lens_anchor);
                break;
            case LensPreviewData.SELECT_SYNC:
                holder.selcetFrame.setBackgroundResource(R.mipmap.img_lens_01_anchor);
                break;
        }

        holder.memory_capacity.setText(mData.get(position).getMemoryCapacity());

        int TotalSize = mData.get(position).getSdTotalSize();
        int UserSize = mData.get(position).getSdUseSize();
        // A total of 0 is treated like a full card: the text turns red but no toast is shown. With
        // a non-zero total, Util.isSdFull decides, and a full card also shows a toast on every
        // getView call for that cell, so each redraw repeats it.
        if ((TotalSize != 0 && Util.isSdFull(UserSize, TotalSize)) || TotalSize == 0)
        {
            holder.memory_capacity.setTextColor(Util.getColorById(R.color.color_red));
            if(TotalSize != 0)
            {
                Util.showToast(R.string.str_sd_full_warning);
            }
        }
        else
        {
            holder.memory_capacity.setTextColor(Util.getColorById(R.color.color_text_gray));
        }
        
        if (mAdapterMode == BULETOOTH_MODE)
        {
            // The label reads as a shutter angle only when the camera is in video mode and
            // GlobalSettings uses the angle shutter mode.
            if (GlobalSettings.getInstance().getCameraMode() == Constans.CAMERA_MODE_VIDEO
                    && GlobalSettings.getInstance().getShutterMode() == GlobalSettings.SHUTTER_ANGLE_MODE)
                holder.ShutterTitle.setText(Util.getStringById(R.string.shutter_angle));
            else
                holder.ShutterTitle.setText(Util.getStringById(R.string.shutter));
            // With exposure sync every cell shows entry 0's ISO and shutter, so all cells read the
            // same; otherwise each cell shows its own entry's values.
            int mainBodyIndex = position;
            if (GlobalSettings.getInstance().getExposureState() == GlobalSettings.EXPOSURE_SYNC)
                mainBodyIndex = 0;
            holder.IsoValue.setText(mData.get(mainBodyIndex).getISO());
            holder.ShutterValue.setText(mData.get(mainBodyIndex).getShutterAngle());
        }
        
        return convertView;
    }

    private String getCameraUrl(int index)
    {
        return "rtsp://" + CameraManager.getLensIp(index) + ":8554/preview/";
    }
    
    /**
     * The Bluetooth fields are filled only in Bluetooth mode and stay null in Wi-Fi mode, where
     * getView never reads them.
     */
    public class ViewHolder
    {
        public  ImageView       selcetFrame;
        public  TextView        memory_capacity;
        public  ImageView       cameraIndex;
        public  VideoView         textureView;
        public  LinearLayout    layout_memory;
        public  View            buleToothLayout;
        public  TextView        IsoValue;
        public  TextView        ShutterValue;
        public  TextView        ShutterTitle;
        public  ImageView       BuleToothPreviewBg;
    }
}
