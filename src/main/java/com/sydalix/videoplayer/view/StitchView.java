/*
 * Shows several network video streams as one stitched picture in a TextureView. When the view's
 * surface appears, a new thread with its own Looper builds an EGL context on that surface and
 * creates one OES texture and SurfaceTexture per lens. While the view is active it redraws about
 * every 30 ms. Frame-available callbacks, size changes and teardown all reach that thread as
 * RenderHandler messages. onResume and onPause, called from outside, create and release one
 * ijkplayer per stream URL and attach each to its texture's Surface, whichever of the players or
 * the surfaces exists first. Drag gestures and device orientation go to the renderer to turn the
 * view and change the draw layout.
 */
package com.sydalix.videoplayer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;

import com.sydalix.videoplayer.gles.EglCore;
import com.sydalix.videoplayer.gles.WindowSurface;
import com.sydalix.videoplayer.renderer.StitchRenderer;
import com.sydalix.videoplayer.util.GLUtil;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays StitchRenderer.LENS_COUNT streams into OES textures and draws the stitched result on a
 * dedicated render thread; all GL work happens on that thread through RenderHandler.
 */
public class StitchView extends TextureView {
    private static final String TAG = "StitchView";

    /**
     * Assigned on the render thread once the surface is available; it stays null until then, so
     * callers check it before sending.
     */
    private RenderHandler mRenderHandler = null;
    /**
     * Created in handleInit on the render thread; it is null until the surface exists and input
     * was set, which is why setMode, getMode and the gesture and orientation callbacks check it.
     */
    private StitchRenderer mStitchRenderer;
    /**
     * Set by onResume and cleared by onPause; the MSG_RENDER loop draws and reschedules itself
     * only while this is true.
     */
    private boolean mIsActive = false;

    /**
     * Parallel arrays indexed by lens: texture i backs SurfaceTexture i, which backs Surface i,
     * which player i decodes into.
     */
    private int[] mTextureIds;
    private SurfaceTexture[] mTextures;
    private Surface[] mTextureSurfaces;
    
    /**
     * Last size given to handleResize; handleRender builds its viewport from it.
     */
    private int mWidth;
    private int mHeight;
    
    /**
     * Snapped device orientation, written by the orientation listener and read by handleRender to
     * pick the viewport shape.
     */
    private int mOrientation = StitchRenderer.ORIENTATION_PORTRAIT;
    
    /**
     * Passed to StitchRenderer.init; its length sets how many textures handleInit creates.
     */
    private String[] mCameraParams;
    private String[] mStreamURLs;
    /**
     * One player per stream URL, at the same index as mTextureSurfaces; null while paused.
     */
    private IMediaPlayer[] mMediaPlayers;
    
    private GestureDetector mGestureDetector = null;
    private OrientationEventListener mOrientationListener = null;

    public StitchView(Context context) {
        super(context);
        init();
    }

    public StitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both arrays need exactly StitchRenderer.LENS_COUNT entries. If cameraParams is not set
     * before the surface becomes available, handleInit creates no textures or renderer.
     */
    public void setInput(String[] cameraParams, String[] streamURLs) {
        if (cameraParams == null || cameraParams.length != StitchRenderer.LENS_COUNT ||
                streamURLs == null || streamURLs.length != StitchRenderer.LENS_COUNT) {
            throw new RuntimeException("Invalid camera count");
        }
        mCameraParams = cameraParams;
        mStreamURLs = streamURLs;
    }
    
    public void setMode(int mode) {
        // Before handleInit has built the renderer, the mode is dropped, not stored.
        if (mStitchRenderer != null) {
            mStitchRenderer.setMode(mode);
        }
    }
    
    public int getMode() {
        // Falls back to equirectangular before the renderer exists, so handleRender uses that
        // layout's viewport until then.
        return mStitchRenderer != null ? mStitchRenderer.getMode() : StitchRenderer.MODE_EQUIRECTANGULAR;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointCount = event.getPointerCount();
        // Only single-finger events reach the gesture detector, so a drag rotates the view; an
        // event with more pointers is returned unhandled.
        if (pointCount == 1 && mGestureDetector != null) {
            return mGestureDetector.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void onResume() {
        mIsActive = true;

        if (mStreamURLs != null) {
            // A fresh player is built per URL on each resume, since onPause releases the old ones
            // and drops the array.
            mMediaPlayers = new IMediaPlayer[mStreamURLs.length];
            for (int i=0; i<mMediaPlayers.length; i++) {
                mMediaPlayers[i] = createPlayer();
                try {
                    // An IOException from setDataSource leaves this lens unprepared; the other
                    // lenses still get their players.
                    mMediaPlayers[i].setDataSource(mStreamURLs[i]);
                    mMediaPlayers[i].prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If the texture surfaces are not built yet, the post in handleInit attaches them
                // once they exist.
                if (mTextureSurfaces != null) {
                    mMediaPlayers[i].setSurface(mTextureSurfaces[i]);
                }
            }
        }

        // Restarts the render loop, which stopped once mIsActive went false; before the render
        // thread exists, onSurfaceTextureAvailable starts the loop instead.
        if (mRenderHandler != null) {
            mRenderHandler.sendEmptyMessage(RenderHandler.MSG_RENDER);
        }
        
        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    public void onPause() {
        mIsActive = false;

        if (mMediaPlayers != null) {
            // Each player is detached from its surface and released; the array is cleared so a
            // later onResume builds new players instead of reusing released ones.
            for (int i=0; i<mMediaPlayers.length; i++) {
                if (mMediaPlayers[i].isPlaying()) {
                    mMediaPlayers[i].stop();
                }
                mMediaPlayers[i].setSurface(null);
                mMediaPlayers[i].release();
            }
            mMediaPlayers = null;
        }

        if (mOrientationListener != null) {
            // Stops orientation callbacks while paused; onResume enables them again.
            mOrientationListener.disable();
        }
    }
    
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
            Log.d(TAG, "onSurfaceTextureAvailable");
            // Each new surface gets its own thread. Looper.prepare must run before the Handler is
            // built so the handler binds to this thread's queue, and Looper.loop blocks until
            // MSG_QUIT quits it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    mRenderHandler = new RenderHandler();

                    // Messages are handled in send order, so the context and textures exist before
                    // the first MSG_RENDER draws.
                    mRenderHandler.sendMessage(mRenderHandler.obtainMessage(
                            RenderHandler.MSG_CREATE_CONTEXT, width, height, surfaceTexture));

                    mRenderHandler.sendEmptyMessage(RenderHandler.MSG_RENDER);
                    
                    Looper.loop();
                }
            }, "RenderThread").start();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, final int height) {
            Log.d(TAG, "onSurfaceTextureSizeChanged");
            // Size changes that arrive before the render thread has made its handler are not
            // forwarded; MSG_CREATE_CONTEXT carries the initial size instead.
            if (mRenderHandler != null) {
                mRenderHandler.sendMessage(mRenderHandler.obtainMessage(
                        RenderHandler.MSG_RESIZE, width, height, surfaceTexture));
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "onSurfaceTextureDestroyed");
            if (mRenderHandler != null) {
                mRenderHandler.sendMessage(mRenderHandler.obtainMessage(RenderHandler.MSG_QUIT, surface));
            }
            // Returning false leaves the SurfaceTexture to the client; MSG_QUIT on the render thread
            // releases the window surface built on it, then the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void init() {
        setSurfaceTextureListener(mSurfaceTextureListener);

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // A 4000-pixel drag turns the view by 360 degrees: a 400-pixel scroll gives 400 / 4000
            // * 360 = 36 degrees.
            private static final int mFactor = 4000;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mStitchRenderer != null) {
                    mStitchRenderer.rotate(distanceX / mFactor * 360, distanceY / mFactor * 360);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        mOrientationListener = new OrientationEventListener(getContext()) {

            @Override
            public void onOrientationChanged(int or) {
                Log.d("Test", "xdf or = " + or);
                
                // Snap the device rotation to 0, 1 or 3; angles between the ranges keep the previous value
                int orientation = -1;
                // Worked cases: or = 90 gives landscape right, or = 270 gives landscape left, or =
                // 5 or 350 gives portrait, and or = 40 leaves orientation at -1, so nothing
                // changes.
                if (or > 15 && or < 345) {
                    if (or >= 75 && or <= 105) {
                        orientation = StitchRenderer.ORIENTATION_LANDSCAPE_RIGHT;
                    } else if (or >= 255 && or <= 285) {
                        orientation = StitchRenderer.ORIENTATION_LANDSCAPE_LEFT;
                    }
                } else {
                    orientation = StitchRenderer.ORIENTATION_PORTRAIT;
                }

                // Only a real change goes to the renderer, so the frequent sensor callbacks do not
                // push the same value again.
                if (orientation != -1 && orientation != mOrientation) {
                    mOrientation = orientation;
                    if (mStitchRenderer != null) {
                        mStitchRenderer.setOrientation(orientation);
                    }
                }
                
            }
        };
    }

    private void handleInit() {
        Log.d(TAG, "handleInit");
        // Runs on the render thread after the window surface is made current, so the OES textures
        // and the renderer belong to that context.
        if (mCameraParams != null) {
            mTextureIds = new int[mCameraParams.length];
            mTextures = new SurfaceTexture[mTextureIds.length];
            mTextureSurfaces = new Surface[mTextureIds.length];

            for (int i=0; i<mTextureIds.length; i++) {
                mTextureIds[i] = GLUtil.createOESTexture();
                mTextures[i] = new SurfaceTexture(mTextureIds[i]);
                // Frames arrive on another thread; the listener only sends a message, so
                // updateTexImage runs on the render thread where the texture's context is current.
                mTextures[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        mRenderHandler.sendMessage(
                                mRenderHandler.obtainMessage(RenderHandler.MSG_TEXTURE_AVAILABLE, surfaceTexture));
                    }
                });
                mTextureSurfaces[i] = new Surface(mTextures[i]);
            }
            
            mStitchRenderer = new StitchRenderer();
            mStitchRenderer.init(mCameraParams);
            
            // Runs on the UI thread to attach surfaces to players that onResume created before the
            // surfaces existed; players created later are attached by onResume itself.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaPlayers != null) {
                        for (int i=0; i<mMediaPlayers.length; i++) {
                            mMediaPlayers[i].setSurface(mTextureSurfaces[i]);
                        }
                    }
                }
            });
        }
    }

    private void handleResize(int width, int height) {
        Log.d(TAG, "handleResize " + width + ", " + height);

        mWidth = width;
        mHeight = height;
        
        // Before the renderer exists, the size is kept only in the fields.
        if (mStitchRenderer != null) {
            mStitchRenderer.setRenderSize(width, height);
        }
    }

    private void handleRender() {
        int x, y;
        int w, h;
        
        // The clear runs even before the renderer exists, so the surface shows black until then.
        GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        x = 0;
        y = 0;
        w = mWidth;
        h = mHeight;
        // Only the equirectangular mode narrows the viewport; other modes fill the whole surface.
        if (getMode() == StitchRenderer.MODE_EQUIRECTANGULAR) {
            if (mOrientation == StitchRenderer.ORIENTATION_LANDSCAPE_LEFT || mOrientation == StitchRenderer.ORIENTATION_LANDSCAPE_RIGHT) { // landscape mode
                // Landscape uses a full-height box of width h / 2, centred horizontally: for
                // 1920x1080 this gives w = 540 and x = (1920 - 540) / 2 = 690.
                x = (w - h / 2) / 2;
                y = 0;
                w = h / 2;
            } else { // portrait mode
                // Portrait uses a 2:1 band across the full width, centred vertically, only when
                // the surface is taller than that: for 1080x1920, h becomes 540 and y = (1920 -
                // 540) / 2 = 690.
                if (h > w / 2) {
                    x = 0;
                    y = (h - w / 2) / 2;
                    h = w / 2;
                }
            }
        }
        GLES20.glViewport(x, y, w, h);
        if (mStitchRenderer != null) {
            mStitchRenderer.render(mTextureIds);
        }
    }

    /**
     * Built on the render thread, so every message it handles, and with it each handleInit,
     * handleResize and handleRender call, runs there in send order.
     */
    private class RenderHandler extends Handler {
        public static final int MSG_CREATE_CONTEXT = 1;
        public static final int MSG_RESIZE = 2;
        public static final int MSG_RENDER = 3;
        public static final int MSG_QUIT = 4;
        public static final int MSG_PLACEHOLDER = 6;
        public static final int MSG_TEXTURE_AVAILABLE = 7;

        /**
         * Owned by this handler, created on MSG_CREATE_CONTEXT, then used by MSG_RENDER and
         * released by MSG_QUIT.
         */
        private EglCore mEglCore = null;
        private WindowSurface mWindowSurface = null;

        public RenderHandler() {
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            switch (what) {
            case MSG_CREATE_CONTEXT:
                mEglCore = new EglCore();
                mWindowSurface = new WindowSurface(mEglCore, (SurfaceTexture) obj);
                // Making the window surface current first lets handleInit create textures and the
                // renderer in this context.
                mWindowSurface.makeCurrent();
                handleInit();

                // arg1 and arg2 carry the width and height from onSurfaceTextureAvailable.
                handleResize(inputMessage.arg1, inputMessage.arg2);
                break;
            case MSG_RESIZE:
                handleResize(inputMessage.arg1, inputMessage.arg2);
                break;
            case MSG_RENDER:
                // Each frame schedules the next one 30 ms after its swap, so the interval is 30 ms
                // plus draw time. When inactive, no next message is sent, and the loop waits for
                // onResume to send one.
                if (mIsActive) {
                    handleRender();
                    mWindowSurface.swapBuffers();
                    sendEmptyMessageDelayed(RenderHandler.MSG_RENDER, 30);
                }
                break;
            case MSG_QUIT:
                Log.d(TAG, "handle quit");
                // The renderer is released while the context is still alive, and the context goes
                // last before the view's SurfaceTexture. Quitting the looper ends the render thread.
                if (mStitchRenderer != null) {
                    mStitchRenderer.release();
                }
                if (mTextureSurfaces != null) {
                    // The OES textures go with the context; cleared so onResume attaches no
                    // released surface before handleInit builds new ones.
                    for (int i=0; i<mTextures.length; i++) {
                        mTextureSurfaces[i].release();
                        mTextures[i].release();
                    }
                    mTextureSurfaces = null;
                }
                mWindowSurface.release();
                mEglCore.release();
                ((SurfaceTexture) obj).release();
                Looper.myLooper().quit();
                break;
            case MSG_TEXTURE_AVAILABLE:
                SurfaceTexture surfaceTexture = (SurfaceTexture) obj;
                // Latches the newest decoded frame into this lens's OES texture; handleRender
                // draws whatever each texture last latched.
                surfaceTexture.updateTexImage();
                break;
            }
        }
    }
    
    private IMediaPlayer createPlayer() {
        // Every lens gets a player with the same options: hardware decoding off (mediacodec 0),
        // RTSP over TCP, packet buffering off and audio disabled (an 1).
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        // A static call, so the log level applies to the library as a whole and is set again for
        // every player.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_INFO);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 1);
        return ijkMediaPlayer;
    }
}
