/*
 * Supplies a wall-clock time in milliseconds that still works when the device clock sits at or
 * below a fixed threshold. When the system clock is past that threshold, getWorldTime returns it
 * directly. Otherwise it returns a base time plus the elapsed realtime since that base was taken.
 * The base comes either from a recent pair saved in SharedPreferences or from a background sync
 * that reads the Date header of an HTTP HEAD response. All shared state is static and guarded by
 * one lock, whose notifyAll releases waitForTime callers once a sync finishes.
 */
package com.solvetra.jsview.core.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WorldTimeClock {
    /**
     * Paired with baseElapsed: a wall-clock time and the elapsedRealtime reading taken at the same
     * moment. A value of 0 means no base has been set yet.
     */
    private static long baseWorldTime = 0;
    private static long baseElapsed = 0;
    /**
     * Set after any sync attempt, even a failed one, so that waitForTime stops waiting.
     */
    private static boolean timeReady = false;
    private static final Object lock = new Object();
    private static Context appContext = null;
    private static Thread syncThread = null;
    private static boolean syncStarted = false;
    /**
     * When true, currentTimeIfValid returns 0, so only the base time is used.
     */
    private static boolean timeDisabled = false;

    static public void setContext(Context context) {
        // Activities and services are reduced to their Application, so the static field does not
        // hold a component; any other context is stored as given.
        if(context instanceof Activity) {
            context = ((Activity)context).getApplication();
        }
        else if(context instanceof Service) {
            context = ((Service)context).getApplication();
        }
        else if(context instanceof Application) {
        }
        else {

        }
        appContext = context;
        // Calling this here starts the background sync early when the system clock is not yet
        // valid.
        getWorldTime();
    }

    static private long currentTimeIfValid() {
        // A system time at or below the threshold counts as unset and is returned as 0.
        if (timeDisabled) return 0;
        long currentTime = System.currentTimeMillis();
        if (currentTime > 1548950400000L)
            return currentTime;
        return 0;
    }

    static public long getWorldTime() {
        long now = currentTimeIfValid();
        if (now == 0)
            now = getTimeOrStartSync();
        return now;
    }

    private static long fetchNetTime() {
        long result = 0;
        // make sure net connected
        if(!NetworkHelper.isConnected()) return 0;
        // fetch net time
        int retryTimes = 2;
        // Makes at most two attempts. Only an exception causes a retry, after a 15-second sleep;
        // any response, even a non-OK one, ends the loop.
        while(retryTimes > 0) {
            --retryTimes;
            try {
                URL url = new URL("http://www.163.com/favicon.ico");
                HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                uc.setRequestMethod("HEAD");
                uc.setConnectTimeout(5000);
                uc.setReadTimeout(5000);
                if(uc.getResponseCode()==HttpURLConnection.HTTP_OK || uc.getResponseCode()==HttpURLConnection.HTTP_PARTIAL) {
                    String time = uc.getHeaderField("Date");
                    long time_ms = parseHttpDate(time);
                    // A time below the threshold is rejected, including the 0 that a failed parse
                    // yields.
                    if (time_ms >= 1548950400000L) {
                        result = time_ms;
                    }
                }
                return result;
            } catch (Exception e) {
                Log.e("TimeOfWorld", "get net time failed.", e);
                SystemClock.sleep(15000);
            }
        }
        return result;
    }

    /**
     * Returns true only when the first-time path finds a valid system clock within about ten
     * one-second checks. Otherwise it queries the network and returns false, whether or not that
     * fetch worked.
     */
    private static boolean syncTime(boolean firstTime) {
        if(firstTime) {
            // retry some seconds to fetch time if first time
            int waitSeconds = 10;
            while(waitSeconds > 0) {
                long now = currentTimeIfValid();
                if(now == 0) {
                    --waitSeconds;
                    SystemClock.sleep(1000);
                }
                else {
                    synchronized (lock) {
                        baseWorldTime = now;
                        baseElapsed = SystemClock.elapsedRealtime();
                        timeReady = true;
                        lock.notifyAll();
                    }
                    return true;
                }
            }
        }
        long time_from_net = fetchNetTime();
        Log.d("TimeOfWorld", "time_from_net=" + time_from_net + " time now=" + System.currentTimeMillis());
        synchronized (lock) {
            if (appContext == null) Log.e("TimeOfWorld", "Error: context is null");
            // A successful fetch is saved with its elapsedRealtime so that getTimeOrStartSync can
            // reuse it later. A failure clears the saved pair and leaves the in-memory base
            // unchanged.
            if (time_from_net > 0) {
                baseWorldTime = time_from_net;
                baseElapsed = SystemClock.elapsedRealtime();
                Log.d("TimeOfWorld", "Save time to sp:"+baseWorldTime+"("+baseElapsed+")");
                if (appContext != null) appContext.getSharedPreferences("TimeOfWorld", 0)
                        .edit()
                        .putLong("baseWorldTime", baseWorldTime)
                        .putLong("baseSystemElapsed", baseElapsed)
                        .commit();
            }
            else {
                Log.d("TimeOfWorld", "Clear time in sp, for getting net time failed");
                if (appContext != null) appContext.getSharedPreferences("TimeOfWorld", 0)
                        .edit()
                        .putLong("baseWorldTime", 0)
                        .putLong("baseSystemElapsed", 0)
                        .commit();
            }
            // Set even when the fetch failed, so waitForTime callers are released.
            timeReady = true;
            lock.notifyAll();
        }
        return false;
    }

    private static long parseHttpDate(String dateString) {
        long parseTime;
        // Locale.US keeps the English day and month names parseable whatever the device locale is.
        // The pattern matches the RFC 1123 HTTP-date form.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        try {
            parseTime = format.parse(dateString).getTime();
        }
        catch(ParseException e) {
            // Falls back to the asctime layout, which has no commas and no zone.
            parseTime = parseFallbackDate(dateString);
        }
        return parseTime;
    }

    private static long parseFallbackDate(String dateString) {
        long parseTime = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
            parseTime = format.parse(dateString).getTime();
        }
        catch(ParseException e) {
            Log.e("TimeOfWorld", "Parse error.", e);
        }
        return parseTime;
    }

    public static void waitForTime(long timeoutMs) {
        synchronized (lock) {
            // Waits at most once, for up to timeoutMs, and a timeout of 0 waits until notified. It
            // returns at once if a time is already available or a sync has finished. lock.wait
            // releases the monitor so that the sync thread can enter and notify.
            if (getWorldTime() == 0 && !timeReady) {
                try {
                    lock.wait(timeoutMs);
                } catch (InterruptedException e) {
                    Log.e("TimeOfWorld", "wait error:", e);
                }
            }
        }
    }

    private static long getTimeOrStartSync() {
        synchronized (lock) {
            if (baseWorldTime == 0) {
                // try read time from sp
                if (appContext != null) {
                    SharedPreferences timeStorage = appContext.getSharedPreferences("TimeOfWorld", 0);
                    long baseTimeInSp = timeStorage.getLong("baseWorldTime", 0);
                    long baseElapseInSp = timeStorage.getLong("baseSystemElapsed", 0);
                    Log.d("TimeOfWorld", "Time from sp:"+baseTimeInSp+"("+baseElapseInSp+")");
                    // The saved elapsed value is checked against the current elapsedRealtime. For
                    // example, a pair saved at 200000 ms is accepted while now lies between 200000
                    // and 800000 ms.
                    if (baseTimeInSp != 0 && baseElapseInSp != 0) {
                        // need to be active more than 3 minutes, and saved less than 10 minutes ago
                        long now = SystemClock.elapsedRealtime();
                        if (now > 180000 && now > baseElapseInSp && now < baseElapseInSp+600000L) {
                            baseWorldTime = baseTimeInSp;
                            baseElapsed = baseElapseInSp;
                        }
                    }
                }
                // Starts at most one sync per process, because syncStarted is set under the lock
                // and never cleared. The first thread syncs once. Ten minutes later, via the main
                // looper, a second thread retries the network only if the first sync did not find
                // a valid system clock.
                if (baseWorldTime == 0 && syncThread == null && !syncStarted) {
                    new Thread(() -> {
                        boolean isFirstSyncSuccess = syncTime(true);
                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                                new Thread(() -> {
                                    if (!isFirstSyncSuccess) syncTime(false);
                                }).start(), 600000L);
                    }).start();
                    syncStarted = true;
                }
            }
            if (baseWorldTime == 0) {
                return 0;
            }
            // Projects the base forward by elapsed realtime. For example, a base of 1000000 taken
            // at elapsed 5000 gives 1003000 at elapsed 8000.
            return baseWorldTime + (SystemClock.elapsedRealtime() - baseElapsed);
        }
    }
}
