/*
 * Fills a list with one row per SDFormatInfo, showing its SDName, its SdUseSize followed by "MB",
 * and a selection image. Rows are recycled through a ViewHolder stored as the view's tag, so each
 * getView call resets colour, text and image for the row it is given. When the filtration flag is
 * set, sizes under 2 are shown as zero. Entries whose NonSelectState is true are drawn in the
 * title colour with the image hidden; the others are white and show a selected or unselected image
 * according to SelectState.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.bean.camera.setting.SDFormatInfo;
import com.sydalix.controller.util.Util;

import java.util.List;

public class SDFormatAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<SDFormatInfo> mListData = null;
    /**
     * When true, getView shows any SdUseSize below 2.0 as 0.
     */
    private boolean bFiltration = false;

    public SDFormatAdapter(Context context, List<SDFormatInfo> data) {
        this(context, data, false);
    }

    public SDFormatAdapter(Context context, List<SDFormatInfo> data, boolean Filtration) {
        this.bFiltration = Filtration;
        this.mContext = context;
        this.mListData = data;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.template_item, null);
            holder.img_select = (ImageView) convertView.findViewById(R.id.img_select);
            holder.title = (TextView) convertView.findViewById(R.id.template_name);
            holder.Value = (TextView) convertView.findViewById(R.id.temperature_item_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Float concatenation prints a decimal, so 1.5 with filtration on is shown as "0.0MB" and
        // 3.0 as "3.0MB".
        float SdUseSize =  mListData.get(position).SdUseSize;

        if (SdUseSize < 2.0f && bFiltration){
            SdUseSize = 0;
        }

        if (mListData.get(position).NonSelectState) {
            holder.title.setTextColor(Util.getColorById(R.color.title_color));
            holder.Value.setTextColor(Util.getColorById(R.color.title_color));
            holder.Value.setText(SdUseSize+"MB");
            holder.img_select.setVisibility(View.INVISIBLE);
            holder.title.setText(mListData.get(position).SDName);
        } else {
            holder.title.setTextColor(Util.getColorById(R.color.color_white));
            holder.Value.setTextColor(Util.getColorById(R.color.color_white));
            holder.Value.setVisibility(View.VISIBLE);
            holder.img_select.setVisibility(View.VISIBLE);
            holder.title.setText(mListData.get(position).SDName);
            holder.Value.setText(SdUseSize+"MB");
            // A recycled row keeps its previous image, so both outcomes set one explicitly.
            if (mListData.get(position).SelectState)
                holder.img_select.setImageResource(R.mipmap.template_selected);
            else
                holder.img_select.setImageResource(R.mipmap.template_selectnor);
        }
        return convertView;
    }

    /**
     * Holds the row's views, found once at inflation, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public ImageView img_select;
        public TextView title;
        public TextView Value;
    }

}
