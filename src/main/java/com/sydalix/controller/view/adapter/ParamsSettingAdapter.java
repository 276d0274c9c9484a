/*
 * Shows the option strings for one setting, marks the current choice with an image, and can grey
 * out one shielded entry. The selected index comes from the constructor and later from
 * setCurSelect, which redraws the list. The shielded index is fixed at construction; the default
 * of -1 from the three-argument constructor greys nothing.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.util.Util;

public class ParamsSettingAdapter extends BaseAdapter
{
    private String[]          mData               = null;
    private Context           mContext            = null;
    private LayoutInflater    mInflater;
    /**
     * Compared with each position in getView; a value outside 0 to length minus one leaves every
     * row unmarked.
     */
    private int               mCurSelectIndex     = 0;
    private int               mShieldIndex        = -1;

    public class ViewHolder
    {
        public ImageView img;
        public TextView  title;
    }

    public ParamsSettingAdapter(Context context, String[] data, int CurSelectIndex)
    {
        mData = data;
        mContext = context;
        mCurSelectIndex = CurSelectIndex;
        mInflater = LayoutInflater.from(context);
    }

    public ParamsSettingAdapter(Context context, String[] data, int CurSelectIndex, int ShieldIndex)
    {
        this(context, data, CurSelectIndex);
        mShieldIndex = ShieldIndex;
    }

    @Override
    public int getCount()
    {
        return mData.length;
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
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        ViewHolder holder = null;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.camera_setting_item, null);
            holder.img = (ImageView) convertView.findViewById(R.id.setting_item_select);
            holder.title = (TextView) convertView.findViewById(R.id.setting_item_name);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mData[position]);

        // Visibility is set in both branches because a recycled row keeps the state of its
        // previous position.
        if (mCurSelectIndex == position)
        {
            holder.img.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.img.setVisibility(View.INVISIBLE);
        }
        
        // Example: with ShieldIndex 2, row 2 is drawn dimgray and every other row white; with -1
        // all rows are white. Only the colour changes, since BaseAdapter still reports every row
        // as enabled.
        if (mShieldIndex != -1 && mShieldIndex == position)
        {
            holder.title.setTextColor(Util.getColorById(R.color.color_dimgray));
            
        }
        else
        {
            holder.title.setTextColor(Util.getColorById(R.color.color_white));
        }
        
        return convertView;
    }

    public void setCurSelect(int position)
    {
        // The index is not range-checked here; it is only compared with positions in getView.
        mCurSelectIndex = position;
        notifyDataSetChanged();
    }
}
