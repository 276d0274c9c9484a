/*
 * Groups the file names of the current selection into folders keyed by their first 20 characters
 * and lists those folders. Tapping one stores its name and file list in SDDataUtil and opens
 * FileActivity. When that screen reports NOTIFY_DATA, the folder is removed, and once none remain
 * this activity finishes with NOTIFY_DATA as well.
 */
package com.sydalix.controller.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.controller.view.adapter.FolderAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FolderActivity extends BaseActivity {

    public static final int NOTIFY_DATA = 101;

    private ListView mLvFolderContent = null;
    private FolderAdapter mFolderAdapter = null;
    private Button mBtnBack = null;
    private TextView mTitleName = null;
    private Map<String, Object> mFolderListData = null;
    private List<String> mlistVideoFolderName = null;
    /**
     * Remembers the tapped row so onActivityResult removes the same entry from the list.
     */
    private int mCurposition = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        initView();
        initData();
        setListener();

    }

    private void initView() {
        mLvFolderContent = (ListView) findViewById(R.id.sd_folder_content);
        mBtnBack = (Button) findViewById(R.id.image_back);
        mTitleName = (TextView) findViewById(R.id.title_bar_name);
    }

    private void initData() {
        // The map is sorted in reverse name order but is used only for lookup; rows appear in the
        // order mlistVideoFolderName receives keys, which is the first-seen order of the input.
        mFolderListData = new TreeMap<String, Object>(new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                return name2.compareTo(name1);
            }
        });
        mlistVideoFolderName = new ArrayList<String>();
        mTitleName.setText(SDDataUtil.getInstance().getCurFolderName());
        initFolderData(SDDataUtil.getInstance().getCurSelectFileList());
        mFolderAdapter = new FolderAdapter(this, mlistVideoFolderName);
        mLvFolderContent.setAdapter(mFolderAdapter);

    }

    private void setListener() {
        mLvFolderContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelect(position);
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initFolderData(List<String> ListData) {
        if (ListData != null) {
            for (int i = 0; i < ListData.size(); i++) {
                // Every name must have at least 20 characters, or substring throws. Names sharing
                // the same first 20 characters are collected into one list, and each new prefix
                // adds exactly one row.
                String key = ListData.get(i).substring(0, 20);
                if (!mFolderListData.containsKey(key)) {
                    List<String> listFile = new ArrayList<String>();
                    mFolderListData.put(key, listFile);
                    listFile.add(ListData.get(i));
                    mlistVideoFolderName.add(key);
                } else {
                    List<String> listFile = (List<String>) mFolderListData.get(key);
                    listFile.add(ListData.get(i));
                }
            }
        }
    }


    private void setSelect(int index) {
        mCurposition = index;
        String key = mlistVideoFolderName.get(index);
        // The check also holds after removals, because onActivityResult removes each folder from
        // the map and the list together.
        if (mFolderListData.containsKey(key)) {
            SDDataUtil.getInstance().setTargetFolderName(key);
            SDDataUtil.getInstance().setTargetFileList((List<String>) mFolderListData.get(key));
            startActivityForResult(new Intent(FolderActivity.this, FileActivity.class), 100);
        }

    }

    @Override
    public void finish() {
        if (mlistVideoFolderName.size() == 0) {
            setResult(NOTIFY_DATA);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == NOTIFY_DATA) {
            // The folder is removed from the map by the name stored in SDDataUtil, and from the
            // list by the saved position.
            mFolderListData.remove(SDDataUtil.getInstance().getTargetFolderName());
            mlistVideoFolderName.remove(mCurposition);
            mFolderAdapter.notifyDataSetChanged();
            if (mlistVideoFolderName.size() == 0) {
                // When the last folder goes, finish sees an empty list and passes NOTIFY_DATA up
                // to this activity's own caller.
                finish();
            }
        }

    }

}
