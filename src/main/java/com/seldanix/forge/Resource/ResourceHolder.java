/*
 * Holds what every decoded resource shares: its token, a counter the task manager orders by, a
 * status guarded by state, and the shared threads it posts work to. createDecodePools builds one
 * HandlerThread that hands work to a primary and a secondary pool of two threads each, plus a
 * poster HandlerThread. postTask uses the primary pool or the poster; postDecode uses the
 * secondary pool. Status starts at 0 and becomes 1 on success, 2 on failure or 3 on cancel.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.solvetra.enhance.IntHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base class for a resource decoded off the main thread. state is created by createState in
 * startDecode and acts as the monitor for status and cancellation.
 */
public abstract class ResourceHolder
{
    public int token;
    protected int priority;
    protected IntHolder counter = new IntHolder(0);
    protected AsyncResourceManager manager;
    protected DecodeState state = null;
    private boolean rendered = false;
    private DecodeThreadPools holderShare;
    AsyncResourceManager.HolderCacheLimiter cacheLimiter;
    boolean paused = false;

    public static class PriorityThreadFactory implements ThreadFactory
    {
        private int priority;

        public PriorityThreadFactory(int priority)
        {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r)
        {
            // The priority is an Android one, so the thread sets it on itself.
            return new Thread(() -> {
                Process.setThreadPriority(priority);
                r.run();
            });
        }
    }

    public static class DecodeThreadPools
    {
        HandlerThread decodeThread = null;
        Handler decodeHandler = null;

        ExecutorService primaryPool;
        ExecutorService secondaryPool;

        HandlerThread posterThread = null;
        Handler posterHandler = null;

        Object lock = new Object();

        public void wakeWaiters()
        {
            synchronized(lock) {
                lock.notifyAll();
            }
        }
    }

    public ResourceHolder(AsyncResourceManager manager, int token, int cnt, AsyncResourceManager.HolderCacheLimiter cacheLimiter)
    {
        this.manager = manager;
        holderShare = manager.getHolderShare();
        this.token = token;
        counter.setValue(cnt);
        this.cacheLimiter = cacheLimiter;
    }

    /**
     * Format 1 selects RGB_565; 0 and any other value fall back to ARGB_8888.
     */
    public static Bitmap.Config configFor(int fmt)
    {
        Bitmap.Config ret;
        switch(fmt) {
            case 1:
                ret = Bitmap.Config.RGB_565;
                break;
            case 0:
            default:
                ret = Bitmap.Config.ARGB_8888;
        }
        return ret;
    }

    class DecodeState
    {
        public boolean cancelled = false;
        public int status = 0;
    }

    protected abstract class ResourceResult
    {
        boolean success;
        ResourceResult(boolean ret)
        {
            success = ret;
        }
        public abstract void recycle();
    }

    public int getPriority()
    {
        return priority;
    }

    /**
     * Reading status 1 also applies the decoded state and marks the holder rendered, after which
     * the base canDrop returns false. Like every method that locks state, it needs startDecode to
     * have run first, since synchronizing on a null state throws NullPointerException.
     */
    public int takeState()
    {
        int ret;
        synchronized (state) {
            ret = state.status;
            if(ret == 1) {
                applyState(state);
                rendered = true;
            }
        }
        return ret;
    }

    public int getCount()
    {
        return counter.getValue();
    }

    public abstract void startDecode();

    public String getTag()
    {
        return "";
    }

    public String getSource()
    {
        return null;
    }

    public abstract int getStatus();

    protected boolean isCancelled()
    {
        boolean ret;
        synchronized (state) {
            ret = state.cancelled;
        }
        return ret;
    }

    protected void prepare()
    {

    }

    public void pause()
    {
        paused = true;
    }

    protected void resume()
    {
        paused = false;
    }

    protected abstract DecodeState createState();

    protected abstract void applyState(DecodeState state);

    /**
     * Android priorities grow weaker as the number rises, so +2 and +3 run the pools below the
     * base, clamped at THREAD_PRIORITY_LOWEST. A base of 10 gives 12 and 13; a base of 18 gives 19
     * and 19. The pools are built on the decode thread, where postTask and postDecode also read
     * them, so any task posted after this call queues behind their creation.
     */
    public static DecodeThreadPools createDecodePools(int basePriority)
    {
        int primaryPriority = Math.min(basePriority + 2, Process.THREAD_PRIORITY_LOWEST);
        int secondaryPriority = Math.min(basePriority + 3, Process.THREAD_PRIORITY_LOWEST);
        DecodeThreadPools share = new DecodeThreadPools();
        share.decodeThread = new HandlerThread("DecodeThreadPool");
        share.decodeThread.start();
        share.decodeHandler = new Handler(share.decodeThread.getLooper());
        share.decodeHandler.post(() -> {
            share.primaryPool = Executors.newFixedThreadPool(2, new PriorityThreadFactory(primaryPriority));
            share.secondaryPool = Executors.newFixedThreadPool(2, new PriorityThreadFactory(secondaryPriority));
        });

        share.posterThread = new HandlerThread("PosterImageDecoder", primaryPriority);
        share.posterThread.start();
        share.posterHandler = new Handler(share.posterThread.getLooper());
        return share;
    }

    /**
     * Shutdown is queued on the decode thread so hand-offs already posted reach the pools first.
     * Nulling the handlers makes later postTask and postDecode calls return early. quitSafely lets
     * due messages run before the loop stops, while quit on older releases discards them.
     */
    public static void releasePools(DecodeThreadPools pools)
    {
        pools.decodeHandler.post(() -> {
            pools.primaryPool.shutdown();
            pools.primaryPool = null;
            pools.secondaryPool.shutdown();
            pools.secondaryPool = null;
        });

        pools.decodeHandler = null;
        pools.posterHandler = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pools.decodeThread.quitSafely();
            pools.posterThread.quitSafely();
        } else {
            pools.decodeThread.quit();
            pools.posterThread.quit();
        }
    }

    /**
     * Sets status 3 and calls resume while holding the state lock, so subclasses that free memory
     * in resume finish before any reader that locks state sees the new status.
     */
    public void cancel() {
        paused = false;
        synchronized (state) {
            state.cancelled = true;
            resume();
            state.status = 3;
        }
    }

    public void setCounter(int counter)
    {
        this.counter.setValue(counter);
    }

    public boolean canDrop()
    {
        return !rendered;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int queryValue(int swap, int item)
    {
        return -1;
    }

    /**
     * Copies status into stat[0] when the array has room and returns 1 either way.
     */
    public int fillStatus(int token, int[] stat)
    {
        synchronized (state) {
            if (stat.length > 0) {
                stat[0] = state.status;
            }
        }
        return 1;
    }

    /**
     * Hops through the decode thread to the secondary pool. Once releasePools has run, the task is
     * dropped without notice.
     */
    public void postDecode(Runnable task)
    {
        Handler decodeHandler = holderShare.decodeHandler;
        if(decodeHandler == null) {
            return;
        }
        decodeHandler.post(() -> {
            ExecutorService decodePool = holderShare.secondaryPool;
            if(decodePool != null){
                decodePool.execute(task);
            }
        });
    }

    /**
     * instant sends the task to the single poster thread, which runs tasks one at a time in order;
     * otherwise it goes to the primary pool the same way postDecode uses the secondary one.
     */
    public void postTask(Runnable run, boolean instant)
    {
        if(instant) {
            Handler posterHandler = holderShare.posterHandler;
            if(posterHandler != null) {
                posterHandler.post(run);
            }
        } else {
            Handler decodeHandler = holderShare.decodeHandler;
            if(decodeHandler == null) {
                return;
            }
            decodeHandler.post(() -> {
                ExecutorService decodePool = holderShare.primaryPool;
                if(decodePool != null){
                    decodePool.execute(run);
                }
            });
        }
    }

    protected String resolvePath(String src)
    {
        if(!src.contains("://")) {
            if(src.indexOf("./") == 0) {
                src = manager.getRelativePath() + "/" + src.substring(2);
            } else {
                src = manager.getRelativePath() + "/" + src;
            }
            if(manager.IsBaseUrlLocal()) {
                src = "file://" + src;
            }
        }
        return src;
    }
}
