/*
 * Receives download lifecycle events from the FileDownloader library, as forwarded by
 * DownloadTaskListener, plus onStateChanged for an app's selected flag, which that listener never
 * calls.
 */
package com.evletix.fwatch.app;

import com.liulishuo.filedownloader.BaseDownloadTask;

public interface DownloadCallback {

    void onStarted(BaseDownloadTask task);

    void onWarn(BaseDownloadTask task);
    void onPaused(BaseDownloadTask task, int soFarBytes, int totalBytes);
    void onError(BaseDownloadTask task);
    void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes);
    void onCompleted(BaseDownloadTask task, int pos);
    void onPending(BaseDownloadTask task);
    void onStateChanged(String appId, boolean selected);
}
