/*
 * Shows download progress by polling. onCreate builds the views and does a first read, onResume
 * posts mRefreshTask on the Handler, and onPause removes it. Each run replaces mListTask with
 * DownloadManager's current task list and notifies the adapter, which reads that field on every
 * call and so draws the new list. The runnable posts itself again only while hasUnfinishedTask
 * finds a waiting or downloading task. Polling therefore ends once every task has finished or
 * failed, and starts again on the next resume.
 */
package com.sydalix.controller.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lzy.okserver.download.DownloadInfo;
import com.lzy.okserver.download.DownloadManager;
import com.sydalix.controller.R;
import com.sydalix.controller.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the download queue that FileActivity filled, one row per file with its progress. While
 * any task is waiting or running, the list is re-read from DownloadManager every REFRESH_DELAY ms.
 */
public class DownloadManagerActivity extends BaseActivity {

    /**
     * In milliseconds, so a running download's row is redrawn about twice a second.
     */
    private static final int REFRESH_DELAY = 500;

    private ListView mLvDownload = null;
    private Button mBtBack = null;
    private TextView mTitleName = null;
    private DownloadAdapter mAdapter = null;
    /**
     * Starts empty so the adapter reports zero rows until the first refreshTasks replaces it.
     */
    private List<DownloadInfo> mListTask = new ArrayList<DownloadInfo>();
    /**
     * Created with the activity on the main thread, so posted runs may touch the adapter and
     * views.
     */
    private Handler mHandler = new Handler();

    /**
     * Re-reads the queue and schedules itself again while a task is unfinished.
     */
    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshTasks();
            if (hasUnfinishedTask()) {
                mHandler.postDelayed(this, REFRESH_DELAY);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        initView();
        // Must follow initView, because initData uses mTitleName and mLvDownload.
        initData();
        setListener();
    }

    private void initView() {
        mLvDownload = (ListView) findViewById(R.id.download_list);
        mBtBack = (Button) findViewById(R.id.image_back);
        mTitleName = (TextView) findViewById(R.id.title_bar_name);
    }

    private void initData() {
        mTitleName.setText(Util.getStringById(R.string.download));
        mAdapter = new DownloadAdapter(this);
        mLvDownload.setAdapter(mAdapter);
        // Fills the list at once, before onResume's first post runs.
        refreshTasks();
    }

    private void setListener() {
        mBtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first means repeated resumes never leave two copies of the runnable posting
        // each other.
        mHandler.removeCallbacks(mRefreshTask);
        mHandler.post(mRefreshTask);
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is hidden.
        mHandler.removeCallbacks(mRefreshTask);
        super.onPause();
    }

    private void refreshTasks() {
        // The field is replaced rather than filled; the adapter reads mListTask on each call, so
        // it sees the new list after the notify.
        mListTask = DownloadManager.getInstance().getAllTask();
        mAdapter.notifyDataSetChanged();
    }

    private boolean hasUnfinishedTask() {
        // An empty list gives false, so polling stops after one pass.
        for (DownloadInfo info : mListTask) {
            // Only these two states keep polling; FINISH, ERROR and any other state do not.
            if (info.getState() == DownloadInfo.WAITING || info.getState() == DownloadInfo.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows of item_download: file name, progress bar and a state text (the percentage, or
     * download_failed once a task ended in error).
     */
    private class DownloadAdapter extends BaseAdapter {

        private Context mContext = null;

        DownloadAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mListTask.size();
        }

        @Override
        public Object getItem(int position) {
            return mListTask.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once; a reused row takes its ViewHolder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_download, null);
                holder.name = (TextView) convertView.findViewById(R.id.download_item_name);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.download_item_progress);
                holder.state = (TextView) convertView.findViewById(R.id.download_item_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DownloadInfo info = mListTask.get(position);
            // Progress times 100, truncated by the cast: 0.456 gives 45.
            int percent = (int) (info.getProgress() * 100);
            holder.name.setText(info.getFileName());
            holder.progress.setProgress(percent);
            // The bar is set from percent above, and the state text then depends on the task
            // state.
            switch (info.getState()) {
                case DownloadInfo.FINISH:
                    // download_completed speaks of firmware, so a finished file just reads 100%.
                    holder.progress.setProgress(100);
                    holder.state.setText("100%");
                    break;
                case DownloadInfo.ERROR:
                    holder.state.setText(Util.getStringById(R.string.download_failed));
                    break;
                // Waiting, downloading and any other state show the truncated percentage.
                default:
                    holder.state.setText(percent + "%");
                    break;
            }
            return convertView;
        }
    }

    /**
     * Caches a row's three views so getView skips findViewById on reused rows.
     */
    private class ViewHolder {
        TextView name;
        ProgressBar progress;
        TextView state;
    }
}
