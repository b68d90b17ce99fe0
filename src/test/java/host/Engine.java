package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import app.media.V8Loader;

/**
 * Does the JS engine's part in tests: loads the stand-in library and presets it the way the
 * project's loaders do, creates contexts and objects, calls their methods, and reads what reached
 * the page.
 */
public final class Engine {
    /**
     * Starts at 1000, apart from NativeHost's handles, which count up from 1.
     */
    private static long nextHandle = 1000;

    /** Loads and presets the engine for the current application. */
    public static Context load() {
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        V8Loader.loadV8Library(context, null);
        V8Loader.initialize(context, context.getCacheDir().getPath(), null, context.getFilesDir().getPath());
        return context;
    }

    public static long newContext() {
        return AbstractLayer.JSCore.NativeCreateGlobalContext(null, 0, "");
    }

    /**
     * Synchronized because pages on different threads share the counter.
     */
    public static synchronized AbstractLayer.Extra.Function function() {
        return new AbstractLayer.Extra.Function(++nextHandle);
    }

    /** `new cls(args)` in the page; no arguments go as null, as the engine passes them. */
    public static long create(long ctx, String cls, Object... args) {
        long obj;
        synchronized (Engine.class) {
            obj = ++nextHandle;
        }
        // No arguments go as null, not as an empty array; creation must return 0.
        assertEquals(0, dispatch(ctx, obj, cls, "onPlatformCreate", args.length == 0 ? null : args).code);
        return obj;
    }

    /** The Java object of a page's object, as the engine hands it to other calls. */
    public static Object object(long ctx, long obj) {
        return AbstractLayer.Extra.PlatformGetJSIExtraByHandle(ctx, obj);
    }

    public static Result dispatch(long ctx, long obj, String cls, String method, Object... args) {
        AbstractLayer.Extra.Argument rv = new AbstractLayer.Extra.Argument();
        int code = AbstractLayer.Extra.PlatformDispatch(ctx, obj, cls, method, args, rv);
        return new Result(code, rv.data);
    }

    /** Calls a method that must succeed, giving its return value. */
    public static Object call(long ctx, long obj, String cls, String method, Object... args) {
        Result result = dispatch(ctx, obj, cls, method, args);
        // The method name is the failure message.
        assertEquals(method, 0, result.code);
        return result.value;
    }

    public static final class Result {
        public final int code;
        public final Object value;

        Result(int code, Object value) {
            this.code = code;
            this.value = value;
        }
    }

    /** The arguments of each call of fn that reached the page, with the action last. */
    public static List<Object[]> callsOf(AbstractLayer.Extra.Function fn) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : NativeHost.callsOf("NativeCallFunction")) {
            // Matches by identity: the same Function object that was handed to the page.
            if (call[2] == fn) {
                // A call with null arguments counts as having none.
                Object[] args = call[3] == null ? new Object[0] : (Object[]) call[3];
                Object[] withAction = java.util.Arrays.copyOf(args, args.length + 1, Object[].class);
                // Index 5 of the recorded call is the action: ctx, obj, fn, args, ret, action.
                withAction[args.length] = call[5];
                found.add(withAction);
            }
        }
        return found;
    }

    /** Waits up to 10 s until fn has been called at least count times. */
    public static List<Object[]> await(AbstractLayer.Extra.Function fn, int count) throws InterruptedException {
        // Polls every 10 ms; fails with the count reached if fewer than count calls arrive.
        long end = System.currentTimeMillis() + 10000;
        List<Object[]> calls = callsOf(fn);
        while (calls.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            calls = callsOf(fn);
        }
        assertTrue(calls.size() + " calls", calls.size() >= count);
        return calls;
    }
}
