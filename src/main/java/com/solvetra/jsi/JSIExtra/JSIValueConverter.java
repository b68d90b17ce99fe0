/*
 * Base for bridge objects that turn values arriving from JavaScript, boxed as Double, Integer,
 * Long or Boolean, into Java primitives and strings. Any other type is logged with a stack trace
 * and mapped to a default. When asked to, it also records the constructing thread's Looper and
 * passes it to LooperChecker.check at platform create and destroy.
 */
package com.solvetra.jsi.JSIExtra;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import app.media.LooperChecker;

public abstract class JSIValueConverter {
    private Looper looper = null;

    @CalledByReflect
    @SuppressWarnings("unused")
    public static boolean DeclareInMain() {
        return true;
    }

    public static void configure(Context context, String localePath, String assetsPath) {
    }

    protected JSIValueConverter() {
        this(true);
    }

    protected boolean toBoolean(Object raw) {
        boolean result;
        if (raw instanceof Double) {
            // Numbers count as true when non-zero; NaN is not equal to 0, so a NaN double yields
            // true.
            result = (Double) raw != 0;
        } else if (raw instanceof Integer) {
            result = (Integer) raw != 0;
        } else if (raw instanceof Long) {
            result = (Long) raw != 0;
        } else if (raw instanceof Boolean) {
            result = (boolean) raw;
        } else {
            Log.e("JSI", "", new RuntimeException("Can't convert " +
                    raw.getClass() + " to boolean."));
            result = false;
        }
        return result;
    }

    protected double toDouble(Object raw) {
        double result;
        if (raw instanceof Double) {
            result = (Double) raw;
        } else if (raw instanceof Integer) {
            result = (Integer) raw;
        } else if (raw instanceof Long) {
            // A long can lose precision as a double beyond 2^53: 2^53+1 becomes 2^53.
            result = (Long) raw;
        } else {
            Log.e("JSI", "", new RuntimeException("Can't convert " +
                    raw.getClass() + " to double."));
            result = 0;
        }
        return result;
    }

    protected long toLong(Object raw) {
        long result;
        if (raw instanceof Double) {
            // longValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN gives 0, and
            // out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
            result = ((Double) raw).longValue();
        } else if (raw instanceof Integer) {
            result = (Integer) raw;
        } else if (raw instanceof Long) {
            result = (Long) raw;
        } else {
            Log.e("JSI", "", new RuntimeException("Can't convert " +
                    raw.getClass() + " to long."));
            result = 0;
        }
        return result;
    }

    protected String toJsString(Object raw) {
        if (raw instanceof String) {
            return (String) raw;
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " +
                raw.getClass() + " to String."));
        // Any non-String, a number included, yields null rather than a text form.
        return null;
    }

    protected JSIValueConverter(boolean isCreateLooper) {
        if (isCreateLooper) {
            // myLooper() is null on a thread without a Looper, so looper can stay null even when
            // isCreateLooper is true.
            looper = Looper.myLooper();
        }
    }

    @JavascriptInterface public void onPlatformCreate(Object... args) {
        LooperChecker.check(looper);
    }

    @JavascriptInterface public void onPlatformDestroy() {
        LooperChecker.check(looper);
    }
}
