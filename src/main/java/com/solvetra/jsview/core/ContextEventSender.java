/*
 * Broadcasts a Bundle with an action name under "act" and a context id under "contextId" on the
 * "*" channel. The Bundle is built only when that channel has listeners. sendReset is the same as
 * sendAction with "reset".
 */
package com.solvetra.jsview.core;

import android.os.Bundle;

import app.media.WildcardEventPump;

public class ContextEventSender extends WildcardEventPump {

    public void sendReset(int contextId) {
        if (hasListeners("*")) {
            Bundle b = new Bundle();
            b.putString("act", "reset");
            b.putInt("contextId", contextId);
            post("*", b);
        }
    }

    public void sendAction(int contextId, String action) {
        if (hasListeners("*")) {
            Bundle b = new Bundle();
            b.putString("act", action);
            b.putInt("contextId", contextId);
            post("*", b);
        }
    }
}
