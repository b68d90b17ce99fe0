package app.media;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.io.File;

/**
 * One JS engine context, over AbstractLayer.JSCore's natives. All but runScript and exitLoop are
 * called on the context's own thread.
 */
public class JsEngine {
    /**
     * Volatile because runScript and exitLoop read it from other threads.
     */
    private volatile long context = 0;
    private volatile int loopResult = 0;

    /** Creates the context, under its DevTools name; the engine declares the extras meanwhile. */
    public void createGlobalContext(int instanceId, int loadFlags, String name) {
        // Id and flags are joined by a space; for example, 3 and 1 give "3 1".
        context = AbstractLayer.JSCore.NativeCreateGlobalContext(name, 0, instanceId + " " + loadFlags);
    }

    public long getNativeContext() {
        return context;
    }

    /** Queues a script into the running loop; any thread may call it. */
    public void runScript(String script) {
        AbstractLayer.JSCore.NativeRunJavaScript(context, script, "file:///evaluate_javascript");
    }

    public void runJavaScriptFromFile(File file) {
        AbstractLayer.JSCore.NativeRunJavaScriptFromFile(context, file.getAbsolutePath(), "file://" + file.getAbsolutePath());
    }

    public void eval(String code, String readable) {
        AbstractLayer.JSCore.NativeRunJavaScript(context, code, readable);
    }

    /** Runs the loop until exitLoop; its result stays readable until reset. */
    public void loop() {
        // Blocks the calling thread until exitLoop.
        loopResult = AbstractLayer.JSCore.NativeEnterLoop(context);
    }

    public int getLoopResult() {
        return loopResult;
    }

    public void exitLoop() {
        // 0 means no context: before create, or after reset.
        if (context != 0) {
            AbstractLayer.JSCore.NativeExitLoop(context);
        }
    }

    public void destroyGlobalContext() {
        // context is left as is; only reset zeroes it, and exitLoop checks for zero.
        AbstractLayer.JSCore.NativeDestroyGlobalContext(context);
    }

    public void reset() {
        context = 0;
        loopResult = 0;
    }
}
