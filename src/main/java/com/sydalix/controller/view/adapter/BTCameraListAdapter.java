/*
 * Lists Bluetooth cameras with one row per map in the supplied list, showing name, serial and
 * signal strength, and marks the chosen row with an icon. The row count is read from the list size
 * once, in the constructor, and changes only through setCount. If devices are added or removed,
 * callers must call setCount before the list redraws. setSelectionPosition stores the chosen index
 * and triggers a redraw. Rows reuse inflated views through a ViewHolder kept in each view's tag.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;

import java.util.List;
import java.util.Map;

public class BTCameraListAdapter extends BaseAdapter
{

    /**
     * -1 matches no position, so no row shows the select icon until setSelectionPosition is
     * called.
     */
    private int                          mSelectionPosition    = -1;
    private Context                      mContext              = null;
    private List<Map<String, Object>>    mListBluetoothDevice  = null;
    /**
     * This is the count reported to the list view. getView indexes the list directly, so it must
     * never exceed the list's actual size.
     */
    private int                          mCountItem            = 0;

    public BTCameraListAdapter(Context context, List<Map<String, Object>> listBluetoothDevices)
    {
        mListBluetoothDevice = listBluetoothDevices;
        mContext = context;
        mCountItem = mListBluetoothDevice.size();
    }

    @Override
    public int getCount()
    {
        return mCountItem;
    }
    
    public void setCount(int Count)
    {
        mCountItem = Count;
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

        // Child views are inflated and looked up only when no recycled row is passed in; otherwise
        // the holder stored in the tag is reused.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_device, null);
            holder.img = (ImageView) convertView.findViewById(R.id.item_list_iv_icon_s);
            holder.title = (TextView) convertView.findViewById(R.id.item_list_tv_name_s);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.img.setBackgroundResource(R.mipmap.img_camera_solid);

        // Concatenating with an empty string turns a missing key into the text null instead of
        // throwing. Example: name Cam, serial 123 and rssi -60 give Cam-123(-60).
        String name = "" + mListBluetoothDevice.get(position).get("buletooth_name");
        String RSSI = "" + mListBluetoothDevice.get(position).get("rssi");
        String SN = "" + mListBluetoothDevice.get(position).get("camera_sn");
        holder.title.setText(name + "-" + SN + "(" + RSSI + ")");

        // Both branches are needed because a recycled row may still show the icon state of the
        // position it held before.
        if (position == mSelectionPosition)
        {
            holder.selectIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void setSelectionPosition(int position)
    {
        mSelectionPosition = position;
        // The redraw makes the list call getView again, so the icon moves to the new row.
        notifyDataSetChanged();
    }

    public class ViewHolder
    {
        public ImageView img;
        public TextView  title;
        public ImageView selectIcon;
    }
}
