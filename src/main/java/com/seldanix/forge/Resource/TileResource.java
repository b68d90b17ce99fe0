/*
 * Cuts bands out of a tiled ImageResource at a reduced scale. The constructor reads the source
 * size, output size and band triples from sizes, and computes one sample size and one target size
 * shared by all bands. startDecode decodes the first band on a worker into a target bitmap sized
 * for the largest band, and applyState hands both over. getTile then returns that band once before
 * decoding others on demand into the same target, whose bytes the cache limiter counts until
 * resume releases them.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

public class TileResource extends ResourceHolder {
    private ImageResource source = null;
    private ImageResource.BitmapTarget target = null;
    private Bitmap bitmap = null;
    private ArrayList<TileRegion> regions = new ArrayList<TileRegion>();
    private Bitmap.Config config;

    public TileResource(AsyncResourceManager manager, int counter, int id, ImageResource source, int[] sizes,
            int bitsPerPixel, AsyncResourceManager.HolderCacheLimiter limiter) {
        super(manager, counter, id, limiter);
        this.source = source;
        if (source != null) {
            // The source shares this holder's counter; setCounter keeps the two in step.
            source.setCounter(id);
        }
        config = configFor(bitsPerPixel);
        int sampleSize = 1;
        // sizes holds the source width and height at 1 and 2, the output width and height at 3 and
        // 4, then triples of band index, top and height in source pixels; sizes[0] is not read.
        int sourceWidth = sizes[1];
        int sourceHeight = sizes[2];
        int width = sizes[3];
        int height = sizes[4];
        double w1 = (double) sourceWidth / sourceHeight;
        double h1 = (double) width / height;
        double w, h;
        // Picks the largest source area with the output's aspect ratio. Example: a 4000x2000
        // source (2.0) against a 1000x1000 output (1.0) gives w = h = 2000, larger than the
        // output, so the target becomes 1000x1000 at sample size 1; a 400x400 source gives scale
        // 2.5, sample size 2 and a 500x500 target.
        if (w1 > h1) {
            w = sourceHeight * width / height;
            h = sourceHeight;
        } else {
            w = sourceWidth;
            h = sourceWidth * height / width;
        }
        // A smaller visible area gets a power-of-two sample size and a reduced target size
        if (w <= width) {
            if (w < width) {
                double scale = (double) width / w;
                while (sampleSize * 2 < scale) {
                    sampleSize *= 2;
                }
                w = width / sampleSize;
                h = height / sampleSize;
            }
        } else {
            w = width;
            h = height;
        }
        for (int i = 5; i < sizes.length; i += 3) {
            // Band edges as fractions of source height; the pixel height is the difference of
            // rounded-up edges, so adjacent bands leave no gap. Example: h 1000, source height
            // 2000, and a band with top 0 and height 1000 give 0 to 0.5 and a height of 500.
            double y1 = (double) sizes[i + 1] / sourceHeight;
            double y2 = (double) (sizes[i + 1] + sizes[i + 2]) / sourceHeight;
            int index = sizes[i];
            int regionWidth = (int) w;
            int y1_ = (int) Math.ceil(h * y1);
            int y2_ = (int) Math.ceil(h * y2);
            TileRegion region = new TileRegion(index, sampleSize, regionWidth, y2_ - y1_, y1, y2);
            regions.add(region);
        }
    }

    class TileRegion {
        TileRegion(int index, int sampleSize, int w, int h, double y1, double y2) {
            this.index = index;
            this.sampleSize = sampleSize;
            this.width = w;
            this.height = h;
            // The top and bottom fractions are held in x and y and passed as such to decodeRegion.
            this.x = y1;
            this.y = y2;
        }

        int sampleSize = 1;
        int width = 0;
        int height = 0;
        int index;
        double x, y;
    }

    @Override
    protected ResourceHolder.DecodeState createState() {
        return new TileState();
    }

    @Override
    public void setCounter(int counter) {
        super.setCounter(counter);
        if (source != null) {
            source.setCounter(counter);
        }
    }

    class TileState extends ResourceHolder.DecodeState {
        Bitmap bitmap = null;
        ImageResource.BitmapTarget target = null;
    }

    @Override
    public void startDecode() {
        state = createState();
        postTask(() -> {
            prepare();
            if (isCancelled()) {
                return;
            }
            ImageResource.BitmapTarget newTarget = new ImageResource.BitmapTarget();
            // On older API levels no target bitmap is preallocated, and the holder reaches
            // decodeRegion empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int maxHeight = 0;
                int maxWidth = 0;
                for (TileRegion region : regions) {
                    if (region.height > maxHeight) {
                        maxHeight = region.height;
                    }
                    if (region.width > maxWidth) {
                        maxWidth = region.width;
                    }
                }
                newTarget.bitmap = Bitmap.createBitmap(maxWidth, maxHeight, config);
            }
            // Needs at least one band; the first is decoded eagerly, and getTile expects it to be
            // asked for first.
            TileRegion region = regions.get(0);
            Bitmap tile = source.decodeRegion(region.x, region.y, region.width, region.height, region.sampleSize,
                    newTarget, config);
            if (newTarget.bitmap != null) {
                cacheLimiter.addBytes(newTarget.bitmap.getByteCount(), 1);
            }
            // Checked and filled under the state's lock; a cancelled decode releases its target
            // instead. Status 1 means a tile is ready and a swap was requested, and 2 that
            // decoding failed.
            synchronized (state) {
                TileState tileState = (TileState) state;
                if (!tileState.cancelled) {
                    tileState.target = newTarget;
                    tileState.bitmap = tile;
                    if (tile != null) {
                        tileState.status = 1;
                        manager.requestSwap();
                    } else {
                        tileState.status = 2;
                    }
                } else {
                    recycleTarget(newTarget);
                }
            }
        }, false);
    }

    @Override
    public int getStatus() {
        return 0;
    }

    /**
     * The first call returns the eagerly decoded band and clears it, logging if the index differs;
     * later calls decode the matching band synchronously into the applied target, and an unknown
     * index returns null.
     */
    public Bitmap getTile(int index) {
        if (bitmap != null) {
            TileRegion region = regions.get(0);
            if (index != region.index) {
                android.util.Log.e("ImageTileAsyncHolder", "FATAL: should take largest region first");
            }
            Bitmap tile = bitmap;
            bitmap = null;
            return tile;
        }
        for (TileRegion region : regions) {
            if (region.index == index) {
                Bitmap bitmap = source.decodeRegion(region.x, region.y, region.width, region.height, region.sampleSize,
                        target, config);
                if (target.bitmap != null) {
                    cacheLimiter.addBytes(target.bitmap.getByteCount(), 1);
                }
                return bitmap;
            }
        }
        android.util.Log.e("ImageTileAsyncHolder", "FATAL: not found index=" + index);
        return null;
    }

    @Override
    protected void resume() {
        super.resume();
        // Releases the target's bytes from the limiter and recycles its bitmap.
        recycleTarget(target);
    }

    @Override
    protected void applyState(ResourceHolder.DecodeState state) {
        TileState tileState = (TileState) state;
        // Takes ownership of target and bitmap and clears them in the state.
        target = tileState.target;
        tileState.target = null;
        bitmap = tileState.bitmap;
        tileState.bitmap = null;
    }

    private void recycleTarget(ImageResource.BitmapTarget target) {
        if (target != null && target.bitmap != null) {
            cacheLimiter.releaseBytes(target.bitmap.getByteCount(), 1);
            target.bitmap.recycle();
            target.bitmap = null;
        }
    }
}
