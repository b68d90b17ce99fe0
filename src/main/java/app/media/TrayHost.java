/*
 * Wraps the Context of the app the store serves, exposing that context and its ApplicationInfo;
 * TrayStore.open reads the context.
 */
package app.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app a TrayContentResolver serves.
 */
public class TrayHost {
    private final Context context;

    public TrayHost(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ApplicationInfo getAppInfo() {
        return context.getApplicationInfo();
    }
}
