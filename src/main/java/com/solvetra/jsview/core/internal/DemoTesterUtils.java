/*
 * Lets test JavaScript subscribe to native view change events by id and receive them back as named
 * script events. enableNativeViewListener creates a NativeViewListener, stores it under the id,
 * and registers it with the core under the given ack key, passing its onViewChanged method found
 * by reflection. When the core delivers a change, onViewChanged wraps the bundle text under "info"
 * and emits it through the core as eventName. disableNativeViewListener unregisters with the same
 * ack key and listener and then drops the map entry, ignoring ids it does not hold.
 */
package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsview.core.JsViewCore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import app.media.ViewEventIds;

import org.json.JSONException;
import org.json.JSONObject;

// Testing utils
public class DemoTesterUtils extends JSIExtraAdvance {
    private static String TAG = "DemoTesterUtils";
    WeakReference<JsViewCore> viewCoreRef = null;
    
    DemoTesterUtils(WeakReference<JsViewCore> viewCoreRef) {
        this.viewCoreRef = viewCoreRef;
    }
    
    @JavascriptInterface
    public void disableNativeViewListener(int id) {
        if (listeners.containsKey(id)) {
            NativeViewListener listener = listeners.get(id);
            viewCoreRef.get().removeAckEventListener(ViewEventIds.NATIVE_VIEW, ViewEventIds.VIEW_CHANGED,
                    listener.ackKey, listener);
            listeners.remove(id);
        }
    }

    public class NativeViewListener {
        public String ackKey;
        public String eventName;
        JsViewCore core;
        
        public NativeViewListener(String ackKey, int id, String eventName,
                JsViewCore core) {
            this.ackKey = ackKey;
            this.eventName = eventName;
            this.core = core;
        }
        
        // Looked up by name through reflection
        public void onViewChanged(Bundle infoBundle) {
            // The bundle is sent as its toString text under a single "info" key, not as separate
            // JSON fields.
            try {
                JSONObject infoObj = new JSONObject();
                infoObj.put("info", infoBundle.toString());
                core.emitEvent(eventName, infoObj, null);
            } catch (JSONException e) {
                Log.e(TAG, "onViewChanged json error ", e);
            }
        }
    }
    
    /**
     * Keyed by the id chosen in JavaScript; the stored listener and its ackKey are what
     * disableNativeViewListener needs to unregister the same registration.
     */
    private HashMap<Integer, NativeViewListener> listeners = new HashMap<Integer, NativeViewListener>();
    
    @JavascriptInterface
    public void enableNativeViewListener(String ackKey, int id, String eventName) {
        try {
            NativeViewListener listener = new NativeViewListener(ackKey, id,
                    eventName, viewCoreRef.get());
            listeners.put(id, listener);
            // getMethod finds only public methods, so onViewChanged must stay public with exactly
            // one Bundle parameter or this throws and nothing is registered with the core.
            Method method = NativeViewListener.class.getMethod("onViewChanged",
                    new Class[] { Bundle.class });
            viewCoreRef.get().addAckEventListener(ViewEventIds.NATIVE_VIEW, ViewEventIds.VIEW_CHANGED, ackKey,
                    listener, method);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "enableNativeViewListener exception=", e);
        }
    }

}
