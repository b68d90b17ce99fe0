package app.media;

import android.os.Looper;
import android.util.Log;

public class LooperChecker {
    /** Logs, with a stack trace, a call made on another thread than the captured looper's. */
    public static void check(Looper captured) {
        // A null looper disables the check. It only logs and never throws, so the call goes on.
        if (captured != null && Looper.myLooper() != captured) {
            Log.e("JSI", "", new IllegalStateException("Called on " + Thread.currentThread().getName()
                    + ", not on " + captured.getThread().getName()));
        }
    }
}
