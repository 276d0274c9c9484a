// Stand-in for the ijkplayer native RTSP player (tv.danmaku.ijk.media.player.IjkMediaPlayer),
// written from this app's callers (videoplayer/view/VideoView.java, StitchView.java). It opens no
// stream and decodes nothing: it keeps the URL, options, surface and playing state so the code
// that drives it runs. No frame is ever produced; once prepared it reports the stream's video size,
// as the real player does when the stream starts.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int IJK_LOG_INFO = 4;

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** The video size every stream reports once prepared. */
    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;

    private static int sLogLevel = IJK_LOG_INFO;

    /** Options per category, by name; long and String values share one map. */
    private final Map<Integer, Map<String, Object>> mOptions = new HashMap<Integer, Map<String, Object>>();

    private String mDataSource;
    private Surface mSurface;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private boolean mPlaying = false;
    private boolean mReleased = false;

    public IjkMediaPlayer() {
    }

    public static void native_setLogLevel(int level) {
        sLogLevel = level;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    public void setOption(int category, String name, long value) {
        putOption(category, name, value);
    }

    public void setOption(int category, String name, String value) {
        putOption(category, name, value);
    }

    private void putOption(int category, String name, Object value) {
        Map<String, Object> options = mOptions.get(category);
        if (options == null) {
            options = new HashMap<String, Object>();
            mOptions.put(category, options);
        }
        options.put(name, value);
    }

    /** The value set for name in category, a Long or a String, or null if never set. */
    public Object getOption(int category, String name) {
        Map<String, Object> options = mOptions.get(category);
        return options == null ? null : options.get(name);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mDataSource = path;
    }

    public String getDataSource() {
        return mDataSource;
    }

    /**
     * Counts as prepared at once and, as the callers expect, plays from then on until stop or
     * release. A released player stays stopped. The video size follows on the main looper, as
     * the real player's events do, unless the player is released first.
     */
    @Override
    public void prepareAsync() {
        if (!mReleased && mDataSource != null) {
            mPlaying = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mReleased && mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this,
                                VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
                    }
                }
            });
        }
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void stop() {
        mPlaying = false;
    }

    @Override
    public void release() {
        mPlaying = false;
        mReleased = true;
        mSurface = null;
        mOnVideoSizeChangedListener = null;
    }

    /** Called with the video size once the player is prepared. */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }
}
