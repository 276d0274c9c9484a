/*
 * Shows the camera's stored photos in a grid and lets the user download or delete them through
 * PhotoActivityPresenter, each after a confirmation dialog. Tapping a grid item runs animations
 * that move it toward the screen's horizontal centre and enlarge it 2.5 times while the other
 * items fade out. A second tap plays the reverse. A JPG/DNG radio group switches the adapter's
 * request mode and reloads the data through refeshData. The presenter can call refeshData too,
 * since this class is its PhotoActivityCallBack. The fields mSingleLensPreviewState, mClickIndex,
 * mSingleLensX/Y and AnimatorRunning carry the preview state from one tap to the next.
 */
package com.sydalix.controller.view.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydalix.controller.R;
import com.sydalix.controller.presenter.activity.PhotoActivityPresenter;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.FileManager;
import com.sydalix.controller.util.SDDataUtil;
import com.sydalix.controller.util.Util;
import com.sydalix.controller.util.VersionUtil;
import com.sydalix.controller.view.adapter.PhotoAdapter;
import com.sydalix.controller.view.callback.activity.PhotoActivityCallBack;
import com.sydalix.controller.view.dialog.StyleDialog;

public class PhotoActivity extends BaseActivity implements PhotoActivityCallBack {
	/**
	 * The preview animations loop over item indices 0 to 5, so the adapter must supply a view for
	 * each of them.
	 */
	private final int CAMERA_COUNT = 6;
	private GridView mGvPhoto = null;
	private Context mContext = null;
	private PhotoActivityPresenter mPresenter = null;
	private PhotoAdapter mAdapter = null;
	private Button mImageBack = null;
	private Button mBtDownLoad = null;
	private Button mBtnDelete = null;
	private TextView mActivityTitle = null;
	/**
	 * Set when a tap starts an animation and cleared only when the tapped item's AnimatorSet ends.
	 * Taps made meanwhile are ignored, so a start and an end animation never overlap.
	 */
	private boolean AnimatorRunning = false;
	private boolean mSingleLensPreviewState = false;
	private int mClickIndex = -1;
	/**
	 * Offsets chosen when preview starts; endSingleLensPreview animates from these same values
	 * back to 0, so the item returns to its cell.
	 */
	private int mSingleLensX = 0;
	private int mSingleLensY = 0;
	/**
	 * Pixel width of the default display, used only when a tap computes the centring offset.
	 */
	private int mScreenWidth = 0;
	private RadioGroup mPhotoRadioGroup = null;
	// 100: JPG, 101: DNG
	private int mRequestPhotoMode = Constans.REQUEST_PHOTO_JPG;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mPresenter = new PhotoActivityPresenter(this, this);
		setContentView(R.layout.activity_photo);
		initView();
		initData();
		setListener();
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		mScreenWidth = wm.getDefaultDisplay().getWidth();
	}

	private void initView() {
		mPhotoRadioGroup = (RadioGroup) findViewById(R.id.phone_radio_group);
		mPhotoRadioGroup.check(R.id.rb_photo_jpg);
		mGvPhoto = (GridView) findViewById(R.id.phone_gridview);
		mImageBack = (Button) findViewById(R.id.image_back);
		mBtDownLoad = (Button) findViewById(R.id.bt_photo_download);
		mBtnDelete = (Button) findViewById(R.id.bt_photo_delete);
		mActivityTitle = (TextView) findViewById(R.id.title_bar_name);
		// The format switch is shown only when the DNG flag is on and the device runs API level 24
		// or higher; otherwise the grid stays in JPG mode.
		if (VersionUtil.SUPPORT_DNG_FUNCTION
				&& android.os.Build.VERSION.SDK_INT >= 24)
			mPhotoRadioGroup.setVisibility(View.VISIBLE);
	}

	private void initData() {
		mActivityTitle.setText(R.string.photo);
		mAdapter = new PhotoAdapter(this);
		mGvPhoto.setAdapter(mAdapter);
	}

	private void setListener() {
		mBtDownLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three outcomes: CanSave false shows a warning, no photos on the card shows the
				// empty toast, otherwise a dialog asks before downloadPhoto runs.
				if (mAdapter.CanSave()) {
					if (SDDataUtil.getInstance().getPhotoSize() == 0)
						Util.showToast(R.string.str_sdcard_empty);
					else {
						StyleDialog downLoadDialog = new StyleDialog(
								mContext);
						downLoadDialog.setMsg(Util
								.getStringById(R.string.str_whether_download_file));
						downLoadDialog
								.setCallBack(new StyleDialog.DialogCallBack() {
									@Override
									public void onclickOk() {
										mPresenter.downLoadPhoto();
									}

									@Override
									public void onclickCancel() {
									}
								});
						downLoadDialog.show();
					}
				} else {
					Util.showToast(R.string.download_photo_warning);
				}

			}
		});
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete checks only the photo count, not CanSave, so it is offered in both JPG
				// and DNG modes.
				if (SDDataUtil.getInstance().getPhotoSize() == 0)
					Util.showToast(R.string.str_sdcard_empty);
				else {
					StyleDialog deleteDialog = new StyleDialog(mContext);
					deleteDialog.setMsg(Util
							.getStringById(R.string.str_delete_file_warning));
					deleteDialog.setCallBack(new StyleDialog.DialogCallBack() {
						@Override
						public void onclickOk() {
							mPresenter.deletePhoto();
						}

						@Override
						public void onclickCancel() {
						}
					});
					deleteDialog.show();
				}
			}
		});
		mImageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap anywhere in the grid while previewing closes the preview; it does not
				// switch to the tapped item.
				if (mSingleLensPreviewState) {
					if (!AnimatorRunning) {
						AnimatorRunning = true;
						mSingleLensPreviewState = false;
						endSingleLensPreview();
					}
				} else {
					if (!AnimatorRunning) {
						AnimatorRunning = true;
						mClickIndex = position;
						mSingleLensPreviewState = true;
						int[] location = new int[2];
						// Item 0's screen x gives the grid's left edge. X1 is the left position,
						// in grid coordinates, that centres an item of this width on screen.
						// Example: screen 1080, width 300, x 20 gives X1 = 540 - 150 - 20 = 370;
						// an item at getX 700 gets mSingleLensX = -330. Scaling uses the view's
						// default centre pivot, so the item stays centred as it grows.
						mAdapter.getItemViewById(0).getLocationOnScreen(
								location);
						int x = location[0];
						int Width = mAdapter.getItemViewById(position)
								.getWidth();
						int X1 = (mScreenWidth / 2 - Width / 2)
								- Math.abs(x);
						mSingleLensX = (int) (X1 - mAdapter
								.getItemViewById(position).getX());
						// The target top is a fixed dp offset, 230 on a pad and 150 otherwise. For
						// example, dip2px(150) = 450 px with an item at getY 600 gives
						// mSingleLensY = -150.
						int y = Util.isPad() ? 230 : 150;
						mSingleLensY = (int) (Util.dip2px(y) - mAdapter
								.getItemViewById(position).getY());
						startSingleLensPreview();
					}
				}
			}
		});
		mPhotoRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							@IdRes int checkedId) {
						// The mode changes, and data reloads, only when the checked button differs
						// from the current mode. DNG also hides the download button and JPG shows
						// it again.
						switch (checkedId) {
						case R.id.rb_photo_jpg:
							mPhotoRadioGroup
									.setBackgroundResource(R.mipmap.btn_photo_box1);
							mBtDownLoad.setVisibility(View.VISIBLE);
							if (mAdapter != null
									&& mRequestPhotoMode != Constans.REQUEST_PHOTO_JPG) {
								mRequestPhotoMode = Constans.REQUEST_PHOTO_JPG;
								mAdapter.setRequestPhotoMode(mRequestPhotoMode);
								refeshData();
							}
							break;
						case R.id.rb_photo_dng:
							mPhotoRadioGroup
									.setBackgroundResource(R.mipmap.btn_photo_box2);
							mBtDownLoad.setVisibility(View.GONE);
							if (mRequestPhotoMode != Constans.REQUEST_PHOTO_DNG) {
								mRequestPhotoMode = Constans.REQUEST_PHOTO_DNG;
								mAdapter.setRequestPhotoMode(mRequestPhotoMode);
								refeshData();
							}
							break;
						}
					}
				});
	}

	/**
	 * Reverses startSingleLensPreview: the tapped item animates from the stored offsets and 2.5
	 * scale back to 0 and 1 over 300 ms, while the others fade back in over 500 ms.
	 */
	private void endSingleLensPreview() {
		for (int j = 0; j < CAMERA_COUNT; j++) {
			if (j == mClickIndex) {
				mAdapter.getItemViewById(j).clearAnimation();
				AnimatorSet set = new AnimatorSet();
				set.playTogether(
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"translationX", mSingleLensX, 0f),
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"translationY", mSingleLensY, 0f),
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"scaleX", 2.5f, 1f),
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"scaleY", 2.5f, 1f));
				set.setDuration(300).start();
				set.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						AnimatorRunning = false;
					}

					@Override
					public void onAnimationCancel(Animator animator) {

					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
			} else {
				ObjectAnimator
						.ofFloat(mAdapter.getItemViewById(j), "alpha", 0f, 1.0f)
						.setDuration(500).start();
			}
		}
	}

	/**
	 * The tapped item moves to the stored offsets and scales to 2.5 over 300 ms; the other five
	 * fade to transparent in 200 ms. AnimatorRunning is cleared only by the tapped item's set.
	 */
	private void startSingleLensPreview() {
		for (int j = 0; j < CAMERA_COUNT; j++) {
			if (j == mClickIndex) {
				mAdapter.getItemViewById(j).clearAnimation();
				AnimatorSet set = new AnimatorSet();
				set.playTogether(
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"translationX", 0f, mSingleLensX),
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"translationY", 0f, mSingleLensY),
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"scaleX", 1f, 2.5f),
						ObjectAnimator.ofFloat(mAdapter.getItemViewById(j),
								"scaleY", 1f, 2.5f));
				set.setDuration(300).start();
				set.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						AnimatorRunning = false;

					}

					@Override
					public void onAnimationCancel(Animator animator) {

					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
			} else {
				ObjectAnimator
						.ofFloat(mAdapter.getItemViewById(j), "alpha", 1f, 0f)
						.setDuration(200).start();
			}
		}
	}

	@Override
	public void refeshData() {
		mSingleLensPreviewState = false;
		FileManager.getInstance().delPhotoCacheFile();
		SDDataUtil.getInstance().resetData();
		mAdapter.refestData();
		mGvPhoto.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		// Util.EnterPreview is cleared before super.onResume each time this screen comes back to
		// the front.
		Util.EnterPreview = false;
		super.onResume();
	}
}
