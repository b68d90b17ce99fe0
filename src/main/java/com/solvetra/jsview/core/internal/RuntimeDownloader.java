/*
 * Runs file downloads for a session on a two-thread pool. A dedicated HandlerThread creates the
 * pool and hands each request to it. Results come back through DownloadCallback on a pool thread,
 * not on the caller's thread.
 */
package com.solvetra.jsview.core.internal;

import android.os.Handler;
import android.os.HandlerThread;

import app.media.DownloadManagerProxy;
import app.media.FileDownloader;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RuntimeDownloader {
    private JsViewSession session;
    HandlerThread workerThread;
    Handler handler;
    ExecutorService executor;

    public RuntimeDownloader(JsViewSession session) {
        this.session = session;
        workerThread = new HandlerThread("runtimeDownload");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        // The pool is created on the worker thread. downloadFile posts to the same queue, so this
        // creation runs before any request posted later checks executor.
        handler.post(() -> {
            executor = Executors.newFixedThreadPool(2);
        });
    }

    public interface DownloadCallback {
        void onSuccess(String filePath);
        void onFailure(int errCode, String errMsg);
    }

    public void downloadFile(String url, String path, DownloadCallback callback) {
        handler.post(() -> {
            if (executor != null) executor.execute(() -> {
                DownloadManagerProxy dm = session.getCore().getDownloadManagerProxy();
                FileDownloader fd = new FileDownloader(dm);
                fd.download(url, null, path, false, 0);
                File dest = fd.getResultFile();
                // A null result file means failure, which is reported with the downloader's error
                // code.
                if (dest != null) {
                    callback.onSuccess(dest.getAbsolutePath());
                } else {
                    callback.onFailure(fd.getErrorCode(), "download failed.");
                }
            });
        });
    }
}
