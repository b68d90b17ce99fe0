/*
 * Runs timer callbacks on an Android HandlerThread owned by each JsTimer instance. schedule hands
 * out an increasing id, stores a TimerEntry in a concurrent map and posts it with a delay; when it
 * fires, the listener is told and a repeating entry posts itself again. cancel removes both the
 * map entry and its queued callback. pause queues a task that blocks the handler thread on the
 * shared state monitor until resume notifies it, so pending ticks stall meanwhile. release cancels
 * every pending entry and quits the thread.
 */
package app.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class JsTimer {
    /**
     * Counts constructed timers under the JsTimer.class lock; the count names each thread, e.g.
     * the second timer runs on "JSITimer-2".
     */
    private static int timerCount;

    private HandlerThread thread = null;
    private String threadName = null;
    private TimerState state = new TimerState();
    private AtomicInteger idCounter = null;
    private Handler handler = null;
    private ConcurrentMap<Integer, TimerEntry> tasks  = null;

    public JsTimer() {
        synchronized (JsTimer.class) {
            // A new instance never has a thread yet, so each construction starts its own
            // HandlerThread and its own id counter from 0.
            if (this.thread == null) {
                JsTimer.timerCount++;
                this.idCounter = new AtomicInteger(0);
                this.threadName = "JSITimer-" + JsTimer.timerCount;
                this.thread = new HandlerThread(this.threadName);
                this.thread.start();
            }

            // Every entry is posted to this handler, so the ticks of one timer instance run one at
            // a time on its thread.
            this.handler = new Handler(this.thread.getLooper());
            this.tasks = new ConcurrentHashMap<>();
        }
    }

    /**
     * Cancels every pending entry before quitting the looper; afterwards pause does nothing
     * because the thread field is null.
     */
    public void release() {
        for (Integer key : this.tasks.keySet()) {
            this.removeTask(key);
        }

        this.thread.quit();
        this.thread = null;
    }

    public void resume() {
        // If this runs before the pause task is reached, that task sees running as true and skips
        // the wait.
        synchronized (this.state) {
            this.state.running = true;
            this.state.notifyAll();
        }
    }

    public void pause() {
        synchronized (JsTimer.class) {
            if (this.thread != null) {
                // running is cleared before posting, and the posted task waits only if it is still
                // false when it runs, so a resume() in between lets the thread go on without
                // blocking.
                this.state.running = false;

                // blocks the handler thread until resume() is called
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (state) {
                            if (!state.running) {
                                try {
                                    Log.d("JTimer", "Timer [" + threadName + "] paused");
                                    // wait() releases the state monitor, which lets resume() take
                                    // it, set running and notify this task.
                                    state.wait();
                                    Log.d("JTimer", "Timer [" + threadName + "] resumed");
                                } catch (InterruptedException ex) {
                                    Log.e("JTimer", "error:", ex);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Unknown or already removed ids are ignored, so cancelling twice is harmless; removeCallbacks
     * needs the exact entry object that was posted, which is why it is taken from the map.
     */
    private void removeTask(int timerId) {
        TimerEntry entry = this.tasks.get(timerId);

        if (entry == null) {
            return;
        }

        this.tasks.remove(timerId);
        this.handler.removeCallbacks(entry);
    }

    public int schedule(int duration, boolean repeat, TickListener listener) {
        // Ids start at 1 and grow by one per call, so they are unique within this instance.
        int timerId = this.idCounter.addAndGet(1);
        this.postTask(timerId, duration, repeat, listener);
        return timerId;
    }

    public void cancel(int timerId) {
        this.removeTask(timerId);
    }

    private void postTask(int timerId, int duration, boolean repeat, TickListener listener) {
        TimerEntry entry = new TimerEntry(timerId, duration, repeat, listener);
        // The entry is stored before it is posted, so when it runs the map already holds it and
        // the containsKey check in run() can see it.
        this.tasks.put(timerId, entry);
        this.handler.postDelayed(entry, duration);
    }

    public interface TickListener {
        /**
         * The second argument receives the timer's repeat flag, e.g. true on every tick of a
         * repeating timer and false for a one-shot.
         */
        void onTick(int timerId, boolean completed);
    }

    private class TimerState {
        protected boolean running = false;
    }

    private class TimerEntry implements Runnable {
        private int timerId;
        private int delay;
        private boolean repeat;
        private TickListener listener;

        public TimerEntry(int timerId, int duration, boolean repeat, TickListener listener) {
            this.timerId = timerId;
            this.delay = duration;
            this.repeat = repeat;
            this.listener = listener;
        }

        @Override
        public void run() {
            this.listener.onTick(this.timerId, this.repeat);

            if (this.repeat && tasks.containsKey(this.timerId)) {
                // A repeating timer re-posts a fresh entry under the same id, unless its listener
                // cancelled it. This replaces the map value, so cancel(id) always finds the
                // currently queued entry.
                postTask(this.timerId, this.delay, this.repeat, this.listener);
            } else {
                // One-shot entries leave the map after firing; removeCallbacks on the entry that
                // is running finds nothing left to remove.
                removeTask(this.timerId);
            }
        }
    }
}
