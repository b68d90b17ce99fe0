/*
 * Loads one image for the asynchronous resource manager, from an inline base64 PNG data URL or
 * from a local or downloaded file, and delivers it as a bitmap or, when too large, as a tile
 * region decoder. isRemote classifies the url and sets the local file, prepareSource fills it by
 * download, and decodeResource needs one of these to have run. onDecoded copies the BitmapResult
 * into the BitmapState made by createState, and applyState then moves it into the live fields.
 * Bitmap bytes are added to the shared cache limiter on delivery and released by resume.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.media.BitmapResampler;
import com.seldanix.forge.NativeBridge.ResampleMode;

public class ImageResource extends DecoderHolder {
    private String cacheKey = null;
    /**
     * Set by isRemote for a base64 data URL; decodeResource then decodes the url text itself
     * instead of a file.
     */
    private boolean isBase64 = false;
    private File file = null;
    /**
     * True only when the file came from prepareSource, so a failed decode deletes downloaded files
     * but never one named by a file: URL.
     */
    private boolean fileReady = false;
    private Bitmap bitmap = null;
    public String url;
    /**
     * Size of the applied image as reported by fillStatus; for a tiled image this is the full
     * source size.
     */
    private int width = 0;
    private int height = 0;
    private boolean tiled = false;
    /**
     * Width cap for decoding; 0 means none, and decodeFile ignores values of 2048 or more.
     */
    private int maxWidth = 0;
    private Bitmap.Config config;
    /**
     * Set once a tiled result is delivered and not cleared in this class, which keeps canDrop
     * false from then on.
     */
    private boolean usesTiles = false;

    public ImageResource(AsyncResourceManager manager, int counter, int id, String url, String cacheKey, int bitsPerPixel,
            AsyncResourceManager.HolderCacheLimiter limiter) {
        super(manager, counter, id, limiter);
        this.url = url;
        this.cacheKey = cacheKey;
        this.config = configFor(bitsPerPixel);
    }

    /**
     * Sets the cap that decodeFile uses to downscale wide images.
     */
    public void setMaxWidth(int max, int width) {
        maxWidth = max;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    protected void resume() {
        super.resume();
        int memoryUsage = 0;
        // Releases a decoded bitmap not yet applied first, otherwise the applied one, and reports
        // the freed bytes to the cache limiter.
        Bitmap storedBitmap = bitmapState.bitmap;
        if (storedBitmap != null) {
            memoryUsage = storedBitmap.getByteCount();
            bitmapState.bitmap.recycle();
            bitmapState.bitmap = null;
        }
        else if (bitmap != null) {
            memoryUsage = bitmap.getByteCount();
            bitmap.recycle();
            bitmap = null;
        }
        // Called even when nothing was held, in which case it releases 0 bytes.
        cacheLimiter.releaseBytes(memoryUsage, 0);
        TileRegionDecoder regionDecoder = bitmapState.tiles;
        if (regionDecoder != null) {
            regionDecoder.releaseWhenIdle();
        }
    }

    @Override
    protected ResourceHolder.ResourceResult decodeResource() {
        // Checked before file because isRemote leaves file null for data URLs.
        if (isBase64) {
            return decodeBase64(url);
        }
        if (file == null) {
            android.util.Log.e("ImageAsyncHolder", "Error: local file not prepared");
            return new BitmapResult(false, null);
        }
        return decodeFile(file, fileReady);
    }

    @Override
    protected boolean prepareSource() {
        DownloadResult result = new DownloadResult();
        downloadFile(url, cacheKey, result);
        if (result.success) {
            file = result.file;
            fileReady = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean isRemote() {
        file = null;
        String url = this.url;
        // The prefix is 22 characters, which decodeBase64 strips; data URLs of other types fall
        // through to resolvePath.
        if (url.startsWith("data:image/png;base64,")) {
            android.util.Log.d("ImageAsyncHolder", "found base64 data_length=" + url.length());
            isBase64 = true;
            return false;
        }
        this.url = resolvePath(url);
        if (this.url.indexOf("file://") == 0) {
            file = new File(this.url.substring(7));
        }
        return file == null;
    }

    /**
     * Returns the applied bitmap: null before applyState, after resume has recycled it, and for
     * tiled images.
     */
    public Bitmap requestDecoder() {
        return bitmap;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int fillStatus(int token, int[] status) {
        int result = super.fillStatus(token, status);
        // Appends width, height and a 0/1 tiled flag after the slots the superclass filled, but
        // only if three slots remain. Example: super returns 2 and status has length 5, so indices
        // 2 to 4 are written and 5 is returned; with length 4 nothing is added and 2 is returned.
        if (status.length >= 3 + result) {
            int i = 0;
            status[result + i++] = width;
            status[result + i++] = height;
            status[result + i++] = tiled ? 1 : 0;
            result += i;
        }
        return result;
    }

    public static class BitmapTarget {
        Bitmap bitmap = null;
    }

    class BitmapState extends ResourceHolder.DecodeState {
        public Bitmap bitmap;
        public int width;
        public int height;
        public TileRegionDecoder tiles = null;
    }

    /**
     * The state last made by createState; onDecoded, resume and decodeRegion all act on this one.
     */
    private BitmapState bitmapState;
    @Override
    protected BitmapState createState() {
        bitmapState = new BitmapState();
        return bitmapState;
    }

    @Override
    protected void onDecoded(ResourceHolder.ResourceResult result) {
        BitmapResult finalResult = (BitmapResult) result;
        BitmapState targetState = bitmapState;
        Bitmap bitmap = finalResult.bitmap;
        targetState.bitmap = bitmap;
        targetState.width = finalResult.width;
        targetState.height = finalResult.height;
        // Tiled images are not counted by the cache limiter, and from then on canDrop always returns
        // false.
        if ((targetState.tiles = finalResult.tiles) != null) {
            usesTiles = true;
        } else if (bitmap != null) {
            cacheLimiter.addBytes(bitmap.getByteCount(), 0);
        }
    }

    class BitmapResult extends ResourceHolder.ResourceResult {
        public int width = 0;
        public int height = 0;
        public TileRegionDecoder tiles = null;

        public Bitmap bitmap;
        /**
         * Takes the size from the bitmap, leaving 0 by 0 when it is null.
         */
        BitmapResult(boolean success, Bitmap bitmap) {
            super(success);
            this.bitmap = bitmap;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }

        /**
         * Tiled result: no pixels, only the full source size and the decoder for later region
         * reads.
         */
        BitmapResult(boolean success, int width, int height, TileRegionDecoder regionDecoder) {
            super(success);
            tiles = regionDecoder;
            this.width = width;
            this.height = height;
        }

        @Override
        public void recycle() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    @Override
    protected void applyState(ResourceHolder.DecodeState state) {
        BitmapState targetState = (BitmapState) state;
        // Moves the bitmap out of the state, so resume recycles it through the field rather than
        // through the state.
        bitmap = targetState.bitmap;
        targetState.bitmap = null;
        height = targetState.height;
        width = targetState.width;
        tiled = targetState.tiles != null;
    }

    BitmapResult decodeBase64(String url) {
        Bitmap bitmap = null;
        try {
            // Skips the 22-character prefix; flag 0 is Base64.DEFAULT, and malformed data or an
            // undecodable image ends in a failed result.
            byte[] decodedBytes = Base64.decode(url.substring(22), 0);
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception ex) {
            android.util.Log.e("ImageAsyncHolder", "Bitmap decode failed,", ex);
        }

        if (bitmap != null) {
            return new BitmapResult(true, bitmap);
        }
        return new BitmapResult(false, null);
    }

    BitmapResult decodeFile(File f, boolean deleteOnFail) {
        BitmapFactory.Options options;
        Bitmap bitmap = null;
        boolean keepFile = false;
        // A missing or empty file goes straight to the failure path, which deletes it if it was
        // downloaded.
        if (f.exists() && f.length() > 0) {
            try {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                FileInputStream mFileInputStream = new FileInputStream(f);
                BitmapFactory.decodeStream(mFileInputStream, null, options);
                mFileInputStream.close();
                mFileInputStream = null;

                int width = options.outWidth;
                int height = options.outHeight;
                boolean resize = false;

                // Downscales only when the cap is narrower than the image, under 2048, and shrinks
                // it by more than 10%. Example: cap 500 on 1000x800 gives ratio 0.5, so the target
                // is 500x400; cap 950 on the same image gives 0.95 and keeps full size.
                if (maxWidth > 0 && maxWidth < options.outWidth && maxWidth < 2048 && (float) maxWidth / options.outWidth < 0.9f) {
                    resize = true;
                    width = maxWidth;
                    height = (int) ((float) maxWidth / options.outWidth * options.outHeight);
                }
                // If the target still exceeds 2048 on either side, no pixels are decoded and a
                // tile decoder is returned with the full source size; e.g. 3000x1000 with no cap
                // is tiled, while a cap of 1000 on 4000x8000 gives 1000x2000 and is decoded.
                if (width > 2048 || height > 2048) {
                    TileRegionDecoder regionDecoder = new TileRegionDecoder(f, options.outWidth, options.outHeight);
                    return new BitmapResult(true, options.outWidth, options.outHeight, regionDecoder);
                }

                mFileInputStream = new FileInputStream(f);
                options.inJustDecodeBounds = false;
                if (!resize) {
                    // The resize path samples into ARGB_8888 anyway and converts to config at the
                    // end.
                    options.inPreferredConfig = config;
                }
                // Reached only when resizing an oversized source: 4000x8000 gives 8000/2048 ≈ 3.9,
                // so inSampleSize 4, which cuts decode memory before resampling.
                if (options.outWidth > 2048 || options.outHeight > 2048) {
                    double maxSize = Math.max(options.outHeight, options.outWidth);
                    double scale = maxSize / 2048;
                    options.inSampleSize = (int) Math.ceil(scale);
                }

                bitmap = BitmapFactory.decodeStream(mFileInputStream, null, options);
                mFileInputStream.close();
                mFileInputStream = null;
                if (bitmap == null) {
                    android.util.Log.e("ImageAsyncHolder", "Decode failed(bitmap null): url=" + url + " path=" + f.getAbsolutePath());
                    return new BitmapResult(false, null);
                }
                if (resize) {
                    // Area resampling to the exact target size computed above.
                    Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    BitmapResampler.resample(ResampleMode.AREA, bitmap, newBitmap);
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
                // Converts to the configured format when the decoder or resampler produced
                // another; the copy is mutable.
                if (bitmap.getConfig() != config) {
                    Bitmap oldBitmap = bitmap;
                    bitmap = oldBitmap.copy(config, true);
                    oldBitmap.recycle();
                    oldBitmap = null;
                }
                android.util.Log.d("ImageAsyncHolder", "Decode success: url=" + url);
                return new BitmapResult(true, bitmap);
            } catch (Exception e) {
                // IO errors let the file be deleted below; other exceptions keep it.
                keepFile = !(e instanceof IOException);
                android.util.Log.e("ImageAsyncHolder", "Decode failed: url=" + url + " error:", e);
            }
        }
        if (deleteOnFail && !keepFile) {
            f.delete();
        }

        return new BitmapResult(false, null);
    }

    public Bitmap decodeRegion(double x, double y, int width, int height, int sampleSize, BitmapTarget tile,
            Bitmap.Config config) {
        // Valid only after a tiled result has reached onDecoded; otherwise tiles is null.
        return bitmapState.tiles.decodeTile(x, y, width, height, sampleSize, tile, config);
    }

    @Override
    public boolean canDrop() {
        if (usesTiles) {
            return false;
        }
        return !paused;
    }
}
