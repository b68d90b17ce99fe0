/*
 * Drives one holder through load and decode. startDecode creates the state; a remote source is
 * first fetched by prepareSource on the secondary pool, while a local one goes straight to the
 * DecodeTaskManager queue. When the manager picks the holder, runDecode calls decodeResource on
 * the primary pool, or on the poster thread when isLocal is set. It records status 1 for success
 * or 2 for failure, requests a swap and frees the manager slot.
 */
package com.seldanix.forge.Resource;

import android.util.Log;

import app.media.DownloadManagerProxy;
import app.media.FileDownloader;

import java.io.File;

public abstract class DecoderHolder extends ResourceHolder
{
    private FileDownloader downloader;
    private DownloadManagerProxy obsListener;
    protected boolean isLocal = false;

    class DownloadResult
    {
        boolean success = false;
        File file = null;
    }

    DecoderHolder(AsyncResourceManager mgr, int tk, int cnt, AsyncResourceManager.HolderCacheLimiter cacheLimiter)
    {
        super(mgr, tk, cnt, cacheLimiter);
    }

    protected abstract ResourceResult decodeResource();

    protected abstract boolean prepareSource();

    protected abstract boolean isRemote();

    protected abstract void onDecoded(ResourceResult result);

    private void enqueueDecode()
    {
        manager.getDecodeTaskManager().addTask(this);
    }

    public void setLocal(boolean local)
    {
        isLocal = local;
    }

    /**
     * A failed fetch sets status 2 and requests a swap without ever entering the decode queue. A
     * cancel seen after prepare ends the load without any status change here.
     */
    private void startLoad() {
        postDecode(() -> {
            prepare();
            if(isCancelled()) {
                return;
            }
            if(!prepareSource()){
                synchronized (state) {
                    state.status = 2;
                }
                manager.requestSwap();
            } else {
                enqueueDecode();
            }
        });
    }

    @Override
    public void setCounter(int cnt) {
        super.setCounter(cnt);
        FileDownloader download = this.downloader;
        if(download != null) {
            download.setCounter(cnt);
        }
    }

    public void setObsListener(DownloadManagerProxy proxy)
    {
        obsListener = proxy;
    }

    /**
     * The downloader is stored before the cancel check so that cancel and setCounter can reach the
     * active download. Success means a result file exists; otherwise result stays false and only
     * error code 3 is logged.
     */
    protected void downloadFile(String url, String md5, DownloadResult result)
    {
        downloader = new FileDownloader(obsListener);
        if (isCancelled()) {
            return;
        }
        downloader.download(url, null, md5, false, counter.getValue());
        File localFile = downloader.getResultFile();
        if (localFile != null) {
            result.file = localFile;
            result.success = true;
        } else {
            int code = downloader.getErrorCode();
            if (code == 3) {
                Log.e("DecoderHolder", "download failed " + url + " io exception");
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        FileDownloader download = downloader;
        if(null != download) {
            download.cancel();
        }
    }

    @Override
    public void startDecode() {
        state = createState();
        if (isRemote()) {
            startLoad();
        } else {
            enqueueDecode();
        }
    }

    /**
     * onTaskFinished is reached whether or not the holder was cancelled, keeping the manager's
     * running count balanced. A result produced after cancel is recycled instead of applied.
     */
    protected void runDecode() {
        postTask(() -> {
            Log.d("DecoderHolder", "decode task start token=" + token);
            ResourceResult result = decodeResource();
            synchronized (state) {
                if(!state.cancelled) {
                    if (result.success) {
                        onDecoded(result);
                        state.status = 1;
                        manager.requestSwap();
                    } else {
                        state.status = 2;
                        manager.requestSwap();
                    }
                } else {
                    result.recycle();
                }
            }

            manager.getDecodeTaskManager().onTaskFinished();
            Log.d("DecoderHolder", "decode task done token=" + token);
        }, isLocal);
    }
}
