package com.solvetra.jsview.core;

import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsview.core.internal.JsViewSession;

public class DynamicConfig extends JSIExtraAdvance {
    private JsViewSession coreBridge;

    public void setBridge(JsViewSession b) {
        coreBridge = b;
    }

    @JavascriptInterface
    public void addKeysMap(String code) {
        coreBridge.getCore().jsKeyCode().addKeyMap(code);
    }

    @JavascriptInterface
    public void removeKeyMap(int code) {
        coreBridge.getCore().jsKeyCode().removeKeyMap(code);
    }

    @JavascriptInterface
    public void setDataDomain(String url) {
        coreBridge.setPageUrl(url);
    }

    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }
}
