/*
 * Bridges a native task runner to Android threads: each instance holds a native runner pointer and
 * sends numbered operations back to native code on a chosen thread. Factory builds the instance,
 * registers it with PlatformHandleBridge and returns that handle, which native code later passes
 * to release. post builds a Runnable with createTask and hands it to dispatch, which queues it on
 * a Handler (its own HandlerThread, the main looper or the creating thread's looper) or on the
 * canvas's onPostRunnable for type 2. A blocking post holds RunGate until the task signals it, and
 * shutdown queues a cleanup task behind any pending work.
 */
package com.seldanix.forge.Base;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.NativeBridge_TaskRunner;
import com.seldanix.forge.NativeBridge.PlatformHandleBridge;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SequencedTaskRunner {

    // runnerType 0 : 线程Runner
    // runnerType 1 : 主线程Runner
    // runnerType 2 : GL渲染线程Runner
    // runnerType 3 : 当前线程Runner
    private int runnerType;
    /**
     * Set to 0 by shutdown's cleanup task, and each later task checks it so that it skips native
     * code.
     */
    private long nativeRunnerPtr; // 对应 Native 端 SequencedTaskRunner 的对象地址

    private HandlerThread handlerThread; // runnerType -> 0 通用线程
    /**
     * Set only for type 0, and stays null there if the caller passed no name; shutdown waits for
     * the cleanup only when this is non-null.
     */
    private String threadName;
    /**
     * Null for type 2 and after shutdown; dispatch then drops every task without posting it.
     */
    private Handler handler; // runnerType -> 2 时为 null
    
    private ForgeCanvas canvas; // runnerType -> 2 GL Runner
    // 本对象的 platform handle
    private long nativeHandle; 

    /**
     * One gate per runner, so a blocking post blocks every other blocking post until its task has
     * run.
     */
    private RunGate gate;

    /**
     * Monitor shared by the caller waiting in shutdown and the cleanup task that sets
     * quitSignaled.
     */
    private Object lock = new Object();
    private boolean quitSignaled = false; //!<  关闭任务是否已执行完

    /**
     * Any type other than 1, 2 or 3 takes the default branch and becomes type 0, so type 7 starts
     * its own HandlerThread.
     */
    private SequencedTaskRunner(long runnerPtr, int type, long canvasHandle, String thread)
    {
        nativeRunnerPtr = runnerPtr;
        switch (type)
        {
            case 1:
            {
                runnerType = 1;
                canvas = null;
                handlerThread = null;
                handler = new Handler(Looper.getMainLooper());
                break;
            }
            case 2:
            {
                runnerType = 2;
                canvas = PlatformHandleBridge.fromHandleTyped(canvasHandle, ForgeCanvas.class);
                handlerThread = null;
                handler = null;
                break;
            }
            case 3:
            {
                runnerType = 3;
                canvas = null;
                handlerThread = null;
                // Tasks run on whatever thread built this runner, so that thread needs a looper.
                handler = new Handler(Looper.myLooper());
                break;
            }
            default:
            {
                runnerType = 0;
                canvas = null;
                threadName = thread;
                Log.d("SequencedTaskRunner", "new thread name=" + thread);
                handlerThread =
                        new HandlerThread(thread == null ? this.toString() : thread);
                // The thread is started before getLooper, which waits until the thread's looper
                // exists.
                handlerThread.start();

                handler = new Handler(handlerThread.getLooper());
                break;
            }
        }
        gate = new RunGate();
    }

    /**
     * Called by Factory right after registration, because the handle exists only once toHandle has
     * run.
     */
    private void setNativeHandle(long NativeHandle)
    {
        nativeHandle = NativeHandle;
    }

    private void shutdown() 
    {
        boolean waitQuit = false;
        // Only a type 0 runner with a name is waited on; for the other types the cleanup may still
        // be queued when shutdown returns.
        if (threadName != null)
        {
            waitQuit = true;
            quitSignaled = false;
        }
        final boolean notifyQuit = waitQuit;
        // Posted with no delay, so it runs after tasks already queued and before any delayed task
        // that is not yet due.
        dispatch(new Runnable() {
            @Override
            public void run() {
                long runner = nativeRunnerPtr;
                // Cleared before NativeCleanup, so a task that runs afterwards sees 0 and returns
                // early.
                nativeRunnerPtr = 0;
                nativeHandle = 0;
                NativeBridge_TaskRunner.NativeCleanup(runner);
                canvas = null;
                
                if (handler != null)
                {
                    // Removes every message still queued on this handler, including delayed posts.
                    handler.removeCallbacksAndMessages(null);

                    handler = null;
                }
                if (notifyQuit) {
                    synchronized (lock) {
                        quitSignaled = true;
                        lock.notifyAll();
                    }
                }
                if (handlerThread != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        handlerThread.quitSafely();
                    }
                    else
                    {
                        handlerThread.quit();
                    }
                    handlerThread = null;
                }
            }
        }, 0);
        // 有独立线程时，等待关闭任务执行完
        if (waitQuit) {
            synchronized (lock) {
                // Checked under the lock, so a signal sent before the wait starts is not missed.
                if (!quitSignaled) {
                    try {
                        // After 5000 ms the caller goes on whether or not the cleanup has run.
                        lock.wait(5000);//最多等待5秒
                    } catch (InterruptedException e) {
                        Log.e("SequencedTaskRunner", "Error: Thread quit timeout name=" + threadName);
                    }
                }
            }
        }
    }

    /**
     * op reaches NativeRun as the operation code. The gate is locked before dispatch, so the task
     * cannot leave before waitUntilDone waits; await then releases the lock so the worker thread
     * can take it.
     */
    public void post(int op, int delay, boolean async) 
    {
        Runnable task = createTask(op, async);
        if (async) { // 为 true 时阻塞等待任务执行完
            gate.enter();
            dispatch(task, 0);
            gate.waitUntilDone();
        }
        else
        {
            // On type 2 any delay above 0 is logged and the task is dropped.
            dispatch(task, delay == 0 ? 0 : delay);
        }
    }

    /**
     * A lock and condition that pass one done flag from the worker back to the thread blocked in
     * post.
     */
    private class RunGate
    {
        private ReentrantLock mutex = new ReentrantLock();
        private Condition ready = mutex.newCondition();
        private boolean done = false;

        public void enter()
        {
            mutex.lock();
            done = false;
        }

        public void leave()
        {
            done = true;
            ready.signal();
            mutex.unlock();   
        }

        /**
         * Loops on done because await can wake without a signal; the lock is released on every
         * path, including after an exception.
         */
        public void waitUntilDone()
        {
            try {
                while (!done)
                    ready.await();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            mutex.unlock();
        }
    }

    /**
     * hasGate is true only for blocking posts, so only those touch the gate.
     */
    private Runnable createTask(final int codeOp, final boolean hasGate)
    {
        return new Runnable() {
            @Override
            public void run() {

                // 任务执行时 runner 可能已被释放
                if (nativeRunnerPtr == 0)
                {
                    Log.e("SequencedTaskRunner", "SequencedTaskRunner.RunTask() thread=" + Thread.currentThread().toString() + " has been released.");
                    // a blocking post still waits for its task to leave the gate
                    if (hasGate) { gate.enter(); gate.leave(); }
                    return;
                }

                
                // enter resets done and takes the lock, which the poster gave up inside await;
                // leave then sets done, signals and unlocks.
                if (hasGate) gate.enter();
                NativeBridge_TaskRunner.NativeRun(nativeHandle, nativeRunnerPtr, codeOp);
                if (hasGate) gate.leave();
            }
        };
    }

    /**
     * Reads each field into a local once, so a shutdown that clears it between the null check and
     * the use cannot break the call.
     */
    private void dispatch(Runnable task, int delay) 
    {
        if (runnerType == 2)
        {
            ForgeCanvas canvas = this.canvas;
            // After shutdown the canvas is null and the task is dropped.
            if (canvas == null) return;
            if (delay > 0)
            {
                Log.e("SequencedTaskRunner", "",
                        new RuntimeException("SequencedTaskRunner can't be post delay on GLThread"));
            }
            else
            {
                canvas.onPostRunnable(task);
            }
        }
        else
        {
            Handler handler = this.handler;
            if (handler == null) return;
            if (delay > 0 ) handler.postDelayed(task, delay);
            else handler.post(task);        
        }
    }

    public static class Factory {
        /**
         * Returns the platform handle rather than the object; native code keeps that handle for
         * release.
         */
        public static long create(long runnerPtr, int type, long canvasHandle, String thread)
        { 
            SequencedTaskRunner runner = new SequencedTaskRunner(runnerPtr, type, canvasHandle, thread);
            long runnerPlatformHandle = PlatformHandleBridge.toHandle(runner);
            runner.setNativeHandle(runnerPlatformHandle);
            Log.i("SequencedTaskRunner", "SequencedTaskRunner.Factory.Create() runnerPlatformHandle=" + runnerPlatformHandle + " runner=" + runner);
            return runnerPlatformHandle;   
        }
        /**
         * The handle must come from create; the cast assumes the registered object is a
         * SequencedTaskRunner.
         */
        public static void release(long runnerPlatformHandle)
        {
            SequencedTaskRunner runner = (SequencedTaskRunner)PlatformHandleBridge.fromHandle(runnerPlatformHandle);
            Log.i("SequencedTaskRunner", "SequencedTaskRunner.Factory.Release() runnerPlatformHandle=" + runnerPlatformHandle + " runner=" + runner);
            runner.shutdown();
        }
    }
}
