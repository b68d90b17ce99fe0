package com.solvetra.jsview.bundle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;
import com.solvetra.jsview.core.JsViewCore;

/**
 * The app's start: it unpacks the embedded core, preloads it, and shows the page of its intent's
 * URL.
 */
public class BundleActivity extends Activity {

    /** Runs a task on the main thread; preload is given it. */
    private static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EmbeddedSdk.extractSdk(this, null, null);
        Bundle paths = EmbeddedSdk.getPathes(this);
        try {
            JsViewCore.preload(this, BundleActivity.class.getDeclaredMethod("runOnMainThread", Runnable.class),
                    getCacheDir().getPath(), paths.getString("v8Dir"), paths.getString("forgeDir"),
                    paths.getString("jsDir"), 1);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        JsViewCore view = new JsViewCore(this);
        setContentView(view);
        view.loadUrl(getIntent().getDataString(), null);
    }
}
