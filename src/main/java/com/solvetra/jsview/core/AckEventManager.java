/*
 * Keeps one EventPump for each pair of context id and id, keyed by the text "contextId_id"
 * (context 3, id 7 gives "3_7"), and adds or removes method listeners by event name on that pump.
 * When addMethodHandler finds no pump, it stores a placeholder. A later bindHandler for the same
 * key copies the placeholder's listeners onto the new pump, so listeners may be registered before
 * or after binding.
 */
package com.solvetra.jsview.core;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

import app.media.EventPump;

public class AckEventManager {
    private HashMap<String, EventPump> handlers = new HashMap<>();

    /**
     * Replacing a pump keeps its listeners: the old pump's registrations are copied into the new
     * one before the map entry is overwritten.
     */
    public void bindHandler(int contextId, int id, EventPump handler) {
        String k = (contextId + "_") + id;
        EventPump old = handlers.get(k);
        if (old != null)
            handler.copyListenersFrom(old);
        handlers.put(k, handler);
    }

    public void unbindHandler(int contextId, int id) {
        String k = contextId + "_" + id;
        handlers.remove(k);
    }

    public void addMethodHandler(int contextId, int id, String event, Object who, Method method) {
        String k = contextId + "_" + id;
        EventPump handler = handlers.get(k);
        if (handler == null) {
            Log.w(AckEventManager.class.getSimpleName(), "Warn: (add)No found of name:" + k + " creating dummy one");
            handler = new EventPump();
            handlers.put(k, handler);
        }
        handler.register(event, method, who);
    }

    public void removeMethodHandler(int contextId, int id, String event, Object who) {
        String k = contextId + "_" + id;
        EventPump h = handlers.get(k);
        if (h != null) {
            h.unregister(event, who);
        } else {
            Log.e(AckEventManager.class.getSimpleName(), "Error: (remove)No found of name:" + k);
        }
    }

    /**
     * Each pump is cleared before the map is emptied, so a pump still referenced elsewhere holds
     * no listeners afterwards.
     */
    public void clearAll() {
        for (EventPump ep : handlers.values()) {
            ep.clear();
        }
        handlers.clear();
    }
}
