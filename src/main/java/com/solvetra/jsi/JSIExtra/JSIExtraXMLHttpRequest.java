/*
 * Backs an XMLHttpRequest-style call from JavaScript with a UrlClient created at platform start.
 * sendString turns its body into bytes and delegates to sendBinary. sendBinary copies the
 * arguments into a UrlClient.Request and hands it to the client with a callback that forwards the
 * response to the JavaScript function and later releases it. abort and onPlatformDestroy cancel
 * through the same client, so sends and aborts must fall between onPlatformCreate and
 * onPlatformDestroy, while client is non-null.
 */
package com.solvetra.jsi.JSIExtra;

import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import app.media.UrlClient;

public class JSIExtraXMLHttpRequest extends JSIExtraAdvance {

    private UrlClient client;
    private boolean sendFlag;

    @CalledByReflect
    @SuppressWarnings("unused")
    public static boolean DeclareInMain() {
        return true;
    }

    @Override @JavascriptInterface
    public void onPlatformCreate(Object... args) {
        super.onPlatformCreate();
        // args[1] must be a Boolean, and it is copied into every later request as encodeUrl; fewer
        // than two arguments throw ArrayIndexOutOfBoundsException.
        sendFlag = (boolean) args[1];
        client = new UrlClient(true);
    }

    @Override @JavascriptInterface
    public void onPlatformDestroy() {
        client.cancel(false);
        client = null;
        super.onPlatformDestroy();
    }

    @JavascriptInterface public int sendBinary(String url, String method, String headers, byte[] body,
                                       int timeout, boolean async, int responseType,
                                       AbstractLayer.Extra.Function function) {
        final UrlClient.Request request = new UrlClient.Request();
        request.url = url;
        request.method = method.toUpperCase();
        request.headers = headers;
        request.body = body;
        request.timeout = timeout;
        request.async = async;
        request.responseType = responseType;
        request.encodeUrl = this.sendFlag;

        final UrlClient.Callback callback = new UrlClient.Callback() {

            @Override
            public void onResponse(UrlClient.Response response) {
                callFunctionWithFlag(async, function, response.statusCode,
                        response.reason, response.headers, response.body, response.text);
            }

            @Override
            public void onFinish() {
                // After the response, the same function is called again with no value and the
                // SyncCancleAndRelease action.
                callFunctionWithMode(function, null, AbstractLayer.Extra.Action.SyncCancleAndRelease);
            }
        };

        return client.send(request, callback);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface public int sendString(String url, String method, String headers, String body,
                                       int timeout, boolean async, int responseType,
                                       AbstractLayer.Extra.Function function) {
        // getBytes() uses the platform default charset.
        return sendBinary(url, method, headers, body.getBytes(), timeout, async, responseType, function);
    }

    @JavascriptInterface
    public int abort() {
        return client.cancel(true);
    }
}
