/*
 * Operations the renderer applies to views of one ForgeCanvas. The canvas is resolved once, from
 * its registry handle, at creation. Shared-view layout goes to that canvas's event pump on the
 * calling thread, while video player rectangles are applied on the main thread.
 */
package com.seldanix.forge.Compontents;

import android.util.Log;

import com.seldanix.forge.NativeBridge.PlatformHandleBridge;

import app.media.VideoPlayer;

public class ViewOpProvider {
    private ForgeCanvas canvas;

    public static ViewOpProvider create(final long canvasHandle) {
        return new ViewOpProvider(canvasHandle);
    }

    private ViewOpProvider(final long canvasHandle) {
        // Resolved once; later calls use this reference without looking the handle up again.
        canvas = PlatformHandleBridge.fromHandleTyped(canvasHandle, ForgeCanvas.class);
    }

    public void forwardSharedViewLayout(String track_id_str, int[] layouts, final long mat4multiPtr) {
        canvas.getSharedViewEventPump().onSharedViewLayout(track_id_str, layouts, mat4multiPtr);
    }

    public void updateVideoPlayerLayoutParams(final long videoPlayerHandle,
                                                     final int x, final int y, final int width, final int height) {
        // The player lookup runs inside the posted task, on the main thread. Any exception there,
        // including one from a null player, is logged rather than thrown, and the caller has
        // already returned.
        ForgeCanvas.getMainThreadHandler().post(() -> {
            try {
                VideoPlayer videoPlayer = PlatformHandleBridge.fromHandleTyped(videoPlayerHandle,
                        VideoPlayer.class);
                videoPlayer.setViewRect(x, y, width, height);
            } catch (Exception e) {
                Log.e("ViewOpProvider","UpdateVideoPlayerLayoutParams error ", e);
            }
        });
    }
}
