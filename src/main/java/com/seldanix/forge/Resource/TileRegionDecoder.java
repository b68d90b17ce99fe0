/*
 * Decodes full-width horizontal strips of an image file into bitmaps, reusing a caller-supplied
 * bitmap where the platform allows. The constructor opens the file and builds a region decoder
 * from its descriptor; if either step fails, the decoder stays null and decodeTile returns null.
 * decodeTile counts in-flight decodes under lock and hands off to decodeRegion. releaseWhenIdle
 * frees the decoder and stream at once when nothing is decoding; otherwise it defers the release
 * to the last decodeTile to finish.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TileRegionDecoder {
    /**
     * Reused for every decode and rewritten on each call, so decodeRegion holds the monitor of
     * this object while it fills and uses it.
     */
    private Rect region = new Rect();
    private BitmapFactory.Options options;
    private BitmapRegionDecoder regionDecoder;
    private int imageWidth;
    private int imageHeight;
    private FileInputStream inputStream;
    // how many threads are decoding now
    private int decoding = 0;
    /**
     * Set by releaseWhenIdle while decodes are in flight; decodeTile checks it when its count
     * drops to zero.
     */
    private boolean recyclePending = false;
    /**
     * Guards decoding and recyclePending; decodeRegion synchronizes on the instance instead.
     */
    private Object lock = new Object();

    /**
     * Width and height come from the caller rather than from the file, and they set the pixel
     * bounds that decodeRegion scales the ratios against.
     */
    TileRegionDecoder(File imageFile, int width, int height) {
        try {
            inputStream = new FileInputStream(imageFile);
        } catch (FileNotFoundException e) {
            Log.e("TileRegionDecoder", "Error: file not found:", e);
        }

        if (inputStream != null) {
            try {
                regionDecoder = BitmapRegionDecoder.newInstance(inputStream.getFD(), false);
            } catch (Exception e) {
                Log.e("TileRegionDecoder", "Error: build decoder failed:", e);
            }
        }
        imageWidth = width;
        imageHeight = height;

        // The same options object serves every decode, so inBitmap and inSampleSize are reset on
        // each call.
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inMutable = true;
    }

    /**
     * Both callers hold lock and reach this only when the decode count is zero, so the decoder is
     * never recycled in the middle of a decodeTile call.
     */
    private void releaseResources() {
        if (regionDecoder != null) {
            regionDecoder.recycle();
            regionDecoder = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e("TileRegionDecoder", "Error:", e);
            }
        }
    }

    /**
     * @param startYratio           0 ~ 1.0, start of the region to decode
     * @param endYratio             0 ~ 1.0, end of the region to decode
     */
    public Bitmap decodeTile(double startYratio, double endYratio, int targetWidth, int targetHeight, int inSampleSize, ImageResource.BitmapTarget target, Bitmap.Config config) {
        // The count is raised before the null check, so the finally block can lower it on every
        // path, including when the decoder was never built.
        synchronized (lock) {
            ++decoding;
        }
        try {
            if (regionDecoder != null) {
                return decodeRegion(startYratio, endYratio, targetWidth, targetHeight, inSampleSize, target, config);
            }
        } finally {
            synchronized (lock) {
                --decoding;
                // The last decode to finish performs the release that releaseWhenIdle deferred.
                // Releasing earlier would recycle the decoder under another thread's decode.
                if (decoding == 0 && recyclePending) {
                    releaseResources();
                }
            }
        }
        return null;
    }

    public Bitmap decodeRegion(double startYratio, double endYratio, int targetWidth, int targetHeight, int inSampleSize, ImageResource.BitmapTarget target, Bitmap.Config config) {
        synchronized (this) {
            // Ratios become pixel rows, rounded up: with imageHeight 1000, ratios 0.25 and 0.5
            // give top 250 and bottom 500, which is rows 250 through 499, because Rect's bottom is
            // exclusive.
            region.top = (int) Math.ceil(startYratio * imageHeight);
            region.bottom = (int) Math.ceil(endYratio * imageHeight);
            region.left = 0;
            region.right = imageWidth;

            // On KitKat and later the target bitmap is resized in place and keeps its own config,
            // so the config argument is used only on older versions, where a new bitmap is
            // allocated instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                target.bitmap.reconfigure(targetWidth, targetHeight, target.bitmap.getConfig());
                options.inBitmap = target.bitmap;
            } else {
                options.inBitmap = Bitmap.createBitmap(targetWidth, targetHeight, config);
            }

            // A sample size of 2 decodes every second pixel in each direction, so the
            // 1000-pixel-wide strip above comes out about 500 pixels wide.
            options.inSampleSize = inSampleSize;
            Bitmap bitmap = regionDecoder.decodeRegion(region, options);
            if (bitmap == null) {
                Log.e("TileRegionDecoder", "FATAL: decode failed");
            }
            return bitmap;
        }
    }

    public void releaseWhenIdle() {
        synchronized (lock) {
            if (decoding == 0) {
                releaseResources();
            } else {
                recyclePending = true;
            }
        }
    }
}
