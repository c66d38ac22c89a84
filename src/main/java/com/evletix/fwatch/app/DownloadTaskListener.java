/*
 * Adapts FileDownloader listener callbacks to a DownloadCallback by forwarding each event
 * one-to-one. pending drops the byte counts, error drops the Throwable, and completed adds the
 * position fixed at construction.
 */
package com.evletix.fwatch.app;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

public final class DownloadTaskListener extends FileDownloadListener {

    DownloadCallback callback;
    private int position;

    /**
     * The position is fixed for the listener's lifetime and is passed only to onCompleted. The
     * callback is not null-checked, so a null callback makes every event throw
     * NullPointerException.
     */
    public DownloadTaskListener(DownloadCallback callback, int position)
    {
        this.callback = callback;
        this.position = position;
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        callback.onPending(task);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        callback.onCompleted(task, this.position);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        callback.onProgress(task, soFarBytes, totalBytes);
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        callback.onError(task);
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        callback.onPaused(task, soFarBytes, totalBytes);
    }

    @Override
    protected void warn(BaseDownloadTask task) {
        callback.onWarn(task);
    }

    @Override
    protected void started(BaseDownloadTask task) {
        callback.onStarted(task);
    }

}
