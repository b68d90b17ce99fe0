/*
 * Minimal extension whose create and destroy hooks only call the base class, plus a reflectively
 * called DeclareInMain that returns true.
 */
package com.solvetra.enhance;

import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

public class JSITest  extends JSIExtraAdvance {

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... params) {
        super.onPlatformCreate(params);

    }

    @JavascriptInterface
    @Override
    public  void onPlatformDestroy() {
        super.onPlatformDestroy();
    }

    public JSITest() {
    }

    /**
     * Looked up by reflection; it has no other effect.
     */
    @CalledByReflect
    public static boolean DeclareInMain()
    {
        return true;
    }
}
