/*
 * Routes Bundle events by string id to listeners, each a Method invoked reflectively on a target
 * object. post stamps the bundle with "timeStamp" and stores it as the latest event for its id. If
 * the id has no listener, the event is also queued, and a main-looper task clears it after three
 * minutes unless a listener appears. register replays the stored event to each new listener with
 * "stashedEvent" set. A single lock guards the maps, the queue and the pending task, while
 * dispatch runs outside the lock on the caller's thread.
 */
package app.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class EventPump {
    private static final String TAG = "EventPump";
    // The stash expire threshold in millisecond, after which it gets cleared.
    private static final long STASH_EXPIRE_THRESHOLD_MS = 180000;
    /**
     * When unregister empties a list, the id is removed from this map together with its stored
     * event.
     */
    private HashMap<String, ArrayList<Listener>> listeners;
    /**
     * Latest bundle posted per id, kept even while listeners exist, so later registrations receive
     * it.
     */
    private HashMap<String, Bundle> stashedEvents;
    /**
     * Entries are appended in post order, so the oldest sits at the head and expiry can stop at
     * the first fresh entry.
     */
    private LinkedList<StashedEvent> stashQueue;
    private Object lock;
    private Handler mainHandler;
    private Runnable cleanupTask;

    public EventPump() {
        listeners = new HashMap<String, ArrayList<Listener>>();
        stashedEvents = new HashMap<String, Bundle>();
        lock = new Object();
        cleanupTask = null;
        stashQueue = new LinkedList<StashedEvent>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Walks from the head and stops at the first entry no older than 180000 ms. The stored bundle
     * is dropped only if its id still has no listener and the bundle's timeStamp matches the
     * entry's. For example, posts for "a" at t=0 and t=100000 leave the t=100000 bundle stored, so
     * the t=0 entry expires without removing it.
     */
    private void expireStaleEvents() {
        synchronized (lock) {
            // Cleared first so scheduleCleanup below can post a new task for entries that are
            // still fresh.
            cleanupTask = null;
            long currentTimestamp = System.currentTimeMillis();
            StashedEvent e;

            while (!stashQueue.isEmpty()) {
                e = stashQueue.peek();
                if (currentTimestamp - e.timeStamp > STASH_EXPIRE_THRESHOLD_MS) {
                    Log.d(TAG, "Deal expired no listener event for id=" + e.id);
                    if (!listeners.containsKey(e.id) && stashedEvents.containsKey(e.id)) {
                        if (stashedEvents.get(e.id).getLong("timeStamp") == e.timeStamp) {
                            stashedEvents.remove(e.id);
                            Log.d(TAG, "Do remove event for id=" + e.id);
                        } else {
                            Log.d(TAG, "Ignore remove event for id=" + e.id);
                        }
                    }

                    stashQueue.poll();
                } else {
                    break;
                }
            }

            if (!stashQueue.isEmpty()) {
                scheduleCleanup();
            }
        }
    }

    /**
     * Replaces this pump's listeners rather than merging them. Each list is copied, but the
     * Listener objects themselves are shared between both pumps.
     */
    public void copyListenersFrom(EventPump builtinPump) {
        // A copy, so the two pumps never share a map that each guards with its own lock.
        HashMap<String, ArrayList<Listener>> copy = new HashMap<String, ArrayList<Listener>>();
        synchronized (builtinPump.lock) {
            for (Map.Entry<String, ArrayList<Listener>> entry : builtinPump.listeners.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<Listener>(entry.getValue()));
            }
        }
        synchronized (lock) {
            listeners = copy;
        }
    }

    /**
     * Caller must hold lock; at most one cleanup task is pending at a time.
     */
    private void scheduleCleanup() {
        if (cleanupTask == null) {
            cleanupTask = new Runnable() {
                @Override
                public void run() {
                    expireStaleEvents();
                }
            };
            mainHandler.postDelayed(cleanupTask, STASH_EXPIRE_THRESHOLD_MS);
        }
    }

    /**
     * The same target may be registered more than once. A stored event goes only to the newly
     * added listener, outside the lock, and keeps its "stashedEvent" flag, so every later
     * registration for that id receives it too.
     */
    public void register(String id, Method method, Object target) {
        Listener listener = new Listener(method, target);

        ArrayList<Listener> listenerList;
        Bundle stashedEvent;

        synchronized (lock) {
            if (listeners.containsKey(id)) {
                listenerList = listeners.get(id);
            } else {
                listenerList = new ArrayList<Listener>();
                listeners.put(id, listenerList);
            }

            listenerList.add(listener);
            if (stashedEvents.containsKey(id)) {
                // We have a stashed event registered with the "id" before, fire the event again
                // use the latest registered listener.
                stashedEvent = stashedEvents.get(id);
                stashedEvent.putBoolean("stashedEvent", true);
            } else {
                stashedEvent = null;
            }
        }

        if (stashedEvent != null) {
            Log.d(TAG, "fire stashed event=" + stashedEvent);
            listener.dispatch(stashedEvent);
        }
    }

    /**
     * Removes only the first listener whose target is the same object, compared by identity, not
     * equals.
     */
    public void unregister(String id, Object target) {
        synchronized (lock) {
            if (listeners.containsKey(id)) {
                ArrayList<Listener> listenerList = listeners.get(id);
                boolean found = false;
                for (Listener l : listenerList) {
                    if (l.isTarget(target)) {
                        listenerList.remove(l);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    Log.d(TAG, "success removed for id=" + id + " Object=" + target);
                }

                if (listenerList.size() == 0) {
                    listeners.remove(id);
                    stashedEvents.remove(id);
                }
            } else {
                Log.e(TAG, "Error: no found for id=" + id);
            }
        }
    }

    public boolean hasListeners(String id) {
        synchronized (lock) {
            return listeners.containsKey(id);
        }
    }

    /**
     * The caller's bundle is modified by adding "timeStamp". Listeners are dispatched from a copy
     * of the list, so a register or unregister during dispatch does not affect this delivery.
     */
    public void post(String id, Bundle bundle) {
        long ts = 0;
        ArrayList<Listener> listenerList = null;
        synchronized (lock) {

            ts = System.currentTimeMillis();
            bundle.putLong("timeStamp", ts);

            if (listeners.containsKey(id)) {
                listenerList = listeners.get(id);
                listenerList = new ArrayList<Listener>(listenerList);
            } else {
                stashQueue.addLast(new StashedEvent(id, ts));
                scheduleCleanup();

                Log.d(TAG, "Stash event=" + bundle);
            }

            stashedEvents.put(id, bundle); // update the stashed event for id.
        }

        if (listenerList != null) {
            for (Listener listener : listenerList) {
                Log.d(TAG, "fire event=" + bundle);
                listener.dispatch(bundle);
            }
        }
    }

    /**
     * Also cancels the pending cleanup, so no task runs later against the emptied state.
     */
    public void clear() {
        synchronized (lock) {
            listeners.clear();
            stashedEvents.clear();
            stashQueue.clear();

            if (cleanupTask != null) {
                mainHandler.removeCallbacks(cleanupTask);
                cleanupTask = null;
            }
        }
    }

    private class StashedEvent {
        String id;
        long timeStamp;

        StashedEvent(String id, long timeStamp) {
            this.id = id;
            this.timeStamp = timeStamp;
        }
    }

    public class Listener {
        Method method;
        Object target;

        Listener(Method method, Object target) {
            this.method = method;
            this.target = target;
        }

        /**
         * Exceptions are logged and swallowed, so one failing listener does not stop delivery to
         * the others.
         */
        void dispatch(Bundle bundle) {
            try {
                method.invoke(target, bundle);
            } catch (Exception e) {
                Log.e(TAG, "Invoke failed:", e);
            }
        }

        boolean isTarget(Object target) {
            return target == this.target;
        }
    }
}
