/*
 * Backs a JavaScript localStorage with DomainPreferences, one per domain. Reads run on the calling
 * thread. Writes, removals and clears are posted to a single storage thread, so they run in order.
 * nativeTriggerSync snapshots every entry on a new thread, and nativeReadSync returns that
 * snapshot once as JSON. Every storage call first passes ensureDomainLoaded, which waits for any
 * pending sync and switches to the domain last set. onPlatformCreate must run first, because it
 * supplies the context and the storage handler.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import app.media.ConfigEntry;
import app.media.DomainPreferences;
import app.media.KeyNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSILocalStorage extends JSIExtraAdvance {
    /**
     * 0 means the check has not run or failed, 1 means the provider was found, and 2 means the
     * check ran and did not find it. The value is shared by all instances.
     */
    private static Integer providerMode = 0;
    private JSIEnhanceContext context;
    private HashMap<String, DomainPreferences> otherDomainStorages;

    private String domain = "_Default_";
    /**
     * Differs from domain only after nativeSetDomain and before the next storage call, which is
     * when ensureDomainLoaded rebuilds storage.
     */
    private String loadedDomain = null;
    private DomainPreferences storage;

    // guards completedSync and pendingItems, which the sync thread writes
    private Object lock = new Object();
    /**
     * The two counters start equal. A sync is pending whenever syncRequest is ahead of
     * completedSync.
     */
    private int syncRequest = 1;
    private int completedSync = 1;

    private Collection<ConfigEntry> pendingItems = null;
    private HandlerThread storageThread = null;
    private Handler storageHandler = null;

    @JavascriptInterface
    public void nativeClear() {
        ensureDomainLoaded();
        // The storage is captured in a local, so a write already queued still reaches the domain
        // that was active when it was issued, even if the domain changes first.
        final DomainPreferences storage = this.storage;

        storageHandler.post(() -> storage.clear());
    }

    @JavascriptInterface
    public String nativeGetItem(String key) {
        Log.w("JSILocalStorage", "nativeGetItem read key=" + key);

        ensureDomainLoaded();
        try {
            return storage.getValue(key);
        } catch (KeyNotFoundException e) {
            // do nothing
        }
        // A missing key returns this fixed marker instead of null, so the script side can tell a
        // missing key from an empty value.
        return "---NO-FOUND---";
    }

    @JavascriptInterface
    public String nativeReadOtherDomainItem(String theDomain, String key) {
        if (otherDomainStorages == null) {
            otherDomainStorages = new HashMap<>();
        }
        DomainPreferences theDomainStorage = otherDomainStorages.get(theDomain);
        if (theDomainStorage == null) {
            theDomainStorage = createStorage(this.context.getContext(), theDomain);
            otherDomainStorages.put(theDomain, theDomainStorage);
        }
        try {
            return theDomainStorage.getValue(key);
        } catch (KeyNotFoundException e) {
        }
        return "---NO-FOUND---";
    }

    @JavascriptInterface
    public String nativeReadSync() {
        ensureDomainLoaded();
        Collection<ConfigEntry> items = this.pendingItems;
        if (items == null) {
            Log.e("JSILocalStorage", "nativeReadSync: not data synced");
            return "{}";
        }
        Iterator<ConfigEntry> iter = items.iterator();
        try {
            JSONObject json = new JSONObject();

            while (iter.hasNext()) {
                ConfigEntry entry = iter.next();
                json.put(entry.getKey(), entry.getValue());
            }
            // The snapshot is dropped after one successful read, so a second call without a new
            // trigger returns an empty object.
            pendingItems = null;
            return json.toString();
        } catch (JSONException e) {
            Log.e("JSILocalStorage", "nativeReadSync: json error ", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public boolean nativeRemoveItem(String key) {
        ensureDomainLoaded();
        final DomainPreferences storage = this.storage;

        storageHandler.post(() -> {
            storage.remove(key);
        });
        return true;
    }

    @JavascriptInterface
    public void nativeSetDomain(String theDomain) {
        // Only the name is stored here; storage is switched lazily at the next call that goes
        // through ensureDomainLoaded.
        this.domain = theDomain;
    }

    @JavascriptInterface
    public boolean nativeSetItem(String key, String val) {
        ensureDomainLoaded();
        final DomainPreferences storage = this.storage;

        storageHandler.post(() -> {
            storage.put(key, val);
        });
        return true;
    }

    @JavascriptInterface
    public void nativeTriggerSync() {
        ensureDomainLoaded();

        // Example: syncRequest goes from 1 to 2 and the thread later sets completedSync to 2,
        // which releases anyone waiting in ensureDomainLoaded. A thread whose request is no longer
        // the latest writes nothing.
        final int request = ++syncRequest;
        new Thread(() -> {
            synchronized (lock) {
                if (syncRequest != request) {
                    return;
                }
                pendingItems = storage.getAll();
                completedSync = request;
            }
        }).start();
    }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... obj) {
        super.onPlatformCreate(obj);
        this.context = (JSIEnhanceContext)obj[0];

        // One storage thread per instance; its handler carries every write, removal and clear in
        // submission order.
        storageThread = new HandlerThread("localStorage_" + Thread.currentThread().getId());
        storageThread.start();
        storageHandler = new Handler(storageThread.getLooper());
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        if (this.storageThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely still delivers messages that are already due, so writes posted before
                // destroy are carried out; plain quit on older versions may drop them.
                this.storageThread.quitSafely();
            } else {
                this.storageThread.quit();
            }
            this.storageThread = null;
            this.storageHandler = null;
        }

        super.onPlatformDestroy();
    }

    private void ensureDomainLoaded() {
        // ensure everything prepared
        while (true) {
            boolean prepared;
            int currentSyncRequest;
            int currentCompletedSync;

            // Spins without sleeping until the sync thread catches up, so reads and writes never
            // run against a half-taken snapshot.
            currentSyncRequest = syncRequest;
            synchronized (lock) {
                currentCompletedSync = completedSync;
            }

            prepared= (currentSyncRequest == currentCompletedSync);
            if (prepared) {
                break;
            }
        }

        // A null domain keeps whatever storage is loaded. The name _Default_ maps to a null domain
        // for DomainPreferences.
        if (domain != null && !domain.equals(loadedDomain)) {
            loadedDomain = domain;
            Log.d("JSILocalStorage", "Load with domain[" + loadedDomain + "]");

            if (loadedDomain.equals("_Default_")) {
                storage = createStorage(this.context.getContext(), null);
            } else {
                storage = createStorage(this.context.getContext(), loadedDomain);
            }
        }
    }

    private static DomainPreferences createStorage(Context context, String domain) {
        synchronized (providerMode) {
            DomainPreferences tray = new DomainPreferences(context, domain);
            // Without the declared provider, storage falls back to single-process mode.
            if (!isContentProviderAvailable(context)) {
                tray.setSingleProcessMode(true);
                Log.d("JSILocalStorage", "use singleProcess mode");
            } else {
                Log.d("JSILocalStorage", "use contentProvider mode");
            }
            return tray;
        }
    }

    private static boolean isContentProviderAvailable(Context context) {
        if (providerMode == 0) {
            long start = SystemClock.elapsedRealtimeNanos();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            try {
                // If this lookup throws, providerMode stays 0 and the lookup is tried again on the
                // next call.
                pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
                providerMode = 2;
                if (pi.providers != null) {
                    for (ProviderInfo provider : pi.providers) {
                        if (provider.name != null
                                && provider.name.equals("net.grandcentrix.tray.provider.TrayContentProvider")) {
                            providerMode = 1;
                            Log.d("JSILocalStorage", "found provider...");
                        }
                    }
                }
                Log.d("JSILocalStorage", "time cost=" + (SystemClock.elapsedRealtimeNanos() - start));
            } catch (Exception e) {
                Log.e("JSILocalStorage", "e=", e);
            }

        }
        return providerMode == 1;
    }

    @CalledByReflect
    public static boolean DeclareInMain() { return true; }
}
