/*
 * Holds strings under increasing int keys so JavaScript can fetch each one once through getString.
 * store adds through the singleton and, if none is pending, schedules a scavenger on the main
 * thread. Every 33 seconds the scavenger drops entries older than 30 seconds, and it stops
 * rescheduling once the map is empty. All map access locks on the class object. getString removes
 * the key whether or not it was found, so a second fetch returns an empty string.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TempStringStorage {

    private static TempStringStorage instance = null;
    private Map<Integer, TimedString> entries = new HashMap<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pre-incremented in putString, so the first key is 1 and never collides with the -1 that
     * store returns on failure.
     */
    private int nextKey = 0;
    /**
     * Keeps at most one scavenger posted; set in putString and cleared by the scavenger when the
     * map empties, both under the class lock.
     */
    private boolean scavengerScheduled = false;

    private Runnable scavenger = new Runnable() {
        @Override
        public void run() {
            synchronized (TempStringStorage.class) {
                Log.d("JsDataTempStorage", "start Scavenger map size="+entries.size());
                try {
                    long currentTime = SystemClock.elapsedRealtime();
                    // A copy of the keys, so removing entries inside the loop does not disturb the
                    // iteration.
                    Set<Integer> keys = new HashSet<Integer>(entries.keySet());
                    for (int key : keys) {
                        // Example: an entry stored at 0 ms is 33,000 ms old at the first scavenger
                        // run, which is over 30,000, so it is removed.
                        if (currentTime - entries.get(key).timestamp > 30000) {
                            entries.remove(key);
                        }
                    }
                } catch (Exception e) {
                    Log.e("JsDataTempStorage", "scavenger error:", e);
                }
                if (entries.size() != 0) {
                    mainHandler.postDelayed(scavenger, 33 * 1000);
                } else {
                    scavengerScheduled = false;
                }
            }
        }
    };

    private class TimedString {
        long timestamp;
        String data;

        public TimedString(String str) {
            this.timestamp = SystemClock.elapsedRealtime();
            this.data = str;
        }

        String getData() {
            return data;
        }
    }


    private TempStringStorage() {}

    @JavascriptInterface
    public String getString(int requestId) {
        // Negative ids, such as the -1 from store, return "" without touching the map.
        if (requestId < 0) {
            return "";
        }

        String data = "";
        synchronized (TempStringStorage.class) {
            TimedString wrapper = entries.get(requestId);
            if (wrapper == null) {
                Log.e("JsDataTempStorage", "Data not found key=" + requestId);
            } else {
                data = wrapper.getData();
            }
            entries.remove(requestId);
        }
        return data;
    }

    private int putString(String data) {

        synchronized (TempStringStorage.class) {
            int requestId = ++nextKey;
            entries.put(requestId, new TimedString(data));

            if (scavengerScheduled == false) {
                scavengerScheduled = true;
                mainHandler.postDelayed(scavenger, 33 * 1000);
            }
            Log.d("JsDataTempStorage", "putString key=" + requestId + " map_size=" + entries.size() + " data_length=" + data.length());
            return requestId;
        }
    }

    public static TempStringStorage getInstance() {
        // store returns -1 until this has been called once.
        if(instance == null) {
            instance = new TempStringStorage();
        }
        return instance;
    }

    public static int store(String data) {
        if(instance != null) {
            return instance.putString(data);
        }
        Log.e("JsDataTempStorage", "JsStringTempStorage is not init yet");
        return -1;
    }
}
