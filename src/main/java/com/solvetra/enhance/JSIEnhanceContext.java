/*
 * Holds the shared state for one engine instance: its engine context, download manager, interface
 * manager, message subject, root view and the set of media render views. runOrQueue is the common
 * entry for work that must run on the main thread. While suspended, tasks go into a list; on
 * resume they are posted to the main handler in arrival order. The class also relays script
 * exceptions as a Bundle to a listener whose onException method it looks up by reflection.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.media.DownloadManagerProxy;
import app.media.MediaView;

public class JSIEnhanceContext extends JSIExtraAdvance {
    JSIEngineContext engineContext;
    DownloadManagerProxy downloadManager;
    JSIIntfManager interfaceManager;
    JSIMessageSubject messageSubject;
    FrameLayout view = null;
    /** 0 or 1 once set by setView
     * other value: invalid
     */
    int viewType = 2;
    /**
     * Guarded by its own monitor, since views are added and removed from other threads while
     * setRenderViewVisibility walks the set.
     */
    Set<MediaView> renderViews = new HashSet<>();
    int renderViewVisibility = View.VISIBLE;
    /**
     * Non-null only while suspended; setSuspended creates it on pause and drains and drops it on
     * resume.
     */
    ArrayList<Runnable> pendingTasks = null;
    Boolean suspended = new Boolean(false);
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private Method exceptionMethod = null;
    private Object exceptionListener = null;

    public void setDownloadManager(DownloadManagerProxy downloadManager) { this.downloadManager = downloadManager; }
    public DownloadManagerProxy getDownloadManager() { return this.downloadManager; }
    public JSIIntfManager getInterfaceManager() { return this.interfaceManager; }
    public JSIMessageSubject getMessageSubject() { return this.messageSubject; }

    public FrameLayout getView() {
        return view;
    }

    public int getViewType() { return viewType; }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... obj) {
        super.onPlatformCreate(obj);

        // obj[0] must be the engine context, and getContext and setContext depend on it, so those
        // are only usable after creation.
        this.engineContext = (JSIEngineContext)obj[0];
    }

    @JavascriptInterface
    public void onPlatformThrowException(String name, String message, String stack) {
        Log.e("JSIEnhanceContext", "JSIEnhanceContext.onPlatformThrowException() name=" + name + ", msg=" + message + ", stack=" + stack);
        // Only a listener accepted by setExceptionListener is called, with the keys name, message
        // and stack; without one, the exception is only logged.
        if (this.exceptionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("message", message);
            bundle.putString("stack", stack);
            try {
                this.exceptionMethod.invoke(this.exceptionListener, bundle);
            } catch (Exception ee) {
                Log.e("JSIEnhanceContext", "js exception report failed,", ee);
            }
        }
    }

    public void setContext(Context context) {
        this.engineContext.setContext(context);
    }

    public Context getContext() { return this.engineContext.getContext(); }

    public void setView(FrameLayout root, int type) {
        this.view = root;
        // An unknown type still replaces the root view but leaves viewType unchanged.
        if (type == 0 || type == 1) {
            this.viewType = type;
        } else {
            Log.e("JSIEnhanceContext", "Unknow view type set=" + type);
        }
    }

    public void addRenderView(MediaView vp) {
        synchronized (this.renderViews) {
            this.renderViews.add(vp);
            // A new view is touched only when the shared visibility is not VISIBLE, since VISIBLE
            // is the starting value.
            if (this.renderViewVisibility != View.VISIBLE) vp.setRenderViewVisibility(this.renderViewVisibility);
        }
    }

    // expected to run in the main thread
    public void setRenderViewVisibility(int visibility) {
        // A call off the main thread is logged but still carried out.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("JSIEnhanceContext", "ERROR: setMediaViewVisibility should run in main thread");
        }

        synchronized(this.renderViews) {
            // Views are updated only on a real change, so repeating the same value does nothing.
            if (visibility != this.renderViewVisibility) {
                this.renderViewVisibility = visibility;
                for (MediaView vp : this.renderViews) vp.setRenderViewVisibility(visibility);
            }
        }
    }

    public void removeRenderView(MediaView vp) {
        synchronized (this.renderViews) {
            this.renderViews.remove(vp);
        }
    }

    public void setSuspended(boolean paused) {
        // Locked on the context itself, as suspended is replaced inside the block.
        synchronized (this) {
            // The comparison unboxes suspended, so only a real change creates or drains the queue;
            // a second pause does not throw away queued tasks.
            if (this.suspended != paused) {
                this.suspended = paused;
                if (this.suspended) {
                    this.pendingTasks = new ArrayList<>();
                } else {
                    // Tasks are posted rather than run in place, so they run later on the main
                    // thread, in the order they were queued. For example, tasks A and B queued
                    // while paused are posted A then B.
                    for (int idx = 0; idx < this.pendingTasks.size(); ++idx) {
                        this.mainHandler.post(this.pendingTasks.get(idx));
                    }
                    this.pendingTasks = null;
                }
            }
        }
    }

    /**
     * A task runs inline only when the caller is already on the main thread and not suspended. It
     * then runs while this lock is held, so setSuspended waits until it returns.
     */
    public void runOrQueue(Runnable task) {
        synchronized (this) {
            if (this.suspended) {
                this.pendingTasks.add(task);
            } else if (Looper.getMainLooper() != Looper.myLooper()) {
                this.mainHandler.post(task);
            } else {
                task.run();
            }
        }
    }

    public void setMessageSubject(JSIMessageSubject subject) {
        this.messageSubject = subject;
    }

    public void setInterfaceManager(JSIIntfManager mgr) {
        this.interfaceManager = mgr;
    }

    public void setExceptionListener(Object listener, Class<?> dn) {
        if (listener != null) {
            try {
                // Only interfaces that the listener's own class declares directly are checked, so
                // an interface inherited from a superclass does not match dn.
                Class<?>[] ifaces = listener.getClass().getInterfaces();
                Class<?> entry = null;
                int i,ln;
                for (i=0,ln=ifaces.length; i!=ln; ++i) {
                    if (ifaces[i] == dn) {
                        entry = ifaces[i];
                        break;
                    }
                }
                if (entry == null) {
                    Log.e("JSIEnhanceContext", "Reset listener type mismatch");
                    this.exceptionMethod = null;
                    this.exceptionListener = null;
                } else {
                    // The method is looked up on the interface, not the concrete class, and must
                    // take exactly one Bundle. If it is missing, the listener is cleared.
                    this.exceptionMethod = entry.getMethod("onException", Bundle.class);
                    this.exceptionMethod.setAccessible(true);
                    this.exceptionListener = listener;
                    Log.d("JSIEnhanceContext", "Set JE listener success");
                }
            } catch (NoSuchMethodException ee) {
                Log.e("JSIEnhanceContext", "Reset listener failed,", ee);
                this.exceptionMethod = null;
                this.exceptionListener = null;
            }
        } else {
            Log.d("JSIEnhanceContext", "Set JE listener to null");
            this.exceptionMethod = null;
            this.exceptionListener = null;
        }
    }
}
