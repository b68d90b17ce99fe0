package com.seldanix.forge.Base;

import android.content.Context;

/**
 * Set up once per process, before the renderer's library is loaded: it keeps the application
 * context for the renderer's side.
 */
public class ForgeInit {
    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held.
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        // Null until init has run.
        return appContext;
    }
}
