package host;

import android.graphics.Bitmap;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native JS engine and the native renderer; not the real ones. stubs/native/host.c
 * forwards every native method of AbstractLayer, NativeBridge and NativeBridge_TaskRunner here.
 * It plays the host's plain part: contexts that declare the extras when created, a loop that
 * blocks until exited, renderer handles, and a record of every call (name, then arguments) for
 * runs and tests to read. It runs no script and draws nothing.
 */
public final class NativeHost {
    /** Every call, oldest first: { name, arg0, arg1, ... }. */
    public static final List<Object[]> calls = new ArrayList<>();
    private static final Set<Long> loops = new HashSet<>();
    private static long nextHandle = 0;

    private static synchronized Object keep(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        return null;
    }

    /** The calls of one name, each as its arguments. */
    public static synchronized List<Object[]> callsOf(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return found;
    }

    private static synchronized long newHandle() {
        return ++nextHandle;
    }

    // The engine

    public static void NativeSetLevel(int level) { keep("NativeSetLevel", level); }
    public static void NativePreset(String root, String db, String ex) { keep("NativePreset", root, db, ex); }
    public static void NativeSetV8Cache(boolean enable) { keep("NativeSetV8Cache", enable); }
    public static void NativeSetInspectorInfo(String info) { keep("NativeSetInspectorInfo", info); }
    public static String NativeToString(int code) { return "error " + code; }

    /** As the engine does while creating a context, it has the registered extras declared. */
    public static long NativeCreateGlobalContext(String root, int port, String args) {
        long ctx = newHandle();
        keep("NativeCreateGlobalContext", root, port, args, ctx);
        AbstractLayer.Extra.PlatformInitGlobal(ctx, false);
        return ctx;
    }

    public static void NativeDestroyGlobalContext(long ctx) {
        keep("NativeDestroyGlobalContext", ctx);
        AbstractLayer.Extra.PlatformDeinitGlobal(ctx);
    }

    public static int NativeGetCurrDebugPort(long ctx) { return 0; }
    public static long NativeGetV8ContextHandle(long ctx) { return ctx; }

    /** Scripts are kept, not run: there is no JS engine here. */
    public static int NativeRunJavaScript(long ctx, String code, String readable) {
        keep("NativeRunJavaScript", ctx, code, readable);
        return 0;
    }

    public static int NativeRunJavaScriptFromFile(long ctx, String uri, String readable) {
        keep("NativeRunJavaScriptFromFile", ctx, uri, readable);
        return 0;
    }

    /** Blocks until NativeExitLoop for this context. */
    public static int NativeEnterLoop(long ctx) {
        keep("NativeEnterLoop", ctx);
        synchronized (loops) {
            loops.add(ctx);
            loops.notifyAll();
            try {
                while (loops.contains(ctx)) loops.wait();
            } catch (InterruptedException e) {
                loops.remove(ctx);
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    /** Ends a running loop; with no loop it does nothing. */
    public static void NativeExitLoop(long ctx) {
        synchronized (loops) {
            if (loops.remove(ctx)) keep("NativeExitLoop", ctx);
            loops.notifyAll();
        }
    }

    /** Whether a context's loop is running. */
    public static boolean inLoop(long ctx) {
        synchronized (loops) {
            return loops.contains(ctx);
        }
    }

    public static int NativeEvaluate(long ctx, String name, String value, int count) {
        keep("NativeEvaluate", ctx, name, value, count);
        return 0;
    }

    public static int NativeDeclareGlobalProperty(long ctx, String name, String value) {
        keep("NativeDeclareGlobalProperty", ctx, name, value);
        return 0;
    }

    public static int NativeDisclaimGlobalProperty(long ctx, long handle) {
        keep("NativeDisclaimGlobalProperty", ctx, handle);
        return 0;
    }

    public static int NativeDeclareGlobalClass(long ctx, String className, String parentName, String[] methods) {
        keep("NativeDeclareGlobalClass", ctx, className, parentName, methods);
        return 0;
    }

    public static int NativeCallFunction(long ctx, long obj, AbstractLayer.Extra.Function fn, Object[] args,
                                         AbstractLayer.Extra.Argument ret, int action) {
        keep("NativeCallFunction", ctx, obj, fn, args, ret, action);
        return 0;
    }

    // The renderer

    public static long NativeCreateForgeRT(long canvas, int attach) {
        long rt = newHandle();
        keep("NativeCreateForgeRT", canvas, attach, rt);
        return rt;
    }

    public static int NativeForgeRTOnDraw(long rt, long vsyncNs) {
        keep("NativeForgeRTOnDraw", rt, vsyncNs);
        return 0;
    }

    public static void NativeReleaseForgeRT(long rt) { keep("NativeReleaseForgeRT", rt); }
    public static void NativeForgeRTOnScreenHidden(long rt) { keep("NativeForgeRTOnScreenHidden", rt); }
    public static void NativeForgeRTShowAuthCorner(long rt, int type) { keep("NativeForgeRTShowAuthCorner", rt, type); }
    public static void NativeUpdateForgeRTDynamicSet(long rt, String json) { keep("NativeUpdateForgeRTDynamicSet", rt, json); }
    public static void NativeImageResample(int mode, Bitmap src, Bitmap dst) { keep("NativeImageResample", mode, src, dst); }
    public static void NativeOnTouchEvent(long rt, int id, float x, float y, float vx, float vy) {
        keep("NativeOnTouchEvent", rt, id, x, y, vx, vy);
    }
    public static int NativeSample(int value) { keep("NativeSample", value); return 0; }
    public static void NativeSetUptimeFromJava(long ms) { keep("NativeSetUptimeFromJava", ms); }
    public static void NativeOnImeEvent(long rt, int type, String json) { keep("NativeOnImeEvent", rt, type, json); }
    public static void NativeTerminateSyncThread(long rt) { keep("NativeTerminateSyncThread", rt); }
    public static void NativeJSCoreInject(long rt, int dom, int type) { keep("NativeJSCoreInject", rt, dom, type); }
    public static void NativeJSCoreUnInject(int type) { keep("NativeJSCoreUnInject", type); }

    // The renderer's task runner

    public static void NativeBenchmark(long address) { keep("NativeBenchmark", address); }
    public static void NativeBenchmark2(long address) { keep("NativeBenchmark2", address); }
    public static void NativeRun(long rt, long timeout, int queue) { keep("NativeRun", rt, timeout, queue); }
    public static void NativeCleanup(long queue) { keep("NativeCleanup", queue); }
}
