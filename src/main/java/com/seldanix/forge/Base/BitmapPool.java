package com.seldanix.forge.Base;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses the bitmaps that sync textures are drawn into; the renderer uploads each one before the
 * next obtain.
 */
public class BitmapPool {
    private final List<Bitmap> bitmaps = new ArrayList<>();

    /** A mutable ARGB_8888 bitmap of exactly this size; its old content stays until cleared. */
    public synchronized Bitmap obtain(int width, int height) {
        // Nothing marks a bitmap as taken, so every obtain with the same size returns the same
        // bitmap.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                return bitmap;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmaps.add(bitmap);
        return bitmap;
    }

    public synchronized void clear(boolean recycle) {
        // Recycling frees every pooled bitmap's pixels; a caller still holding one must not draw
        // it afterwards.
        if (recycle) {
            for (Bitmap bitmap : bitmaps) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }
}
