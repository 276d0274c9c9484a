// Stand-in for the okserver download queue (com.lzy.okserver.download.DownloadManager), written
// from this app's callers (presenter/activity/FileActivityPresenter.java) and the download list
// screen. Downloads run through okhttp3.
package com.lzy.okserver.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A queue that downloads one task at a time, in the order added, into the target folder (the
 * device's public Download folder unless setTargetFolder names another). Tasks stay listed, with
 * their progress and state, until removed. The downloads use OkGo's current timeouts and common
 * headers but their own dispatcher, so OkGo.cancelAll does not stop them.
 */
public class DownloadManager {

    private static final long PROGRESS_INTERVAL_MILLISECONDS = 200;

    private static DownloadManager sInstance;

    private final List<DownloadInfo> mTasks = new ArrayList<DownloadInfo>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DownloadManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Dispatcher mDispatcher = new Dispatcher();
    private String mTargetFolder;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    /** Folder for tasks added after this call. */
    public synchronized void setTargetFolder(String targetFolder) {
        mTargetFolder = targetFolder;
    }

    public synchronized String getTargetFolder() {
        if (mTargetFolder == null) {
            mTargetFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return mTargetFolder;
    }

    /**
     * Queues request to be saved as fileName in the target folder. taskTag identifies the task;
     * adding a tag that is already listed does nothing. listener may be null.
     */
    public void addTask(String fileName, String taskTag, final GetRequest request, DownloadListener listener) {
        final DownloadInfo info;
        synchronized (this) {
            if (getDownloadInfo(taskTag) != null) {
                return;
            }
            info = new DownloadInfo(fileName, taskTag, request.getUrl(),
                    new File(getTargetFolder(), fileName).getAbsolutePath(), listener);
            mTasks.add(info);
        }
        notifyListener(info);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(info, request);
            }
        });
    }

    /** A snapshot of the listed tasks in the order added. */
    public synchronized List<DownloadInfo> getAllTask() {
        return new ArrayList<DownloadInfo>(mTasks);
    }

    public synchronized DownloadInfo getDownloadInfo(String taskTag) {
        for (DownloadInfo info : mTasks) {
            if (info.getTaskKey().equals(taskTag)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Stops the task if it is running and drops it from the list. With isDeleteFile its file,
     * whole or partial, is deleted.
     */
    public void removeTask(String taskTag, boolean isDeleteFile) {
        DownloadInfo info;
        synchronized (this) {
            info = getDownloadInfo(taskTag);
            if (info == null) {
                return;
            }
            mTasks.remove(info);
        }
        remove(info, isDeleteFile);
    }

    public void removeAllTask(boolean isDeleteFile) {
        List<DownloadInfo> tasks;
        synchronized (this) {
            tasks = new ArrayList<DownloadInfo>(mTasks);
            mTasks.clear();
        }
        for (DownloadInfo info : tasks) {
            remove(info, isDeleteFile);
        }
    }

    private void remove(DownloadInfo info, boolean isDeleteFile) {
        synchronized (info) {
            info.mRemoved = true;
            info.mDeleteFileOnRemove = isDeleteFile;
            Call call = info.mCall;
            if (call != null && info.mState == DownloadInfo.DOWNLOADING) {
                // The download thread deletes the file once its stream is closed.
                call.cancel();
                return;
            }
        }
        if (isDeleteFile) {
            new File(info.getTargetPath()).delete();
        }
    }

    /** Runs on the download thread. A removed task reports nothing more. */
    private void download(DownloadInfo info, GetRequest request) {
        OkHttpClient client = OkGo.getInstance().getOkHttpClient().newBuilder()
                .dispatcher(mDispatcher)
                .build();
        Call call;
        synchronized (info) {
            if (info.mRemoved) {
                return;
            }
            try {
                Request httpRequest = request.generateRequest();
                call = client.newCall(httpRequest);
            } catch (IllegalArgumentException e) {
                fail(info, e);
                return;
            }
            info.mCall = call;
            info.mState = DownloadInfo.DOWNLOADING;
        }
        notifyListener(info);

        File file = new File(info.getTargetPath());
        Response response = null;
        try {
            response = call.execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            ResponseBody body = response.body();
            info.mTotalLength = body.contentLength();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long start = System.currentTimeMillis();
            long lastReport = start;
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    info.mDownloadLength += len;
                    long now = System.currentTimeMillis();
                    info.mNetworkSpeed = info.mDownloadLength * 1000 / Math.max(now - start, 1);
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLISECONDS) {
                        lastReport = now;
                        notifyListener(info);
                    }
                }
            } finally {
                out.close();
            }
            synchronized (info) {
                if (info.mRemoved) {
                    if (info.mDeleteFileOnRemove) {
                        file.delete();
                    }
                    return;
                }
                if (info.mTotalLength < 0) {
                    info.mTotalLength = info.mDownloadLength;
                }
                info.mState = DownloadInfo.FINISH;
            }
            notifyListener(info);
        } catch (IOException e) {
            synchronized (info) {
                if (info.mRemoved) {
                    if (info.mDeleteFileOnRemove) {
                        file.delete();
                    }
                    return;
                }
            }
            fail(info, e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void fail(DownloadInfo info, Exception e) {
        info.mException = e;
        info.mState = DownloadInfo.ERROR;
        notifyListener(info);
    }

    private void notifyListener(final DownloadInfo info) {
        if (info.mListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!info.mRemoved) {
                    info.mListener.onProgress(info);
                }
            }
        });
    }
}
