/*
 * Sends error messages to the Android log under the tag "WebSocket", using a trailing Throwable
 * argument as the stack trace; other arguments are not formatted in, and debug output is dropped.
 */
package app.media;

import android.util.Log;

public class WebSocketLog {
    public void error(String msg, Object... args)
    {
        final Throwable tr;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                tr = (Throwable)args[args.length - 1];
        } else {
                tr = null;
        }
        Log.e("WebSocket", msg, tr);
    }
    public boolean isEnabled() {
        return false;
    }
    public void debug(String s, Object... os) {
    }
}
