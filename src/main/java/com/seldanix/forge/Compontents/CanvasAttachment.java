package com.seldanix.forge.Compontents;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;

import app.media.FileDownloader;
import app.media.TextAttach;

/**
 * What one view keeps across its canvases: the page's fonts, and the colour the canvas covers the
 * page with.
 */
public class CanvasAttachment {
    /**
     * getTextAttach() and getStore() both return this same object.
     */
    private final TextAttach textAttach = new TextAttach();
    /**
     * Volatile so a change made on another thread is seen by the next draw.
     */
    private volatile int coverColor = Color.TRANSPARENT;

    public TextAttach getTextAttach() {
        return textAttach;
    }

    public TextAttach getStore() {
        return textAttach;
    }

    /** Loads a font file (a path, a file:// or a remote URL) under a family name for the page. */
    public void applyFont(String fontName, String fontUrl) {
        String path = fontUrl.startsWith("file://") ? fontUrl.substring("file://".length()) : fontUrl;
        if (fontUrl.startsWith("http")) {
            File file = FileDownloader.fetch(null, fontUrl);
            // http and https URLs are downloaded first; a failed download leaves path null, and
            // the font load then fails into the log below.
            path = file != null ? file.getPath() : null;
        }
        try {
            textAttach.addFont(fontName, Typeface.createFromFile(path));
        } catch (RuntimeException e) {
            Log.e("CanvasAttachment", "Failed to load font " + fontUrl, e);
        }
    }

    /** Each value from 0 to 1. */
    public void enableCover(float r, float g, float b, float alpha) {
        // For example (1, 0, 0, 0.5) gives alpha round(127.5) = 128, that is 0x80FF0000.
        coverColor = Color.argb(Math.round(alpha * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    public void disableCover() {
        // Transparent is 0, which dispatchDraw skips.
        coverColor = Color.TRANSPARENT;
    }

    /** Transparent when the page is not covered. */
    public int getCoverColor() {
        return coverColor;
    }
}
