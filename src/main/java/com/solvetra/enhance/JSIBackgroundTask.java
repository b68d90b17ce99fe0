/*
 * Provides JavaScript with timers that fire on a dedicated background thread. onPlatformCreate
 * stores the JavaScript callback and starts the thread and its handler. onPlatformSetTimer hands
 * out sequential ids and posts a BackgroundTimer. Each run of a timer calls the callback with the
 * timer id and its repeat flag. A repeating timer reposts itself only while its id is still in the
 * timers map, so clearing the timer or destroying the task stops it.
 */
package com.solvetra.enhance;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.media.CallerInfo;

public class JSIBackgroundTask extends JSIExtraAdvance {
    private AbstractLayer.Extra.Function callback = null;

    private HandlerThread timerThread = null;
    private Handler timerHandler = null;
    /**
     * Ids start at 0 and only grow, so a real timer id is never negative; the clear call relies on
     * that when it rejects negative ids.
     */
    private int nextTimerId = 0;
    /**
     * Maps ids to live timers. The background thread reads and removes entries here while
     * JavaScript calls add and clear them, hence the concurrent map.
     */
    private ConcurrentMap<Integer, BackgroundTimer> timers =
            new ConcurrentHashMap<>();

    @JavascriptInterface
    public void onPlatformClearTimer(int timerId) {
        Log.d("JSI", CallerInfo.describe() + " id=" + timerId);

        if (timerHandler == null) {
            Log.w("JSI", CallerInfo.describe() + " timer is not ready.");
        } else if (timerId < 0) {
            Log.w("JSI", CallerInfo.describe() + " bad timer id.");
        } else {
            // The entry is removed before cancelling, so a callback that is already running sees
            // the id gone and does not reschedule.
            BackgroundTimer timer = timers.remove(timerId);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... obj) {
        super.onPlatformCreate(obj);

        // Exactly two arguments are accepted, and the second must be exactly the Function class,
        // not a subclass. Otherwise no thread starts and set-timer calls return -12.
        if (obj != null && obj.length == 2 && obj[1].getClass() == AbstractLayer.Extra.Function.class) {
            JSIEnhanceContext enhance = (JSIEnhanceContext) obj[0];
            this.callback = (AbstractLayer.Extra.Function) obj[1];

            this.timerThread = new HandlerThread("JSIBackTask");
            this.timerThread.start();
            this.timerHandler = new Handler(this.timerThread.getLooper());
        } else {
            Log.e("JSI", "", new RuntimeException("JSIExtraTimer create with invalid arguments."));
        }
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {

        // Clearing the map first means any timer callback still in flight finds its id missing and
        // is dropped rather than reposted.
        this.timers.clear();
        this.timerHandler = null;
        // No thread was started when create got invalid arguments.
        if (this.timerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.timerThread.quitSafely();
            } else {
                this.timerThread.quit();
            }
        }
        this.callback = null;

        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int onPlatformSetTimer(int delay, boolean repeat) {
        if (timerHandler == null) {
            Log.w("JSI", CallerInfo.describe() + " timer is not ready.");
            // -12 is negative, so it can never collide with a real id, and passing it to clear is
            // rejected as a bad id.
            return -12;
        }

        int timerId = nextTimerId;
        ++nextTimerId;
        BackgroundTimer timer = new BackgroundTimer(timerId, delay, repeat);
        timers.put(timerId, timer);
        timer.schedule();
        return timerId;
    }

    @CalledByReflect
    public static boolean DeclareInMain() { return true; }

    private class BackgroundTimer implements Runnable {
        private int timerId;
        private int delay;
        private boolean repeating;

        BackgroundTimer(int id, int gap, boolean repeat) {
            timerId = id;
            delay = gap;
            repeating = repeat;
        }

        public void cancel() {
            timerHandler.removeCallbacks(this);
        }

        void schedule() {
            timerHandler.postDelayed(this, delay);
        }

        @Override
        public void run() {
            // Arguments are the timer id and its repeat flag, so one callback can route every
            // timer.
            Object[] arguments = new Object[2];
            arguments[0] = this.timerId;
            arguments[1] = this.repeating;
            // The call does not wait for JavaScript, so rescheduling happens right away and the
            // delay runs from this point, not from the end of the script.
            JSIBackgroundTask.this.callFunctionWithMode(callback, arguments, AbstractLayer.Extra.Action.AsyncNowaitCallAndRetain);

            // A timer cleared, or a task destroyed, while its callback ran is not scheduled again.
            if (this.repeating && timers.containsKey(this.timerId) && timerHandler != null) {
                schedule();
            } else {
                timers.remove(this.timerId);
            }
        }
    }
}
