/*
 * Tracks connectivity for the whole process through one static instance created by init.
 * refreshStatus asks ConnectivityManager for the active network and classifies it as ethernet,
 * mobile, wifi or none. It then runs the pending connected callbacks that accept that type,
 * followed by every always callback. It runs once in the constructor and again on each
 * connectivity broadcast, but the receiver is registered only after startMonitoring has been
 * called, whether that happens before or after init. The static entry points forward to the
 * instance.
 */
package com.solvetra.jsview.core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

public class NetworkHelper {
    private static NetworkHelper instance = null;

    /**
     * Stays true until startMonitoring runs; the constructor registers the receiver only if
     * monitoring was already requested by then.
     */
    private static boolean deferRegister = true;

    private static int STATUS_CONNECTED = 1;
    /**
     * Left at the default of 0, which differs from STATUS_CONNECTED; hasConnection compares status
     * against this value.
     */
    private static int STATUS_NONE;

    private Context appContext;
    private NetChangeReceiver receiver = null;
    private int status;
    private String networkType;
    /**
     * One-shot callbacks waiting for a suitable connection; each is removed from the list when it
     * runs.
     */
    private ArrayList<CallbackEntry> connectedCallbacks;
    /**
     * Run on every refreshStatus, connected or not, until removed.
     */
    private ArrayList<Runnable> alwaysCallbacks;

    private class CallbackEntry {
        public CallbackEntry(Runnable r, boolean allowMobile) {
            this.callback = r;
            this.allowMobile = allowMobile;
        }

        public Runnable callback = null;
        /**
         * When false, the callback waits for a connection that is not mobile.
         */
        public boolean allowMobile = false;
    }


    private NetworkHelper(Context context) {
        appContext = null;
        status = STATUS_NONE;
        networkType = "none";
        connectedCallbacks = new ArrayList<>();
        alwaysCallbacks = new ArrayList<>();
        appContext = context;
        refreshStatus();
        if(!deferRegister) registerReceiver();
    }

    public static boolean isConnected() {
        // init must have run first, since this dereferences instance directly.
        return instance.hasConnection();
    }

    public static void registerConnectedCallback(Runnable callback, boolean allowMobile) {
        if(instance == null) {
            Log.e("CoreNetHelper", "NOT inited on register");
            return;
        }
        if (callback == null) {
            Log.e("CoreNetHelper", "registerConnectedCallback(): callback is NULL");
            return;
        }
        instance.runWhenConnected(callback, allowMobile);
    }

    public static void unregisterConnectedCallbacks(Runnable callback) {
        if(instance == null) {
            Log.e("CoreNetHelper", "NOT inited on unregister");
            return;
        }
        if (callback == null) {
            Log.e("CoreNetHelper", "unregisterConnectedCallbacks(): callback is NULL");
            return;
        }
        instance.unregisterCallback(callback);
    }

    public static void removeAlwaysCallback(Runnable callback) {
        instance.toggleAlwaysCallback(callback, false);
    }

    public static void init(Context context) {
        if(instance == null) {
            instance = new NetworkHelper(context);
        }
    }

    public static void addAlwaysCallback(Runnable callback) {
        instance.toggleAlwaysCallback(callback, true);
    }


    private void registerReceiver() {
        // Guards against registering twice, for example when startMonitoring is called more than
        // once.
        if(receiver != null) {
            Log.i("CoreNetHelper", "registerReceiver(): already registered");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        receiver = new NetChangeReceiver();
        appContext.registerReceiver(receiver, filter);
    }

    private void refreshStatus() {
        ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if(activeNetInfo != null && activeNetInfo.isConnected()) {
            status = STATUS_CONNECTED;
            // Any connected type that is neither ethernet nor mobile is reported as wifi.
            if(activeNetInfo.getTypeName().equalsIgnoreCase("ethernet")) {
                networkType = "ethernet";
            }
            else if(activeNetInfo.getTypeName().equalsIgnoreCase("mobile")) {
                networkType = "mobile";
            }
            else {
                networkType = "wifi";
            }
        }
        else {
            status = STATUS_NONE;
            networkType = "none";
        }
        Log.i("CoreNetHelper", "current net status: connected=" + hasConnection() + " type_name=" + networkType + " ConnectedCallbackSize=" + connectedCallbacks.size());
        // Iterates from the end so that remove(i) does not shift entries still to be visited.
        // Matching entries are collected and removed before any is run, so a callback is out of
        // the list during its own run.
        if(hasConnection() && connectedCallbacks.size() > 0) {
            ArrayList<Runnable> runners = new ArrayList<>();
            for(int i = connectedCallbacks.size()-1; i >= 0 ; i--) {
                CallbackEntry entry = connectedCallbacks.get(i);
                if ((entry.allowMobile || !networkType.equals("mobile"))) {
                    Log.i("CoreNetHelper", "Connect callback invoke index=" + i + " Runner=" + entry.callback);
                    runners.add(entry.callback);
                    connectedCallbacks.remove(i);
                }
            }
            // Runners were collected in reverse list order, so walking them backwards runs the
            // callbacks in registration order. For example, entries A then B run as A, then B.
            for(int i = runners.size()-1; i >= 0; i--) {
                Runnable r = runners.get(i);
                Log.i("CoreNetHelper", "Run runner="+r);
                r.run();
            }
        }
        // Always callbacks run after the connected ones on every refresh, including when the
        // network drops.
        for(int i=0; i<alwaysCallbacks.size(); i++) {
            alwaysCallbacks.get(i).run();
        }
    }

    private void toggleAlwaysCallback(Runnable callback, boolean dir) {
        // Matches by identity. dir=true adds the callback only if it is absent, and dir=false
        // removes the first match, so the list never holds duplicates.
        for (int i = 0; i < alwaysCallbacks.size(); i++) {
            if (alwaysCallbacks.get(i) == callback) {
                if (!dir) alwaysCallbacks.remove(i);
                return;
            }
        }
        if (dir) alwaysCallbacks.add(callback);
    }

    private class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStatus();
        }
    }

    public static String getNetworkType() {
        return instance.networkType;
    }

    public static void callWhenNetworkConnected(Runnable callback) {
        callWhenNetworkConnectedOrMobile(callback, false);
    }

    private void unregisterCallback(Runnable callback) {
        removeConnectedCallback(callback);
    }

    private void removeConnectedCallback(Runnable callback) {
        for(int i=0; i<connectedCallbacks.size(); i++) {
            if(connectedCallbacks.get(i).callback == callback) {
                connectedCallbacks.remove(i);
                return;
            }
        }
    }

    /**
     * Can be called before init; in that case only the flag is set, and the constructor later
     * registers the receiver.
     */
    public static void startMonitoring() {
        deferRegister = false;
        if(instance != null) {
            instance.refreshStatus();
            instance.registerReceiver();
        }
    }

    public static void callWhenNetworkConnectedOrMobile(Runnable callback, boolean allowMobile) {
        if (callback == null) {
            Log.e("CoreNetHelper", "callWhenNetworkConnected(): callback is NULL");
            return;
        }
        registerConnectedCallback(callback, allowMobile);
    }

    private boolean hasConnection() {
        return status != STATUS_NONE;
    }

    private void runWhenConnected(Runnable callback, boolean allowMobile) {
        // If a suitable connection already exists, the callback runs synchronously on the caller's
        // thread. Otherwise any earlier entry for the same Runnable is replaced, so it is queued
        // at most once and carries the newest allowMobile flag.
        if(hasConnection() && (allowMobile || !networkType.equals("mobile"))) {
            callback.run();
        }
        else {
            removeConnectedCallback(callback);
            connectedCallbacks.add(new CallbackEntry(callback, allowMobile));
        }
    }


}
