/*
 * Feeds a settings list whose rows use one of three layouts, chosen by each ItemSettingBean's
 * ViewType. A title row shows a heading, a switch row shows an on or off image, and the default
 * row shows a name, a value and optional click and update icons. getItemViewType and
 * getViewTypeCount make the list recycle a row only into a position of the same type, so the
 * holder cast from a recycled view's tag matches its layout. getView first inflates or recovers
 * the holder for the type, then fills it from the bean at that position.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.camera.setting.ItemSettingBean;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingAdapter extends BaseAdapter
{
    private Context                   mContext              = null;
    /**
     * The constructor replaces this with the caller's list, held by reference, so changes to that
     * list appear after notifyDataSetChanged.
     */
    private List<ItemSettingBean>     mData                 = new ArrayList<ItemSettingBean>();

    public CameraSettingAdapter(Context context, List<ItemSettingBean> Data)
    {
        mContext = context;
        mData = Data;
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        DefaultViewHolder defaultHolder = null;
        SwitchViewHolder switchHolder = null;
        TitleViewHolder titleHolder = null;
        // The type decides both which layout to inflate and which holder class to cast a reused
        // view's tag to.
        int type = getItemViewType(position);
        if (convertView == null)
        {
            switch (type)
            {
            // default is written first, but Java still matches the two named cases before it, so
            // only other ViewType values reach this branch.
            default:
                defaultHolder = new DefaultViewHolder();
                convertView = View.inflate(mContext, R.layout.item_setting, null);
                defaultHolder.itemName = (TextView) convertView.findViewById(R.id.item_name);
                defaultHolder.itemValue = (TextView) convertView.findViewById(R.id.item_value);
                defaultHolder.itemClickIcon = (ImageView) convertView.findViewById(R.id.btn_clickIcon);
                defaultHolder.itemCanUpdateIcon = (ImageView) convertView.findViewById(R.id.can_update_fireware_icon);
                convertView.setTag(defaultHolder);
                break;
            case ItemSettingBean.SWITCH_STYLE:
                switchHolder = new SwitchViewHolder();
                convertView = View.inflate(mContext, R.layout.layout_sycn_ev, null);
                switchHolder.itemSwitchIcon = (ImageView) convertView.findViewById(R.id.btn_checkIcon);
                convertView.setTag(switchHolder);
                break;
            case ItemSettingBean.TITLE_STYLE:
                titleHolder = new TitleViewHolder();
                convertView = View.inflate(mContext, R.layout.layout_list_title, null);
                titleHolder.ItemTitle = (TextView) convertView.findViewById(R.id.list_title);
                convertView.setTag(titleHolder);
                break;
            }
        }
        else
        {
            // Reused views come only from rows of the same type, so each cast matches the holder
            // stored when that layout was inflated.
            switch (type)
            {
            default:
                defaultHolder = (DefaultViewHolder) convertView.getTag();
                break;
            case ItemSettingBean.SWITCH_STYLE:
                switchHolder = (SwitchViewHolder) convertView.getTag();
                break;
            case ItemSettingBean.TITLE_STYLE:
                titleHolder = (TitleViewHolder) convertView.getTag();
                break;
            }
        }

        ItemSettingBean ItemData = mData.get(position);
        // Every visible property is set on each call, because a recycled row may still show the
        // values of an earlier position.
        switch (type)
        {
        default:
            defaultHolder.itemName.setText(ItemData.ItemName);
            defaultHolder.itemValue.setText(ItemData.ItemValue);
            // INVISIBLE rather than GONE keeps the icon's space, so the name and value do not
            // shift between rows with and without an update icon.
            if(ItemData.CanUpdate)
            {
                defaultHolder.itemCanUpdateIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                defaultHolder.itemCanUpdateIcon.setVisibility(View.INVISIBLE);
            }
            if(ItemData.Clickable)
            {
                defaultHolder.itemClickIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                defaultHolder.itemClickIcon.setVisibility(View.INVISIBLE);
            }
            break;
        case ItemSettingBean.SWITCH_STYLE:
            // SwitchState picks between the open and shutdown images; the switch row shows no
            // text.
            if(ItemData.SwitchState)
            {
                switchHolder.itemSwitchIcon.setImageResource(R.mipmap.btn_open);
            }
            else
            {
                switchHolder.itemSwitchIcon.setImageResource(R.mipmap.btn_shutdown);
            }
            break;
        case ItemSettingBean.TITLE_STYLE:
            // Title rows use ItemName as their heading; ItemValue is not shown on them.
            titleHolder.ItemTitle.setText(ItemData.ItemName);
            break;
        }
        return convertView;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // The value must lie from 0 to VIEW_TYPE_COUNT minus one, because the list view uses it as
        // an index into its recycled-view pools.
        return mData.get(position).ViewType;
    }
    
    @Override
    public int getViewTypeCount()
    { 
        return ItemSettingBean.VIEW_TYPE_COUNT; //value type 0 , 1 , 2 
    }

    /**
     * Holder for the default layout. Both icons toggle between visible and invisible on every
     * bind, following the bean's CanUpdate and Clickable flags.
     */
    public class DefaultViewHolder
    {
        public TextView itemName;
        public TextView itemValue;
        public ImageView itemClickIcon;
        public ImageView itemCanUpdateIcon;
    }

    public class SwitchViewHolder
    {
        public TextView itemName;
        public TextView itemValue;
        public ImageView itemSwitchIcon;
    }
    public class TitleViewHolder
    {
        public TextView ItemTitle;
    }
}
