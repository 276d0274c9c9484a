/*
 * Lists TemplateData entries by name, in two modes switched by setEditState. In edit mode every
 * row shows a checkbox image, and setSelectIndex toggles row positions in a list that
 * getListSelectId hands out; clearAllSelectId empties it. Outside edit mode the image is hidden
 * except on the row whose template id equals the id given to the constructor or to setCurSelectId.
 * Each setter calls notifyDataSetChanged so visible rows are redrawn.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.model.dbase.TemplateData;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends BaseAdapter {

    /**
     * Row positions, not template ids, ticked in edit mode; each position appears at most once
     * because setSelectIndex toggles it.
     */
    private List<Integer> mListSelectId = null;
    private List<TemplateData> mListTemplate = null;
    private Context mContext = null;
    private boolean mEditState = false;
    /**
     * Compared with TemplateData.id, not with the row position.
     */
    private int mCurselectId = -1;

    public TemplateAdapter(Context context, List<TemplateData> data, int curselectId) {
        super();
        mContext = context;
        mListTemplate = data;
        mCurselectId = curselectId;
        mListSelectId = new ArrayList<>();
    }

    /**
     * 设置当前选择的Template
     * @param id
     */
    public void setCurSelectId(int id) {
        mCurselectId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListTemplate == null ? 0 : mListTemplate.size();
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
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Visibility is reset first because a recycled row may still show the image from the other
        // mode or from the current-template row.
        if (mEditState)
            holder.img_select.setVisibility(View.VISIBLE);
        else
            holder.img_select.setVisibility(View.INVISIBLE);

        String name = mListTemplate.get(position).TemplateName;
        if (name != null ) {
            // Only the part before the first "+=" is shown, e.g. "Night+=2" becomes "Night"; a
            // name starting with "+=" is shown whole because Pos must be above 0.
            int Pos = name.indexOf("+=");
            if (Pos > 0) {
                name = name.substring(0, Pos);
            }
        }
        holder.title.setText(name);

        if (mEditState) {
            if (mListSelectId.contains(position)) {
                holder.img_select.setImageResource(R.mipmap.template_selected);
            } else {
                holder.img_select.setImageResource(R.mipmap.template_selectnor);
            }
        } else {
            if (mListTemplate.get(position).id == mCurselectId) {
                holder.img_select.setVisibility(View.VISIBLE);
                holder.img_select.setImageResource(R.mipmap.btn_selected);
            }
        }

        return convertView;
    }

    public class ViewHolder {
        public ImageView img_select;
        public TextView title;
    }

    public void setSelectIndex(int index) {
        if (mListSelectId.contains(index)) {
            // Boxing the index makes List.remove delete the matching value; remove(int) would
            // instead delete by position in this list.
            mListSelectId.remove(new Integer(index));
        } else {
            mListSelectId.add(index);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so later toggles or clearAllSelectId change what the caller holds.
     */
    public List<Integer> getListSelectId() {
        return mListSelectId;
    }

    public void setEditState(boolean state) {
        mEditState = state;
        notifyDataSetChanged();
    }

    public void clearAllSelectId() {
        mListSelectId.clear();
        notifyDataSetChanged();
    }
}
