/*
 * Rows are built from the list as passed, each showing one CameraDataInfo's icon and name. The one
 * selected position gets a visible marker. Both setters replace adapter state and call
 * notifyDataSetChanged so the list redraws. Row views are reused through a ViewHolder stored in
 * each row's tag.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.CameraDataInfo;

import java.util.List;

/**
 * Lists the Wi-Fi cameras found by the scan: icon and name per row, with a mark on the selected
 * row.
 */
public class CameraListAdapter extends BaseAdapter {

    /**
     * -1 matches no row position, so no row shows the marker until setSelectionPosition gives a
     * real one.
     */
    private int mSelectionPosition = -1;
    private Context mContext = null;
    /**
     * The list is held by reference, not copied, so changes the caller makes to it show up at the
     * next redraw.
     */
    private List<CameraDataInfo> mCameraList = null;

    public CameraListAdapter(Context context, List<CameraDataInfo> cameraList) {
        mContext = context;
        mCameraList = cameraList;
    }

    /**
     * Shows cameraList instead of the current list and redraws.
     */
    public void setCameraList(List<CameraDataInfo> cameraList) {
        mCameraList = cameraList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCameraList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCameraList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a row slot, not a camera, once the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder in the tag, so the findViewById lookups
        // run only when a row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_camera_list, null);
            holder.img = (ImageView) convertView.findViewById(R.id.camera_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.camera_item_name);
            holder.selectIcon = convertView.findViewById(R.id.camera_item_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CameraDataInfo info = mCameraList.get(position);
        holder.img.setImageResource(info.getIcon());
        holder.title.setText(info.getName());
        // Both branches set visibility because a recycled row may still show the marker of the row
        // it held before; INVISIBLE keeps the marker's space so rows do not shift.
        if (position == mSelectionPosition) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Marks the row at position as selected; -1 marks none.
     */
    public void setSelectionPosition(int position) {
        mSelectionPosition = position;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        public ImageView img;
        public TextView title;
        public View selectIcon;
    }
}
