// Stand-in for the okserver task record (com.lzy.okserver.download), written from this app's
// callers: one queued download and its progress, read by the download list screen.
package com.lzy.okserver.download;

import okhttp3.Call;

/**
 * Values are updated by the download thread while the task runs; each getter returns the latest.
 */
public class DownloadInfo {

    public static final int WAITING = 1;
    public static final int DOWNLOADING = 2;
    public static final int FINISH = 3;
    public static final int ERROR = 4;

    private final String mFileName;
    private final String mTaskKey;
    private final String mUrl;
    private final String mTargetPath;
    final DownloadListener mListener;

    volatile int mState = WAITING;
    volatile long mTotalLength = -1;
    volatile long mDownloadLength = 0;
    volatile long mNetworkSpeed = 0;
    volatile Exception mException;

    volatile boolean mRemoved = false;
    volatile boolean mDeleteFileOnRemove = false;
    volatile Call mCall;

    DownloadInfo(String fileName, String taskKey, String url, String targetPath, DownloadListener listener) {
        mFileName = fileName;
        mTaskKey = taskKey;
        mUrl = url;
        mTargetPath = targetPath;
        mListener = listener;
    }

    public String getFileName() {
        return mFileName;
    }

    /** The tag given to addTask. */
    public String getTaskKey() {
        return mTaskKey;
    }

    public String getUrl() {
        return mUrl;
    }

    /** Absolute path of the file being written. */
    public String getTargetPath() {
        return mTargetPath;
    }

    /** WAITING, DOWNLOADING, FINISH or ERROR. */
    public int getState() {
        return mState;
    }

    /** -1 until the reply gives a length (and when it never does, until FINISH). */
    public long getTotalLength() {
        return mTotalLength;
    }

    public long getDownloadLength() {
        return mDownloadLength;
    }

    /** 0 to 1; 0 while the total length is unknown, 1 at FINISH. */
    public float getProgress() {
        long total = mTotalLength;
        return total > 0 ? (float) mDownloadLength / total : 0f;
    }

    /** Bytes per second averaged since the transfer started. */
    public long getNetworkSpeed() {
        return mNetworkSpeed;
    }

    /** Why the task ended in ERROR, else null. */
    public Exception getException() {
        return mException;
    }
}
