/*
 * Runs a JavaScript engine on its own HandlerThread, so work posted through jsHandler runs
 * serially in post order. initContext registers the extension classes, creates the global context
 * and signals readiness. injectMethods stores a native setup method and a cleanup method. loop,
 * accepted only from the main thread, runs an optional startup task and then engine.loop on the JS
 * thread. When the loop returns, the task calls cleanup, destroys and resets the engine, clears
 * readiness and wakes waitLoopExited. shutdownEngine and awaitResult block until readiness before
 * calling the engine, and close quits the thread.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.jsi.JSIExtra.JSICookies;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;

import java.io.File;
import java.lang.reflect.Method;

import app.media.ExtraRegistry;
import app.media.JsEngine;
import app.media.V8Loader;

public class JsCoreHandler {
    /**
     * Name suffix for JS threads; post-increment gives the first instance "jsc-thread-0".
     */
    private static int threadCounter = 0;
    private HandlerThread jsThread;
    private Handler jsHandler;
    private JsEngine engine;

    /**
     * Monitor for looping; loop's task clears looping and notifies under it, and waitLoopExited
     * tests and waits under it, so the wake-up cannot slip between the test and the wait.
     */
    private Object exitLock = new Object();

    private boolean looping = false;

    /**
     * True from the end of initContext's task until loop's teardown; guarded by readyLock.
     */
    private boolean loopReady = false;
    private Object readyLock = new Object();

    private Method injectMethod;
    /**
     * Passed to the inject method as its second argument and later to cleanup as its only
     * argument.
     */
    private int cleanupArg;

    private Method cleanupMethod;


    public  JsCoreHandler() {
        engine = new JsEngine();

        String threadName = "jsc-thread-"+ (threadCounter ++);
        jsThread = new HandlerThread(threadName);
        jsThread.start();
        jsHandler = new Handler(jsThread.getLooper());
    }

    /**
     * Blocks until the loop posted by loop finishes cleanup; returns at once if no loop is
     * running.
     */
    public void waitLoopExited() {
        synchronized (exitLock) {
            if (looping) {
                try {
                    // An interrupt is logged and the method returns without the loop having
                    // exited.
                    exitLock.wait();
                } catch (InterruptedException e) {
                    Log.e("JSIHelper", "waitLoopExited wait error:", e);
                }
            }
        }
    }


    /**
     * Static synchronized, so this and loadLibraryWithPaths share the class monitor and never load
     * concurrently.
     */
    public static synchronized void loadLibrary(Context context, String name) {
        V8Loader.loadV8Library(context, name);
    }

    public static synchronized void loadLibraryWithPaths(Context context, String name, String icuDir, String v8Dir) {
        V8Loader.initialize(context, name, icuDir, v8Dir);
    }

    public void shutdownEngine() {
        synchronized (readyLock) {
            // Waits for initContext's task to signal; returns at once if the context is already
            // ready. exitLoop is then called on the caller's thread, not posted.
            if(!loopReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Log.e("JSIHelper", "exitLoop wait error:", e);
                }
            }
        }
        engine.exitLoop();
    }

    public int awaitResult() {
        synchronized (readyLock) {
            if(!loopReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Log.e("JSIHelper", "exitLoop wait error:", e);
                }
            }
        }
        // The result is read on the caller's thread once readiness has been signalled.
        return engine.getLoopResult();
    }

    public void close() {
        if(jsThread != null) {
            jsHandler = null;
            // quitSafely still lets already-queued tasks run, so looping is cleared here without
            // waiting; the older path waits for the loop task first because quit discards pending
            // messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                jsThread.quitSafely();
                looping = false;
            } else {
                waitLoopExited();
                jsThread.quit();
            }
            jsThread = null;
            Log.d("JSIHelper", "Close JS thread completed.");
        }
    }

    public void initContext(final int major, final int minor, final String name, final int flags){
        jsHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every extension class is registered on the JS thread before the global context
                // is created.
                ExtraRegistry.getInstance().registerExtra(JSIEnhanceContext.class);
                ExtraRegistry.getInstance().registerExtra(JSIEngineContext.class);
                ExtraRegistry.getInstance().registerExtra(JSILocalStorage.class);
                ExtraRegistry.getInstance().registerExtra(JSICookies.class);
                ExtraRegistry.getInstance().registerExtra(JSIMedia.class);
                ExtraRegistry.getInstance().registerExtra(JSIMessageSubject.class);
                ExtraRegistry.getInstance().registerExtra(JSIIntfManager.class);
                ExtraRegistry.getInstance().registerExtra(JSIBackgroundTask.class);
                ExtraRegistry.getInstance().registerExtra(JSISoundPool.class);

                engine.createGlobalContext(major,minor,name);
                synchronized (readyLock) {
                    // notifyAll wakes every thread blocked in shutdownEngine or awaitResult.
                    loopReady = true;
                    readyLock.notifyAll();
                }
            }
        });
    }

    /**
     * The methods are saved so loop can later call cleanup with the same argument after the loop
     * exits.
     */
    public void injectMethods(Method instance, Method cleanup, int arg, final int flags) {
        // These fields are read again by loop's task after the engine loop ends; if cleanupMethod
        // is still null then, the invoke throws and the catch there logs it.
        injectMethod = instance;
        cleanupMethod = cleanup;
        cleanupArg = arg;

        jsHandler.post( ()-> {
            try {
                // Static invoke with the engine's native context, cleanupArg and flags; a failure
                // is logged and the JS thread carries on.
                injectMethod.invoke(null, engine.getNativeContext(), cleanupArg, flags);
            } catch (Exception e) {
                Log.w("JSIHelper", "JSCoreHandler Failed to inject method=" + injectMethod, e);
            }
        });
    }

    public void runScript(String script){
        // Unlike evaluate and evaluateFile, this runs on the caller's thread instead of being
        // posted.
        engine.runScript(script);
    }

        public void evaluateFile(final File jsPath){
        jsHandler.post(() -> {
            try {
                engine.runJavaScriptFromFile(jsPath);
            } catch (UnsatisfiedLinkError e) {
                // After an UnsatisfiedLinkError the call is made once more; a second error
                // propagates out of the posted task.
                Log.e("JSIHelper", "Failed to call runJavaScriptFromFile() path=" +
                        jsPath, e);
                engine.runJavaScriptFromFile(jsPath);
            }

        });
    }

    public void evaluate(final String script) {
        jsHandler.post(() -> {
            try {
                engine.eval(script, "file:///head_cmd");
            } catch (UnsatisfiedLinkError e) {
                Log.e("JSIHelper", "Failed to call eval(),", e);

            }
        });
    }

    public void loop(final Runnable startup, final int flags) {
        // Any other thread gets a log and no effect; looping stays unchanged.
        if(Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("JSIHelper", "Error: loop() only run on main-thread");
            return;
        }

        // Set before posting, so a waitLoopExited call made right after loop blocks even if the
        // task has not started.
        looping = true;

        jsHandler.post(new Runnable() {
            @Override
            public void run() {
                if(startup != null) {
                    // The startup task runs on the JS thread, ahead of the engine loop.
                    startup.run();
                }
                try {
                    engine.loop();
                } catch (UnsatisfiedLinkError e) {
                    Log.e("JSIHelper", "Failed to call loop()", e);
                    engine.loop();
                }
                Log.d("JSIHelper", "On loop exited");
                try {
                    // Cleanup runs while the global context still exists, before it is destroyed.
                    cleanupMethod.invoke(null, cleanupArg);
                } catch (Exception e) {
                    Log.w("JSIHelper", "JSCoreHandler Failed to inject method=" + cleanupMethod, e);
                }

                engine.destroyGlobalContext();
                Log.d("JSIHelper", "destroyGlobalContext done");
                engine.reset();
                Log.d("JSIHelper", "reset done");

                // Cleared once the context is gone, so shutdown and result waits block until
                // initContext signals readiness of the next one.
                synchronized (readyLock) {
                    loopReady = false;
                }
                // Cleared last, after reset, so waitLoopExited returns only after the whole
                // teardown.
                synchronized (exitLock) {
                    looping = false;
                    exitLock.notifyAll();
                }
            }
        });


    }

}
