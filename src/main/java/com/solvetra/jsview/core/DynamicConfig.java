/*
 * Exposes three methods to page script. Two forward key-map changes to the session core's key
 * dispatcher, and one sets the session's page URL. setSession must run before script calls any of
 * them. DeclareInMain is marked as called by reflection and always returns true.
 */
package com.solvetra.jsview.core;

import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsview.core.internal.JsViewSession;

public class DynamicConfig extends JSIExtraAdvance {
    private JsViewSession session;

    public void setSession(JsViewSession session) {
        this.session = session;
    }

    @JavascriptInterface
    public void addKeysMap(String code) {
        session.getCore().keyDispatcher().addKeyMap(code);
    }

    @JavascriptInterface
    public void removeKeyMap(int code) {
        session.getCore().keyDispatcher().removeKeyMap(code);
    }

    @JavascriptInterface
    public void setDataDomain(String url) {
        session.setPageUrl(url);
    }

    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }
}
