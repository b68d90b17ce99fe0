/*
 * Waits for the canvas to draw a frame after a page load begins. On that frame it removes itself
 * as the listener so it fires only once, logs the time elapsed since startTime, and runs the
 * core's onLoadedCallback if one is set.
 */
package com.solvetra.jsview.core;

import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;

class FrameDrawListener implements ForgeCanvas.FrameListener {
    final JsViewCore viewCore;
    final long startTime;

    FrameDrawListener(JsViewCore core, long time) {
        viewCore = core;
        startTime = time;
    }

    @Override
    public void onFrame() {
        viewCore.mCanvas.setListener(null);
        long t = System.currentTimeMillis();
        Log.v(JsViewCore.class.getSimpleName(), "JsView.loadUrl() onDrawFrame end timestamp=" + t + ", cost " + (t - startTime) + "");
        if (viewCore.onLoadedCallback != null) {
            viewCore.onLoadedCallback.run();
        }
    }
}
