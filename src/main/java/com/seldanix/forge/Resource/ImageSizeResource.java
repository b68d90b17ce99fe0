/*
 * Downloads an image only to learn its pixel size, and returns that size from getSource as JSON,
 * e.g. {"width":640,"height":480}. prepareSource keeps the downloaded file in the inherited
 * localFile and reads its bounds without decoding pixels; width and height stay 0 when the
 * download or the read fails.
 */
package com.seldanix.forge.Resource;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class ImageSizeResource extends StaticImageHolder {
    private int width = 0;
    private int height = 0;

    public ImageSizeResource(AsyncResourceManager manager, int counter, int id, String url, String fileName,
            AsyncResourceManager.HolderCacheLimiter limiter) {
        super(manager, counter, id, url, fileName, limiter);
    }

    private void readSize(File f) {
        FileInputStream tempBitmapStream = null;
        try {
            tempBitmapStream = new FileInputStream(f);
            BitmapFactory.Options mBitmapOption = new BitmapFactory.Options();
            // Bounds-only decode: no bitmap is allocated, and a file BitmapFactory cannot read
            // leaves -1 in both fields.
            mBitmapOption.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(tempBitmapStream, null, mBitmapOption);
            width = mBitmapOption.outWidth;
            height = mBitmapOption.outHeight;
        } catch (Exception e) {
            android.util.Log.e("ImageDownloadHolder", "getImageSize error:", e);
        } finally {
            // Closed in finally so the stream is released even when reading throws; close errors
            // are ignored.
            if (tempBitmapStream != null)
                try {
                    tempBitmapStream.close();
                    tempBitmapStream = null;
                } catch (Exception e) {
                }
        }
    }

    @Override
    public String getSource() {
        JSONObject json = new JSONObject();
        try {
            json.put("width", width);
            json.put("height", height);
        } catch (Exception e) {
            android.util.Log.e("ImageDownloadHolder", "getInfoJson error", e);
            return null;
        }
        return json.toString();
    }

    @Override
    public boolean prepareSource() {
        DownloadResult result = new DownloadResult();
        downloadFile(url, fileName, result);
        if (result.success) {
            localFile = result.file;
            readSize(localFile);
            return true;
        }
        return false;
    }

}
