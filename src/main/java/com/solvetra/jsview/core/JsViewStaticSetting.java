/*
 * Registers a typeface with TypefaceProvider under a name, silently ignoring a null or empty name
 * or a null typeface.
 */
package com.solvetra.jsview.core;

import android.graphics.Typeface;

import app.media.TypefaceProvider;

public class JsViewStaticSetting {
    public static void addFont(String name, Typeface typeface) {
        if (name == null || name.isEmpty())
            return;
        if (typeface == null)
            return;

        TypefaceProvider.addTypeface(name, typeface);
    }
}
