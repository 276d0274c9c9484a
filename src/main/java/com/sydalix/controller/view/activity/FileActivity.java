/*
 * Lists the files of one folder and lets the user select them and then delete or download the
 * selection. The folder name comes from SDDataUtil, and FileActivityPresenter owns the data and
 * selection, calling back notifyData, refershSelectButton and startDownLoadmanagerActivity. When
 * the list is empty at finish, the activity returns NOTIFY_DATA so that FolderActivity drops this
 * folder.
 */
package com.sydalix.controller.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.activity.FileActivityPresenter;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.view.adapter.SDFormatAdapter;
import com.sydalix.controller.view.callback.activity.FileActivityCallBack;
import com.sydalix.controller.view.dialog.StyleDialog;

public class FileActivity extends BaseActivity implements FileActivityCallBack {

    private FileActivityPresenter mPresenter = null;

    private ListView mLvFile = null;

    private Context mContext = null;

    private SDFormatAdapter mAdapter = null;

    private Button mBtBack = null;

    private TextView mTvTitle = null;

    private TextView btnAll = null;

    private Button mBtnFileDelete = null;

    private Button mBtnFileDownload = null;

    /**
     * DELETE and DOWNLOAD pick the toast in noSelectFile.
     */
    private static final int DELETE = 100;
    private static final int DOWNLOAD = 101;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        mContext = this;
        // The presenter must exist before initData, which hands mPresenter.getData() to the
        // adapter.
        mPresenter = new FileActivityPresenter(this, this);
        initView();
        initData();
        setListener();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void finish() {
        // An empty list returns FolderActivity.NOTIFY_DATA (101), and FolderActivity then removes
        // this folder. With files left, no result is set. The back button also goes through this
        // path.
        if (mPresenter.getData().size() == 0) {
            setResult(FolderActivity.NOTIFY_DATA);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a launched activity clears the selection, whatever the request or
        // result code; the DownloadManagerActivity launch is one example.
        mPresenter.clearAllSelect();
    }

    private void initView() {
        mLvFile = (ListView) findViewById(R.id.file_list);
        mBtBack = (Button) findViewById(R.id.file_image_back);
        mTvTitle = (TextView) findViewById(R.id.folder_name);
        btnAll = (TextView) findViewById(R.id.btn_file_all);
        mBtnFileDelete = (Button) findViewById(R.id.file_delete);
        mBtnFileDownload = (Button) findViewById(R.id.file_download);
        // Downloading is hidden for the video and DNG modes, as read from the static
        // SDContentActivity.CurMode when the view is built.
        if (SDContentActivity.CurMode == SDContentActivity.VEDIO_MODE || SDContentActivity.CurMode == SDContentActivity.PHOTO_DNG_MODE) {
            mBtnFileDownload.setVisibility(View.GONE);
        }
    }

    private void initData() {
        mAdapter = new SDFormatAdapter(this, mPresenter.getData());
        mLvFile.setAdapter(mAdapter);
        mTvTitle.setText(SDDataUtil.getInstance().getTargetFolderName());

    }

    private void setListener() {

        mBtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows isAll: when it reports true, every file is selected;
                // otherwise the selection is cleared.
                if (mPresenter.isAll()) {
                    mPresenter.setSelectAll();
                } else {
                    mPresenter.clearAllSelect();
                }
            }
        });

        mLvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is passed straight to the presenter, so the adapter's rows
                // must stay in the same order as the presenter's data.
                mPresenter.setSelect(position);
            }
        });

        mBtnFileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, only a toast appears. Otherwise the delete runs only
                // after the user confirms, and cancel does nothing.
                if (mPresenter.isNoselect()) {
                    noSelectFile(DELETE);
                } else {
                    StyleDialog deleteDialog = new StyleDialog(mContext);
                    deleteDialog.setMsg(Util.getStringById(R.string.str_delete_file_warning));
                    deleteDialog.setCallBack(new StyleDialog.DialogCallBack() {
                        @Override
                        public void onclickOk() {
                            mPresenter.deleteFile();
                        }

                        @Override
                        public void onclickCancel() {
                        }


                    });
                    deleteDialog.show();
                }
            }
        });

        mBtnFileDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download follows the same pattern: a toast when nothing is selected, and a
                // confirmation dialog before the presenter downloads.
                if (mPresenter.isNoselect()) {
                    noSelectFile(DOWNLOAD);
                } else {
                    StyleDialog DownLoadDialog = new StyleDialog(mContext);
                    DownLoadDialog.setMsg(Util.getStringById(R.string.str_whether_download_file));
                    DownLoadDialog.setCallBack(new StyleDialog.DialogCallBack() {
                        @Override
                        public void onclickOk() {

                            mPresenter.downloadFile();
                        }

                        @Override
                        public void onclickCancel() {

                        }
                    });
                    DownLoadDialog.show();
                }
            }
        });

    }

    /**
     * Any Type other than DELETE, including DOWNLOAD, shows the download toast.
     */
    public void noSelectFile(int Type) {

        if (Type == DELETE) {
            Util.showToast(R.string.str_first_delete_photo);
        } else {
            Util.showToast(R.string.str_first_download_file);
        }

    }


    @Override
    public void notifyData() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void startDownLoadmanagerActivity() {
        // Request code 100 is not checked on return; onActivityResult clears the selection for any
        // result.
        startActivityForResult(new Intent(FileActivity.this, DownloadManagerActivity.class), 100);

    }

    @Override
    public void refershSelectButton(String Content) {
        btnAll.setText(Content);
    }

}
