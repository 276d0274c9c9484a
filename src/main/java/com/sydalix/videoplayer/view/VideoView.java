/*
 * A TextureView that plays a stream through ijkplayer and draws it with OpenGL ES on its own
 * render thread, with an optional luminance histogram overlay and a placeholder image while no
 * video is shown. When the view's surface becomes available, a RenderThread looper starts and its
 * RenderHandler creates an EGL context on that surface. handleInit then builds the renderers and
 * an external OES texture wrapped in a Surface that the player decodes into, and each new frame
 * posts MSG_RENDER. handleInit also starts a LumThread whose FboHandler shares that context: it
 * draws the same texture offscreen, reads the pixels back and updates the HistogramRenderer that
 * the render thread draws over the video. onResume creates and prepares a player, onPause releases
 * it and shows the placeholder, and surface destruction posts MSG_QUIT to both loopers.
 */
package com.sydalix.videoplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.sydalix.videoplayer.gles.EglCore;
import com.sydalix.videoplayer.gles.WindowSurface;
import com.sydalix.videoplayer.renderer.HistogramRenderer;
import com.sydalix.videoplayer.renderer.ImageRenderer;
import com.sydalix.videoplayer.renderer.LuminanceRenderer;
import com.sydalix.videoplayer.renderer.VideoRenderer;
import com.sydalix.videoplayer.util.GLUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoView extends TextureView {
	private static final String TAG = "VideoView";

	private boolean mIsPlaying = false;		// used by RenderHandler Thread
	private IMediaPlayer mMediaPlayer;

	private int mWidth;
	private int mHeight;

	/**
	 * External texture, its SurfaceTexture and the Surface handed to the player, all created by
	 * handleInit on the render thread, so decoded frames land in a texture of the render context.
	 */
	private int mVideoTextureId = 0;
	private SurfaceTexture mVideoTexture = null;
	private Surface mVideoTextureSurface = null;

	/**
	 * Video size from the player's size callback; zero until it is known, which makes handleInit
	 * skip creating the offscreen luminance surface.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	// video renderer
	private VideoRenderer mVideoRenderer;
	// render histogram to a canvas
	private HistogramRenderer mHistogramRenderer;
	/**
	 * Filled by getTransformMatrix on every rendered frame and passed to VideoRenderer together
	 * with the texture.
	 */
	private float[] mTexMatrix = new float[16];

	// video to play
	private String mVideoUri = null;
	// histogram
	private boolean mHistogramVisible = false;
	/**
	 * Histogram area in glViewport window coordinates, whose origin is the lower left corner of
	 * the view.
	 */
	private int mHistogramX = 0;
	private int mHistogramY = 0;
	private int mHistogramWidth = 200;
	private int mHistogramHeight = 100;
	private int mRotation = 0;
	// placeholder
	private Bitmap mPlaceholderBitmap = null;
	private int mPlaceholderX = 0;
	private int mPlaceholderY = 0;
	private int mPlaceholderWidth = 1;
	private int mPlaceholderHeight = 1;
	/**
	 * -1 means no texture; the bitmap is uploaded only in handleInit, so a bitmap set later is not
	 * shown until a new surface runs handleInit again.
	 */
	private int mPlaceholderTextureId = -1;
	private ImageRenderer mPlacholderRenderer = null;

	// handler
	private RenderHandler mRenderHandler = null;
	private FboHandler mFboHandler = null;

	public VideoView(Context context) {
		super(context);
		init();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSurfaceTextureListener(mSurfaceTextureListener);
	}

	/**
	 * Builds a new player on every call, so it must be paired with onPause, which releases the
	 * previous one.
	 */
	public void onResume() {
		internalPlay();
	}

	/**
	 * After releasing the player, the placeholder message replaces the last video frame with the
	 * placeholder or a black screen.
	 */
	public void onPause() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mRenderHandler != null) {
			mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_PLACEHOLDER));
		}
	}

	public void setVideoUri(String videoUri) {
		mVideoUri = videoUri;
	}

	public void setHistogramFrame(int x, int y, int width, int height) {
		mHistogramX = x;
		mHistogramY = y;
		mHistogramWidth = width;
		mHistogramHeight = height;
	}

	public void setPlaceholderImage(Bitmap placeholderBitmap) {
		mPlaceholderBitmap = placeholderBitmap;
	}

	public void setPlaceholderImage(int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the decoded bitmap at its resource pixel size instead of scaling it for screen
		// density.
		options.inScaled = false;
		Bitmap placeholderBitmap = BitmapFactory.decodeResource(getResources(), id, options);
		setPlaceholderImage(placeholderBitmap);
	}

	public void setPlaceholderFrame(int x, int y, int width, int height) {
		mPlaceholderX = x;
		mPlaceholderY = y;
		mPlaceholderWidth = width;
		mPlaceholderHeight = height;
	}

	public void setHistogrammVisible(boolean flag) {
		mHistogramVisible = flag;
	}

	/**
	 * The degree is stored so that handleInit can apply it to a renderer built later; an existing
	 * renderer gets it immediately, from the caller's thread.
	 */
	public void setRotation(int degree) {
		mRotation = degree;

		if (mVideoRenderer != null) {
			mVideoRenderer.setRotation(degree);
		}
	}

	/**
	 * Runs on the RenderThread looper; all drawing to the view's window surface happens here, in
	 * the order the messages were posted.
	 */
	private class RenderHandler extends Handler {
		public static final int MSG_CREATE_CONTEXT = 1;
		public static final int MSG_RESIZE = 2;
		public static final int MSG_RENDER = 3;
		public static final int MSG_QUIT = 4;
		public static final int MSG_PLACEHOLDER = 6;

		private EglCore mEglCore = null;
		private WindowSurface mWindowSurface = null;

		public RenderHandler() {}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			int width = msg.arg1;
			int height = msg.arg2;
			Object obj = msg.obj;

			switch (what) {
			// The window surface must be current before handleInit, which creates GL textures and
			// captures this context for the luminance thread.
			case MSG_CREATE_CONTEXT:
				mEglCore = new EglCore();
				mWindowSurface = new WindowSurface(mEglCore, (SurfaceTexture)obj);
				mWindowSurface.makeCurrent();
				handleInit();
				handleResize(width, height);
				break;
			case MSG_RESIZE:
				handleResize(width, height);
				break;
			case MSG_RENDER:
				handleRender();
				// Presents the frame just drawn on the view.
				mWindowSurface.swapBuffers();
				break;
			case MSG_PLACEHOLDER:
				handleRenderPlaceholder();
				mWindowSurface.swapBuffers();
				break;
			case MSG_QUIT:
				// Releases the window surface, the EGL context and then the SurfaceTexture that
				// TextureView left to this thread.
				mWindowSurface.release();
				mEglCore.release();
				((SurfaceTexture)obj).release();
				// Released and cleared so a later internalPlay does not attach a surface whose
				// context has been released; handleInit builds new ones with the next surface.
				mVideoTextureSurface.release();
				mVideoTexture.release();
				mVideoTextureSurface = null;
				// Ends Looper.loop so the RenderThread finishes.
				Looper.myLooper().quit();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs on the LumThread looper with a second EGL context shared with the render context, which
	 * is what lets it sample the render thread's external texture.
	 */
	private static class FboHandler extends Handler {
		public static final int MSG_CREATE_CONTEXT = 1;
		public static final int MSG_CREATE_SURFACE = 2;
		public static final int MSG_RENDER = 3;
		public static final int MSG_QUIT = 4;

		private EglCore mEglCore = null;
		private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

		private HistogramRenderer mHistogramRenderer;
		private LuminanceRenderer mLumRenderer;
		/**
		 * True while MSG_RENDER runs; handleRender reads it to avoid queueing another histogram
		 * pass while one is in progress.
		 */
		private boolean mRendering = false;

		private int mSurfaceWidth;
		private int mSurfaceHeight;

		private ByteBuffer mDataBuffer;

		private int mTextureId;
		private int mVideoWidth = 0;
		private int mVideoHeight = 0;

		public FboHandler(HistogramRenderer histogramRenderer) {
			mHistogramRenderer = histogramRenderer;
		}

		public boolean isRendering() {
			return mRendering;
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			int width = msg.arg1;
			int height = msg.arg2;
			Object obj = msg.obj;

			switch (what) {
			case MSG_CREATE_CONTEXT:
				// Sending the context message again releases the previous surface and context
				// first.
				if (mEglCore != null && mEglSurface != EGL14.EGL_NO_SURFACE) {
					mEglCore.releaseSurface(mEglSurface);
					mEglCore.release();
					mEglSurface = EGL14.EGL_NO_SURFACE;
				}
				mEglCore = new EglCore((EGLContext)obj, 0);
				// arg1 of this message carries the video texture id, not a width.
				mTextureId = width;
				break;
			case MSG_CREATE_SURFACE:
				if (mEglCore != null) {
					// only here the renderer is created
					width = msg.arg1;
					height = msg.arg2;
					// Same video size with an existing surface: the current offscreen surface and
					// buffer are kept.
					if (mEglSurface != EGL14.EGL_NO_SURFACE && width == mVideoWidth && height == mVideoHeight) {
						break;
					}
					mVideoWidth = width;
					mVideoHeight = height;

					if (mEglSurface != EGL14.EGL_NO_SURFACE) {
						mEglCore.releaseSurface(mEglSurface);
					}

					// the longer edge is scaled to 300px
					if (width > height) {
						// Landscape example: 1920x1080 gives width 300 and height 300*1080/1920 =
						// 168 after integer division.
						mSurfaceWidth = 300;
						if (width == 0) {
							mSurfaceHeight = 300;
						} else {
							mSurfaceHeight = mSurfaceWidth * height / width;
						}
					} else {
						// Portrait and square sizes land here: 720x1280 gives 300*720/1280 = 168
						// by 300, and 0x0 gives 300x300.
						mSurfaceHeight = 300;
						if (height == 0) {
							mSurfaceWidth = 300;
						} else {
							mSurfaceWidth = mSurfaceHeight * width / height;
						}
					}
					mEglSurface = mEglCore.createOffscreenSurface(mSurfaceWidth, mSurfaceHeight);
					mEglCore.makeCurrent(mEglSurface);

					// Created after makeCurrent so its GL objects belong to this context; the
					// buffer below holds 4 RGBA bytes per pixel, e.g. 300*168*4 = 201600 bytes.
					mLumRenderer = new LuminanceRenderer();

					// initialize buffer
					mDataBuffer = ByteBuffer.allocateDirect(mSurfaceWidth * mSurfaceHeight * 4);
				}
				break;
			case MSG_RENDER:
				// Nothing is drawn until a video size has produced an offscreen surface and
				// renderer.
				if (mLumRenderer != null && mEglSurface != EGL14.EGL_NO_SURFACE) {
					mRendering = true;

					// The offscreen surface is smaller than the view, so the viewport is set to
					// its size on every pass.
					GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);

					// render to the offscreen surface
					mLumRenderer.render(mTextureId);
					// read buffer
					GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mDataBuffer);
					// update histogram
					mHistogramRenderer.update(mDataBuffer);

					mRendering = false;
				}
				break;
			case MSG_QUIT:
				// Releases this thread's surface and context and ends its loop.
				mEglCore.releaseSurface(mEglSurface);
				mEglCore.release();
				mEglCore = null;
				mEglSurface = EGL14.EGL_NO_SURFACE;
				Looper.myLooper().quit();
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Runs on the render thread with the window surface current; it sets up the renderers, the
	 * blend function, the placeholder texture and the video texture, and then starts LumThread.
	 */
	private void handleInit() {
		mHistogramRenderer = new HistogramRenderer();

		mVideoRenderer = new VideoRenderer();
		mVideoRenderer.setVideoSize(mVideoWidth, mVideoHeight);
		mVideoRenderer.setRotation(mRotation);

		mPlacholderRenderer = new ImageRenderer();

		// blending
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		if (mPlaceholderBitmap != null) {
			mPlaceholderTextureId = GLUtil.loadTexture(getContext(), mPlaceholderBitmap);
		}

		//create external texture
		mVideoTextureId = GLUtil.createOESTexture();
        mVideoTexture = new SurfaceTexture(mVideoTextureId);
		mVideoTextureSurface = new Surface(mVideoTexture);
        // Frames arrive outside the render thread, so this callback only posts MSG_RENDER;
        // updateTexImage runs in handleRender, where the texture's context is current.
        mVideoTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				mIsPlaying = true;
				mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_RENDER));
			}
		});

		// Covers a player that onResume created before the surface existed; in the other order
		// internalPlay attaches the Surface itself.
		if (mVideoUri != null && mMediaPlayer != null) {
			mMediaPlayer.setSurface(mVideoTextureSurface);
		}

		// luminance thread shares the render context
		final EGLContext eglContext = EGL14.eglGetCurrentContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				mFboHandler = new FboHandler(mHistogramRenderer);
				mFboHandler.sendMessage(mFboHandler.obtainMessage(FboHandler.MSG_CREATE_CONTEXT, mVideoTextureId, 0, eglContext));
				// If the size is already known the offscreen surface is built at once; otherwise
				// onVideoSizeChanged posts the same message later.
				if (mVideoWidth > 0 && mVideoHeight > 0) {
					mFboHandler.sendMessage(mFboHandler.obtainMessage(FboHandler.MSG_CREATE_SURFACE, mVideoWidth, mVideoHeight));
				}
				Looper.loop();
			}
		}, "LumThread").start();
	}

	private void handleResize(int width, int height) {
		mWidth = width;
		mHeight = height;

		// The stored size is used later as the full-view viewport in both draw paths.
		mVideoRenderer.setSurfaceSize(mWidth, mHeight);
	}

	private void handleRender() {
		if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) {
			return;
		}

		// Latches the newest decoded frame into the texture; it must run with the render context
		// current.
		mVideoTexture.updateTexImage();
		mVideoTexture.getTransformMatrix(mTexMatrix);

		if (mHistogramVisible) {
			// update histogram
			if (mFboHandler != null && !mFboHandler.isRendering()) {
				mFboHandler.sendMessage(mFboHandler.obtainMessage(FboHandler.MSG_RENDER));
			}
		}

		GLES20.glViewport(0, 0, mWidth, mHeight);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		mVideoRenderer.render(mVideoTextureId, mTexMatrix);

		if (mHistogramVisible) {
			// The histogram is drawn in its own viewport with blending on, using the alpha blend
			// function set in handleInit, so it composites over the video.
			GLES20.glViewport(mHistogramX, mHistogramY, mHistogramWidth, mHistogramHeight);
			GLES20.glEnable(GLES20.GL_BLEND);
			mHistogramRenderer.render();
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	private void handleRenderPlaceholder() {
		// in this case, we are in a different thread
		if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) {
			return;
		}

		GLES20.glViewport(0, 0, mWidth, mHeight);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Without a loaded texture only the black clear is shown.
		if (mPlaceholderTextureId > 0) {
			GLES20.glViewport(mPlaceholderX, mPlaceholderY, mPlaceholderWidth, mPlaceholderHeight);
			mPlacholderRenderer.render(mPlaceholderTextureId);
		}
	}

	private void internalPlay() {
		try {
			// Sizes are reset so the renderer and offscreen surface wait for the new stream's size
			// callback.
			mVideoWidth = 0;
			mVideoHeight = 0;
			mIsPlaying = false;

			mMediaPlayer = createPlayer();
			mMediaPlayer.setDataSource(mVideoUri);
			mMediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
					mVideoWidth = width;
					mVideoHeight = height;
					// Before handleInit there is no renderer yet; handleInit gives it this size.
					if (mVideoRenderer != null) {
						mVideoRenderer.setVideoSize(mVideoWidth, mVideoHeight);
					}
					if (mFboHandler != null) {
						mFboHandler.sendMessage(mFboHandler.obtainMessage(FboHandler.MSG_CREATE_SURFACE, mVideoWidth, mVideoHeight));
					}
				}
			});
			// prepareAsync returns at once; the size arrives later through the listener above.
			mMediaPlayer.prepareAsync();
			if (mVideoTextureSurface != null) {
				Log.d(TAG, "xdf video texture is not null");
				mMediaPlayer.setSurface(mVideoTextureSurface);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The options set mediacodec to 0, send RTSP over TCP, turn packet buffering off and set "an"
	 * to 1, which in ffmpeg-based players drops the audio stream.
	 */
	private IMediaPlayer createPlayer() {
		// initialize the ijkplayer
		IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
		IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_INFO);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0L);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 1L);

		return ijkMediaPlayer;
	}

	private SurfaceTextureListener mSurfaceTextureListener = new SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			if (mRenderHandler != null) {
				// Only the size is used by MSG_RESIZE; the surface object is not read there.
				mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_RESIZE, width, height, surface));
			}
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			if (mRenderHandler != null) {
				// Both threads are told to quit; each releases its own EGL resources on its own
				// thread.
				mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_QUIT, surface));
			}

			if (mFboHandler != null) {
				mFboHandler.sendMessage(mFboHandler.obtainMessage(FboHandler.MSG_QUIT));
			}
			// Returning false leaves the SurfaceTexture unreleased by TextureView, because the
			// render thread still owns a window surface on it; MSG_QUIT releases it after that.
			return false;
		}

		@Override
		public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
			// A new render thread is started for each surface; the handler is created after
			// Looper.prepare so that it binds to this thread, and the placeholder is queued after
			// the context so that it shows until the first frame.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					mRenderHandler = new RenderHandler();
					mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_CREATE_CONTEXT, width, height, surface));
					mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_PLACEHOLDER));
					Looper.loop();
				}
			}, "RenderThread").start();
		}
	};
}
