/*
 * Bridges messages between native code and a page-side function handed in at creation.
 * onPlatformCreate starts a private handler thread, stores the context and function under
 * functionLock, and schedules a watchdog on the main thread that sends a "watchdog" notification
 * every 60 seconds. notifyAsync queues delivery onto the handler thread, while notifyNow and
 * notifyForResult call the function on the caller's thread. All three drop the message while the
 * function is null. Messages from the page arrive through onPlatformNotify and go to listeners
 * registered by key, on the main thread. Destroy stops the watchdog, clears the function, then
 * quits the thread.
 */
package com.solvetra.enhance;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.IdentityHashMap;
import java.util.Map;

public class JSIMessageSubject extends JSIExtraAdvance {
    private HandlerThread thread =null;
    private Handler handler = null;

    private JSIEnhanceContext context = null;

    public interface Listener {
        public void onMessage(String message);
    }

    /**
     * Identity map: put compares key references, so two equal but distinct key strings make two
     * entries, and onPlatformNotify, which compares with equals, fires both.
     */
    private IdentityHashMap<String, Listener> listeners = new IdentityHashMap<String, Listener>();

    /**
     * The page-side callable, set in onPlatformCreate and nulled in onPlatformDestroy; reads and
     * writes hold functionLock.
     */
    private AbstractLayer.Extra.Function function = null;
    private Object functionLock = new Object();

    /**
     * The self-reposting main-thread runnable; null means stopped, and run checks this under
     * watchdogLock before doing anything.
     */
    private Runnable watchdog = null;
    private Object watchdogLock = new Object();

    private JSIMessageSubject() {
    }

    @CalledByReflect
    public static boolean DeclareInMain()
    {
        return true;
    }

    /**
     * Readiness is checked before posting, so the function can be cleared before the posted task
     * runs; notifyNow checks again and drops the message then.
     */
    public void notifyAsync(final String key, final String data) {
        synchronized (functionLock) {
            if (function == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
                return;
            }
        }
        handler.post(() -> {
            notifyNow(key, data);
        });
    }

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... params) {
        super.onPlatformCreate(params);

        // Expects exactly two params, the second a Function; a mismatch is only logged and the
        // casts below still run.
        if(params == null || params.length != 2 || params[1].getClass() != AbstractLayer.Extra.Function.class ) {
            Log.e("JSIHelper","", new RuntimeException("JSIMessageSubject create with invalid arguments."));
        }

        // The thread and handler exist before the function is published, so a caller that sees a
        // non-null function in notifyAsync has a handler to post to.
        startThread();

        synchronized (functionLock) {
            this.context = (JSIEnhanceContext) params[0];
            context.setMessageSubject(this);
            function = (AbstractLayer.Extra.Function)params[1];
        }

        // Started after the function is set, so the first tick, 60 seconds later, finds it ready.
        startWatchdog();
    }

    @JavascriptInterface
    @Override
    public void onPlatformDestroy() {
        Log.w("JSIHelper","JSIMessageSubject.onPlatformDestroy()");
        // Teardown runs in reverse order of creation: the watchdog first, then the function, so
        // later notifications are dropped, and the thread last.
        stopWatchdog();

        synchronized (functionLock) {
            function = null;
        }

        stopThread();
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public void onPlatformNotify(final String key, final String data) {
        Log.w("JSIHelper","JSIMessageSubject.onPlatformNotify() key: "+key);
        if (key == null) {
            Log.w("JSIHelper","JSIMessageSubject.onPlatformNotify() invalid key: "+key);
            return;
        }

        // Listeners run on the main looper whatever thread the page calls from.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same class-wide monitor as addListener, so iteration never overlaps a put.
                synchronized (JSIMessageSubject.class) {
                    for (Map.Entry<String, Listener> entry : listeners.entrySet() ) {
                        if (entry.getKey().equals(key)) {
                            entry.getValue().onMessage(data);
                        }
                    }
                }
            }
        });
    }

    /** Messages the page sends under key reach the listener, on the main thread. */
    public void addListener(String key, Listener listener) {
        synchronized (JSIMessageSubject.class) {
            listeners.put(key, listener);
        }
    }

    public void notifyNow(final String key, final String data) {
        AbstractLayer.Extra.Function fn;
        synchronized (functionLock) {
            fn = function;
            if (fn == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
                return;
            }
        }
        // Runs on the calling thread, with the function read under the lock.
        callFunctionWithMode(fn, new String[]{key, data}, AbstractLayer.Extra.Action.AsyncNowaitCallAndRetain);
    }

    /**
     * Synchronous variant that returns whatever the call stores in the argument's data field, or
     * null when create has not run yet or destroy has already cleared the function.
     */
    public Object notifyForResult(final String key, final String data) 
    {
    	AbstractLayer.Extra.Function fn;
    	synchronized (functionLock) {
            fn = function;
            if (fn == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
                return null;
            }
        }
    	
    	AbstractLayer.Extra.Argument argObj = new AbstractLayer.Extra.Argument(); 
    	callFunctionWithArgument(fn, new String[]{key, data}, argObj, AbstractLayer.Extra.Action.AsyncWaitCallAndRetain);
    	
    	return argObj.data;
    }
    
    /**
     * Each create starts a fresh "jsiMs" thread; all notifyAsync work runs serially on its looper.
     */
    private void startThread(){
        thread = new HandlerThread("jsiMs");
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    private void stopWatchdog(){
        // Clearing watchdog under the same lock that run holds means a tick already waiting on the
        // lock sees null and returns without reposting.
        synchronized (watchdogLock) {
            new Handler(Looper.getMainLooper()).removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    private void startWatchdog(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each run sends one notification and then reposts itself 60,000 ms later for as long as
        // watchdog is non-null.
        watchdog= new Runnable() {
            @Override
            public void run() {
                synchronized (watchdogLock) {
                    if (watchdog != null) {
                        JSIMessageSubject.this.notifyNow("watchdog", null);
                    } else {
                        return;
                    }
                    mainHandler.postDelayed(watchdog, 60 * 1000);
                }
            }
        };
        mainHandler.postDelayed(watchdog, 60 * 1000);
    }

    private void stopThread() {
        // The handler is dropped first; quitSafely, on API 18 and later, lets messages that are
        // already due finish, while quit on older versions discards pending messages.
        handler = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }
}
