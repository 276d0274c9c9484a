// Stand-in for the okserver download listener (com.lzy.okserver.download), written from this
// app's callers, which pass null; a screen that wants pushes instead of polling can pass one.
package com.lzy.okserver.download;

public interface DownloadListener {

    /**
     * Runs on the main thread whenever the task's progress or state changes. Read the current
     * values from info.
     */
    void onProgress(DownloadInfo info);
}
