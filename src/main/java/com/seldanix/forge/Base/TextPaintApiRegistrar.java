/*
 * Publishes text-measurement methods to a JavaApiManager. registerApis uses reflection on
 * TextPaintJsApi and registers each public method that carries @JavascriptInterface under the name
 * "jPNative_" plus the method name. Each of those methods finds a CanvasAttachment from the canvas
 * index and passes its store, along with the caller's arguments, to TextPaintJsonCodec or
 * TextLayout, then returns JSON text or an int.
 */
package com.seldanix.forge.Base;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.media.TextLayout;

import com.seldanix.forge.Compontents.CanvasAttachment;
import com.seldanix.forge.Compontents.SharedAttachManager;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;
import com.solvetra.enhance.JavaInterfaces.JavaApiManagerBase.ApiTarget;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;

import java.lang.reflect.Method;

import org.json.JSONArray;

public class TextPaintApiRegistrar {

    // 文本测量 JsApi
    public static void registerApis(JavaApiManager apiManager)
    {
        if (apiManager.containsApi("jPNative_getTextWidth")) return; // 已注册过则跳过
        try {
            TextPaintJsApi api = new TextPaintJsApi();
            // One ApiTarget wraps the single api instance, and every registered method shares it.
            ApiTarget owner = new ApiTarget(api);
            // getMethods lists public methods, inherited ones included; only those with the
            // annotation get past the check below.
            for (Method method : api.getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    String subject = "jPNative";
                    // For example getTextWidth2 is registered as jPNative_getTextWidth2.
                    apiManager.addMethod(subject + "_" + method.getName(), new ApiMethod(subject, owner, method));
                }
            }
        } catch (Exception ex) {
            // Any reflection or registration failure is logged; methods added before the failure
            // stay registered.
            Log.e(tag, "registerApis ERROR:", ex);
        }
    }
    static private String tag = "TextPaintUtilsJsApi";

    public static class TextPaintJsApi {

        /**
         * An index of 0 or below means no canvas: text is measured with the host's fonts only.
         */
        private static CanvasAttachment getSelfAttach(int canvasIndex) {
            CanvasAttachment attach;
            if (canvasIndex > 0) { // 小于等于 0 时表示没有画布
                int index = canvasIndex;
                attach = SharedAttachManager.getAttach(index);
            }
            else
            {
                // A fresh attachment is made on each call, so calls without a canvas share no
                // attachment state.
                attach = new CanvasAttachment();
            }
            return attach;
        }

        @JavascriptInterface
        public String getTextInfo(String ops, int canvasIndex) {
            CanvasAttachment attach = getSelfAttach(canvasIndex);
            return TextPaintJsonCodec.getTextInfo(ops, attach.getStore());
        }

        @JavascriptInterface
        public int getTextWidth2(String ops, int canvasIndex) {
            CanvasAttachment attach = getSelfAttach(canvasIndex);
            return TextPaintJsonCodec.getTextWidth(ops, attach.getStore());
        }

        @JavascriptInterface
        public String getOneLineTextDrawWidth(String text, String fontFamily, float fontSize, boolean fontBold, boolean fontItalic, int canvasIndex) {
            CanvasAttachment attach = getSelfAttach(canvasIndex);
            TextLayout.TextStyle style = new TextLayout.TextStyle(fontFamily, fontSize, fontBold, fontItalic, false);
            // Yields one width per entry returned by getCharWidths, sent back as a JSON array such
            // as [7,7,4].
            int[] widths = TextLayout.getCharWidths(text, style, attach.getStore());
            JSONArray wides = new JSONArray();
            for (int width : widths) wides.put(width);
            return wides.toString();
        }

        @JavascriptInterface
        public String getCursorPosition(String ops, int canvasIndex) {
            CanvasAttachment attach = getSelfAttach(canvasIndex);
            return TextPaintJsonCodec.getCursorPosition(ops, attach.getStore());
        }
    }
}
