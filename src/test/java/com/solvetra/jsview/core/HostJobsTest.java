package com.solvetra.jsview.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.CacheConfig;
import app.media.TextAttach;
import app.media.TextLayout;
import app.media.ViewEventIds;
import host.Engine;
import host.NativeHost;
import host.Page;

/** The host app's jobs on a loaded page, one test each. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    private JsViewCore view;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        view = Page.newView();
    }

    @After
    public void tearDown() {
        if (http != null) http.stop(0);
    }

    private String serve(String path, byte[] body) throws Exception {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }
        http.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private static long runtimeOf(ForgeCanvas canvas) throws Exception {
        return new JSONObject(canvas.getHandlersJson()).getLong("runtime");
    }

    @Test
    public void warmUpLoadsWithoutACanvasUntilWarmLoad() throws Exception {
        int before = Page.contexts();
        view.warmUp("http://127.0.0.1:9/warm.html");
        Page page = new Page(Page.awaitContext(before));
        assertNull(view.getCanvas());
        assertEquals(View.GONE, view.getVisibility());
        view.warmLoad("#start");
        assertTrue(view.getCanvas() != null);
        assertEquals("#start", page.runtime("getHistoryHashSpec"));
    }

    @Test
    public void scriptsWaitUntilThePageIsReady() throws Exception {
        int before = Page.contexts();
        view.loadUrl("http://127.0.0.1:9/a.html");
        view.evaluateJavascript("early()");
        long ctx = Page.awaitContext(before);
        Page.waitFor(() -> Page.script(ctx, "^early\\(\\)$") != null);
        view.evaluateJavascript("later()");
        Page.waitFor(() -> Page.script(ctx, "^later\\(\\)$") != null);
    }

    public static class Shop {
        @JavascriptInterface
        public int price(String item) {
            return item.length();
        }

        @JavascriptInterface
        public void order(String item, JsPromise promise) {
            promise.resolve("ordered " + item);
        }
    }

    private static JSONObject call(Page page, String method, String name, Object... params) throws Exception {
        String[] result = (String[]) Engine.call(page.ctx, page.intf, "JSIIntfManager", method, name,
                new JSONArray(Arrays.asList(params)).toString(), null);
        JSONObject json = new JSONObject(result[0]);
        if ("~`#".equals(json.opt("ret"))) json.put("ret", result[1]);
        return json;
    }

    @Test
    public void javaInterfacesAreCalledFromThePageWithPromises() throws Exception {
        view.addJavascriptInterface(new Shop(), "shop");
        Page page = Page.load(view, "http://127.0.0.1:9/shop.html");
        Function take = Engine.function();
        Engine.call(page.ctx, page.intf, "JSIIntfManager", "nativeTakeConfirmedApis", take);
        assertTrue(((String) Engine.callsOf(take).get(0)[0]).contains("shop_price"));
        assertEquals(3, call(page, "nativeCallSyncApi", "shop_price", "tea").getInt("ret"));
        call(page, "nativeCallSyncApi", "shop_order", "tea", 41);
        Page.waitFor(() -> page.messages("PromiseAck").stream().anyMatch(m -> m.contains("ordered tea")));

        view.addDynamicJavascriptInterface(new Shop(), "later");
        Page.waitFor(() -> page.messages("onDynaApiDone").stream().anyMatch(m -> m.contains("later_order")));
        call(page, "nativeCallSyncDynamicApi", "later_order", "pie", 42);
        Page.waitFor(() -> page.messages("PromiseAck").stream().anyMatch(m -> m.contains("ordered pie")));
    }

    @Test
    public void eventsActivityStateAndVisibilityReachThePage() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/events.html");
        view.emitEvent("hello", new JSONObject().put("n", 1), null);
        Page.activity.pause().resume();
        view.toggleViewVisible(View.INVISIBLE);
        Page.waitFor(() -> page.messages("hello").contains("{\"n\":1}")
                && page.messages("__JsvVisibility").contains("{\"status\":\"hide\"}")
                && page.messages("onActivityState").contains("{\"State\":\"onActivityPaused\"}")
                && page.messages("onActivityState").contains("{\"State\":\"onActivityResumed\"}"));
        long rt = runtimeOf(view.getCanvas());
        assertTrue(NativeHost.callsOf("NativeForgeRTOnScreenHidden").stream().anyMatch(c -> (Long) c[0] == rt));
    }

    public static class BackListener {
        final List<Bundle> backs = new ArrayList<>();

        public void onBack(Bundle bundle) {
            backs.add(bundle);
        }
    }

    @Test
    public void unhandledBackReachesTheHostsListener() throws Exception {
        BackListener listener = new BackListener();
        view.addAckEventListener(ViewEventIds.BACK_EVENT_TYPE, ViewEventIds.BACK_EVENT_ID, "*", listener,
                BackListener.class.getMethod("onBack", Bundle.class));
        Page page = Page.load(view, "http://127.0.0.1:9/back.html");
        page.runtime("notifyUnhandledBack", 1);
        Page.waitFor(() -> listener.backs.size() == 1);
        assertEquals("backKey", listener.backs.get(0).getString("reason"));
        assertEquals("keyDown", listener.backs.get(0).getString("comment"));
    }

    @Test
    public void keysReachThePageMappedAndInSyncMode() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/keys.html");
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        Page.waitFor(() -> page.messages("onForgeKeyDown").size() == 1);
        int id = Integer.parseInt(page.messages("onForgeKeyDown").get(0));
        assertEquals(38, new JSONObject((String) page.runtime("getCurrentKeyInfo", id, true)).getInt("keyCode"));

        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        Engine.call(page.ctx, page.config, "DynamicConfig", "addKeysMap", "{\"keys\":{\"131\":112}}");
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        Page.waitFor(() -> page.messages("onForgeKeyDown").size() == 2);
        int mapped = Integer.parseInt(page.messages("onForgeKeyDown").get(1));
        assertEquals(112, new JSONObject((String) page.runtime("getCurrentKeyInfo", mapped, true)).getInt("keyCode"));

        view.changeKeyEventSyncAction(true);
        int waits = NativeHost.callsOf("NativeCallFunction").size();
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        List<Object[]> calls = NativeHost.callsOf("NativeCallFunction");
        Object[] sync = calls.get(calls.size() - 1);
        assertTrue(calls.size() > waits);
        assertEquals("onForgeKeyDown", ((Object[]) sync[3])[0]);
        assertEquals(11, sync[5]);
    }
}
