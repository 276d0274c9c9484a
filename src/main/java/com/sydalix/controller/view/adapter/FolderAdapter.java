/*
 * Backs a ListView with folder-name strings, inflating item_folder rows and reusing them through a
 * ViewHolder kept in each row's tag.
 */
package com.sydalix.controller.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydalix.controller.R;

import java.util.List;

/**
 * Lists folder names, one row each. The adapter reads the caller's list directly, so the caller
 * changes that list and then calls notifyDataSetChanged.
 */
public class FolderAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Kept by reference, not copied; a null list makes getCount throw.
     */
    private List<String> mListFolderName = null;

    public FolderAdapter(Context context, List<String> listFolderName) {
        this.mContext = context;
        this.mListFolderName = listFolderName;
    }

    @Override
    public int getCount() {
        return mListFolderName.size();
    }

    @Override
    public Object getItem(int position) {
        return mListFolderName.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the caller's list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a new row is inflated and tagged; a recycled one takes its holder from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_folder, null);
            holder.name = (TextView) convertView.findViewById(R.id.folder_item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every call because a recycled row still shows its previous name.
        holder.name.setText(mListFolderName.get(position));
        return convertView;
    }

    public class ViewHolder {
        public TextView name;
    }
}
