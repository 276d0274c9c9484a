/*
 * Shows the SD card's content as three folder lists (video, JPG photo, DNG photo), with a radio
 * group choosing which list's container is visible. SDContentPresenter supplies the lists and
 * handles taps, load-more requests and returns from child screens. It reports back through the
 * SDContentCallBack methods at the bottom: adapter refreshes, opening FileActivity or
 * FolderActivity, and the load-more outcome. onCreate must build the presenter, then the views,
 * then the adapters, then the listeners, because each step reads what the previous one set up. The
 * static CurMode keeps the selected tab readable without an instance.
 */
package com.sydalix.controller.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.activity.SDContentPresenter;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.sydalix.controller.view.adapter.FolderAdapter;
import com.sydalix.controller.view.animation.LoadingProgress;
import com.sydalix.controller.view.callback.activity.SDContentCallBack;
import com.sydalix.controller.view.recycleview.SwipeRefreshLayout;

/**
 * sd storage manage activity
 */
public class SDContentActivity extends BaseActivity implements SDContentCallBack {

    /**
     * Mode codes stored in CurMode; the tab listener sets them alongside the separate
     * SDContentPresenter constants passed to setCurFileMode.
     */
    public static int VEDIO_MODE = 100;
    public static int PHOTO_JPG_MODE = 101;
    public static int PHOTO_DNG_MODE = 102;

    /**
     * Shared by every instance and reset to video in each onCreate, matching the radio button that
     * initView checks.
     */
    public static int CurMode = VEDIO_MODE;

    private SDContentPresenter mPresenter = null;

    private RadioGroup mSdRadioGroup = null;  // sd radio group
    private TextView mTitlename = null;
    private ListView mRvPhotoDngContent = null; // dng photo content
    private ListView mRvPhotoJpgContent = null; // jpg photo content
    private ListView mRvVideoContent = null;  // video content
    private Button mBtBack = null; // back button
    private FolderAdapter mPhotoJpgFolderAdapter = null;
    private FolderAdapter mPhotoDngFolderAdapter = null;
    private FolderAdapter mVedioFolderAdapter = null;
    private SwipeRefreshLayout mPhotoJpgRefresh = null;
    private SwipeRefreshLayout mPhotoDngRefresh = null;
    private SwipeRefreshLayout mVideoRefresh = null;
    private Button mBtnLoadMore = null;
    private View mLayoutLoadMode = null;
    private ImageView mImgLoad = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_content);
        // Must come before initData, which builds the adapters from the presenter's lists; the
        // activity passes itself both as context and as the callback the presenter reports
        // through.
        mPresenter = new SDContentPresenter(this, this);
        CurMode = VEDIO_MODE;
        this.initView();
        this.initData();
        this.setListener();
    }

    /**
     * initialize the view
     */
    private void initView() {
        mSdRadioGroup = (RadioGroup) this.findViewById(R.id.sd_radio_group);
        // Checking video here agrees with CurMode from onCreate, and because setListener has not
        // run yet, this check does not fire the tab-switching listener.
        mSdRadioGroup.check(R.id.rb_video);
        mTitlename = (TextView) this.findViewById(R.id.title_bar_name);
        mRvPhotoJpgContent = (ListView) this.findViewById(R.id.sd_photo_jpg_content);
        mRvPhotoDngContent = (ListView) this.findViewById(R.id.sd_photo_dng_content);
        mRvVideoContent = (ListView) this.findViewById(R.id.sd_video_content);
        mBtBack = (Button) this.findViewById(R.id.image_back);
        mPhotoJpgRefresh = (SwipeRefreshLayout) this.findViewById(R.id.refresh_photo_jpg);
        mPhotoDngRefresh = (SwipeRefreshLayout) this.findViewById(R.id.refresh_photo_dng);
        mVideoRefresh = (SwipeRefreshLayout) this.findViewById(R.id.refresh_video);
        mBtnLoadMore = (Button)this.findViewById(R.id.load_more);
        mLayoutLoadMode = this.findViewById(R.id.layout_load_more);
        mImgLoad = (ImageView)this.findViewById(R.id.img_load);
        // The spinner drawable sits inside the load-more layout, which the load-more button shows
        // and loadComplete hides.
        LoadingProgress loadingProgress = new LoadingProgress(this, 10, "#DFC3B7");
        mImgLoad.setBackground(loadingProgress);
    }

    /**
     * initialize the data
     */
    private void initData() {
        // All three containers start with swipe refresh disabled; extra items come from the
        // load-more button instead.
        mPhotoJpgRefresh.setMode(SwipeRefreshLayout.Mode.DISABLED);
        mPhotoDngRefresh.setMode(SwipeRefreshLayout.Mode.DISABLED);
        mVideoRefresh.setMode(SwipeRefreshLayout.Mode.DISABLED);
        mTitlename.setText(Util.getStringById(R.string.sd_content));
        // One adapter per file type, each over the list the presenter returns; each refresh
        // callback below notifies only its matching adapter.
        mPhotoJpgFolderAdapter = new FolderAdapter(this, mPresenter.getListJPGPhoto());
        mPhotoDngFolderAdapter = new FolderAdapter(this, mPresenter.getListDngPhoto());
        mVedioFolderAdapter = new FolderAdapter(this, mPresenter.getListVideo());
        mRvPhotoJpgContent.setAdapter(mPhotoJpgFolderAdapter);
        mRvPhotoDngContent.setAdapter(mPhotoDngFolderAdapter);
        mRvVideoContent.setAdapter(mVedioFolderAdapter);
    }

    /**
     * set listener
     */
    private void setListener() {
        // radio button listener
        mSdRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Each tab makes exactly one container visible, leaving the other two INVISIBLE so
                // they keep their layout space, and swaps the group's background image. It then
                // updates both the presenter's file mode and CurMode.
                switch (checkedId) {
                    case R.id.rb_photo_jpg:
                        mVideoRefresh.setVisibility(View.INVISIBLE);
                        mPhotoJpgRefresh.setVisibility(View.VISIBLE);
                        mPhotoDngRefresh.setVisibility(View.INVISIBLE);
                        mSdRadioGroup.setBackgroundResource(R.mipmap.btn_box2);
                        mPresenter.setCurFileMode(SDContentPresenter.PHOTO_JPG_MODE);
                        CurMode = PHOTO_JPG_MODE;
                        break;
                    case R.id.rb_photo_dng:
                        mVideoRefresh.setVisibility(View.INVISIBLE);
                        mPhotoJpgRefresh.setVisibility(View.INVISIBLE);
                        mPhotoDngRefresh.setVisibility(View.VISIBLE);
                        mSdRadioGroup.setBackgroundResource(R.mipmap.btn_box3);
                        // The DNG mode is applied only when this flag is set. Otherwise a toast is
                        // shown and the presenter mode and CurMode keep their previous value, even
                        // though the DNG container is already visible.
                        if (VersionUtil.SUPPORT_DNG_FUNCTION) {
                            mPresenter.setCurFileMode(SDContentPresenter.PHOTO_DNG_MODE);
                            CurMode = PHOTO_DNG_MODE;
                        } else {
                            Util.showToast(R.string.not_support_function);
                        }
                        break;
                    case R.id.rb_video:
                        mVideoRefresh.setVisibility(View.VISIBLE);
                        mPhotoJpgRefresh.setVisibility(View.INVISIBLE);
                        mPhotoDngRefresh.setVisibility(View.INVISIBLE);
                        mSdRadioGroup.setBackgroundResource(R.mipmap.btn_box1);
                        mPresenter.setCurFileMode(SDContentPresenter.VIDEO_MODE);
                        CurMode = VEDIO_MODE;
                        break;
                    default:
                        break;
                }
            }
        });
        // photo jpg listview listener
        mRvPhotoJpgContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // All three lists make the same presenter call with only the row position, so
                // which list that position indexes is not part of the call and rests on state the
                // presenter holds.
                mPresenter.setSelectItem(position);
            }
        });
        // photo dng listview listener
        mRvPhotoDngContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPresenter.setSelectItem(position);
            }
        });
        // video listview listener
        mRvVideoContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPresenter.setSelectItem(position);
            }
        });
        // back listener
        mBtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPhotoJpgRefresh.setOnRefreshListener(new SwipeRefreshLayout.SwipeOnRefreshListener() {
            @Override
            public void onRefresh(int mode, boolean isDrag) {
            }
        });
        mVideoRefresh.setOnRefreshListener(new SwipeRefreshLayout.SwipeOnRefreshListener() {
            @Override
            public void onRefresh(int mode, boolean isDrag) {
            }
        });

        mBtnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown before the request so that onKeyDown swallows back while
                // loading; loadComplete hides it again.
                mLayoutLoadMode.setVisibility(View.VISIBLE);
                mPresenter.loadMore();
            }
        });
    }

    /**
     * Returning true consumes back only while the load-more overlay is visible, so the screen
     * cannot close mid-load; other keys, and back when the overlay is hidden, get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ignore back while loading more
        if (keyCode == KeyEvent.KEYCODE_BACK && mLayoutLoadMode.getVisibility() == View.VISIBLE) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any child screen returning
        // FolderActivity.NOTIFY_DATA leads to delFolderName.
        if (resultCode == FolderActivity.NOTIFY_DATA) {
            mPresenter.delFolderName();
        }
    }

    @Override
    public void refreshJpgPhotoData() {
        mPhotoJpgFolderAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshDngPhotoData() {
        mPhotoDngFolderAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshVideoData() {
        mVedioFolderAdapter.notifyDataSetChanged();
    }

    /**
     * Both child screens are started with request code 100, and onActivityResult does not compare
     * request codes.
     */
    @Override
    public void startFileActivity() {
        Intent intent = new Intent(SDContentActivity.this, FileActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    public void startFolderActivity() {
        Intent intent = new Intent(SDContentActivity.this, FolderActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    public void loadComplete(int count) {
        mLayoutLoadMode.setVisibility(View.INVISIBLE);
        // The overlay is hidden in every case first. The count encodes the outcome: -1 means
        // nothing more to load, 0 means the load failed, and any other value, such as 20, is
        // formatted into the loaded-count string.
        if (count == -1) {
            Util.showToast(R.string.str_no_more);
        } else if (count == 0) {
            Util.showToast(R.string.str_load_fail);
        } else {
            Util.showToast(String.format(Util.getStringById(R.string.str_Loaded_count),count));
        }
    }
}
