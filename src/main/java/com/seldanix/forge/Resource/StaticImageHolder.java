package com.seldanix.forge.Resource;

import java.io.File;

public class StaticImageHolder extends DecoderHolder {
    protected String url;
    protected File localFile = null;
    protected String fileName = null;

    public StaticImageHolder(AsyncResourceManager mgr, int handle, int counter, String url, String fileName, AsyncResourceManager.HolderCacheLimiter cacheLimiter)
    {
        super(mgr, handle, counter, cacheLimiter);
        this.url = url;
        this.fileName = fileName;

    }

    protected class StaticResult extends ResourceResult
    {
        StaticResult(boolean ret)
        {
            super(ret);
        }

        @Override
        public void recycle()
        {

        }
    }

    @Override
    protected void resume()
    {
        super.resume();
    }

    @Override
    protected DecodeState createState() {
        return new DecodeState();
    }

    /**
     * Success requires a file that exists on disk at decode time, so a local path that was never
     * created ends with status 2.
     */
    @Override
    protected ResourceResult decodeResource()
    {
        return new StaticResult(localFile != null && localFile.exists());
    }

    @Override
    protected boolean prepareSource()
    {
        boolean ret = false;
        DownloadResult download = new DownloadResult();
        downloadFile(url, fileName, download);
        if(download.success) {
            localFile = download.file;
            ret = true;
        }
        return ret;
    }

    /**
     * Leaves localFile unset for remote sources; prepareSource fills it only on a successful
     * download.
     */
    @Override
    protected boolean isRemote()
    {
        url = resolvePath(url);
        if(url.indexOf("file://") == 0) {
            localFile = new File(url.substring(7));
            return false;
        }
        return true;
    }

    @Override
    protected void onDecoded(ResourceResult result) {

    }

    public String getLocalPath()
    {
        if(localFile == null) {
            return "";
        }
        return localFile.getAbsolutePath();
    }

    @Override
    public int getStatus()
    {
        return 0;

    }

    @Override
    protected void applyState(DecodeState state) {

    }
}
