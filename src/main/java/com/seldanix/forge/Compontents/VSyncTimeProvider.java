/*
 * Estimates when the next display vsync will happen. A background HandlerThread obtains a
 * Choreographer, on which FrameTicker samples two consecutive frame timestamps. The gap between
 * them becomes the frame interval and the later one the base time, both stored under syncLock. The
 * sampling repeats every 60 seconds. predictVsync rounds a nanosecond time up to the next point on
 * that grid, and returns the input unchanged until the first sample arrives.
 */
package com.seldanix.forge.Compontents;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

public class VSyncTimeProvider {

    private Choreographer choreographer = null;
    private Handler handler = null;

    /**
     * These three fields are guarded by syncLock, since onSync writes them on the frame thread
     * while predictVsync may run on any thread.
     */
    private long baseTimeNs = 0;
    private long frameIntervalNs = 0;
    private long lastPredictedTime = 0;
    private final Object syncLock = new Object();

    private FrameTicker ticker = new FrameTicker();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public VSyncTimeProvider() {
        HandlerThread thread = new HandlerThread("vsyncTime");
        thread.start();

        ticker.setListener(syncListener);
        handler = new Handler(thread.getLooper());
        // Choreographer.getInstance binds to the calling thread's Looper, so it must run on the
        // HandlerThread; this post also makes the first ticker start happen there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initChoreographer();
                keepAliveTask.run();
            }
        });
    }

    private void initChoreographer() {
        choreographer = Choreographer.getInstance();
    }

    private void onSync(long interval, long baseTime) {
        Log.d("VSyncTimeProvider","on sync " + interval + " " + baseTime);
        synchronized (syncLock) {
            baseTimeNs = baseTime;
            frameIntervalNs = interval;
        }
    }

    public long predictVsync(long current) {
        synchronized (syncLock) {
            // Before the first two-frame sample the interval is 0, so the input is returned
            // unchanged instead of being divided by zero.
            if (frameIntervalNs == 0) {
                return current;
            }
            // Example: base 1,000, interval 16 and current 1,020 give nthVsync 20/16+1 = 2 and a
            // prediction of 1,032. A later current up to 1,032 gets the cached 1,032 back; only a
            // larger one recomputes, so results never go backwards.
            if (current > lastPredictedTime) {
                long nthVsync = (current - baseTimeNs) / frameIntervalNs + 1;
                lastPredictedTime = baseTimeNs + nthVsync * frameIntervalNs;
            }
            return lastPredictedTime;
        }
    }

    private Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            ticker.start();
            // Reposts itself on the main looper every 60 seconds, so a new sample is taken each
            // minute; the frame callbacks still run on the thread that owns the Choreographer.
            mainHandler.postDelayed(this, 60000);
        }
    };

    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onVsync(long interval, long baseTime) {
            onSync(interval, baseTime);
        }
    };

    class FrameTicker {
        private long firstFrameNs = 0;
        private long secondFrameNs = 0;
        private long phase = 0;

        Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            @Override public void doFrame(long frameTimeNanos) {
                // Phase 0 records the first frame and asks for the next one. Phase 1 reports the
                // gap and the second timestamp, then resets without reposting, so each start()
                // yields one sample. Frames at 100,000,000 and 116,666,667 ns report interval
                // 16,666,667 with base 116,666,667.
                if (phase == 0) {
                    firstFrameNs = frameTimeNanos;
                    ++phase;
                    postNextFrame();
                } else if (phase == 1) {
                    secondFrameNs = frameTimeNanos;
                    if (listener != null) {
                        listener.onVsync(secondFrameNs - firstFrameNs, secondFrameNs);
                    }
                    phase = 0;
                }
            }
        };

        private SyncListener listener = null;
        private void postNextFrame() {
            choreographer.postFrameCallback(frameCallback);
        }

        void setListener(SyncListener l) {
            listener = l;
        }
        void start() {
            postNextFrame();
        }
    }

    interface SyncListener {
        void onVsync(long interval, long baseTime);
    }
}
