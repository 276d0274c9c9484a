// Stand-in for the OkGo HTTP library's download callback (com.lzy.okgo.callback.FileCallback),
// written from this app's callers (view/adapter/PhotoAdapter.java).
package com.lzy.okgo.callback;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes the reply body to destFileDir/destFileName (the folder is created, an existing file is
 * replaced) and hands that File to onSuccess. Progress reaches downloadProgress on the main
 * thread, at most every 100 ms and once at the end.
 */
public abstract class FileCallback extends AbsCallback<File> {

    private static final long PROGRESS_INTERVAL_MILLISECONDS = 100;

    private final String mDestFileDir;
    private final String mDestFileName;

    public FileCallback(String destFileDir, String destFileName) {
        mDestFileDir = destFileDir;
        mDestFileName = destFileName;
    }

    /**
     * totalSize is -1 when the reply does not give its length, and progress (0 to 1) is then 0
     * until the end. networkSpeed is in bytes per second.
     */
    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }

    @Override
    public File convertResponse(final Call call, Response response) throws Exception {
        File dir = new File(mDestFileDir);
        dir.mkdirs();
        File file = new File(dir, mDestFileName);

        ResponseBody body = response.body();
        long total = body.contentLength();
        long current = 0;
        long start = System.currentTimeMillis();
        long lastReport = 0;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MILLISECONDS) {
                    lastReport = now;
                    postProgress(call, current, total, start, now);
                }
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        postProgress(call, current, total < 0 ? current : total, start, System.currentTimeMillis());
        return file;
    }

    private void postProgress(final Call call, final long current, final long total, long start, long now) {
        final float progress = total > 0 ? (float) current / total : 0f;
        long elapsed = Math.max(now - start, 1);
        final long speed = current * 1000 / elapsed;
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    downloadProgress(current, total, progress, speed);
                }
            }
        });
    }
}
