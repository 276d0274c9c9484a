// Stand-in for the ijkplayer player interface (tv.danmaku.ijk.media.player.IMediaPlayer), written
// from this app's callers (videoplayer/view/VideoView.java, StitchView.java). It decodes nothing.
package tv.danmaku.ijk.media.player;

import android.view.Surface;

import java.io.IOException;

public interface IMediaPlayer {

    void setDataSource(String path) throws IOException;

    /** Prepares in the background and starts playing once prepared; start is never called. */
    void prepareAsync();

    /** May be called before or after prepareAsync; null detaches the output. */
    void setSurface(Surface surface);

    boolean isPlaying();

    void stop();

    void release();

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
