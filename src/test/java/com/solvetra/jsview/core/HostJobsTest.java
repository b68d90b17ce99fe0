/*
 * Drives a JsViewCore through the host jobs a page relies on. setUp gives every test a new view,
 * and Page.load or Page.awaitContext finds the page's JS context. Assertions read recorded native
 * calls (NativeHost.callsOf), messages the page received (page.messages) or values returned by
 * page.runtime, and Page.waitFor polls for results that arrive asynchronously. serve starts a
 * single loopback HttpServer per test on first use, and tearDown stops it.
 */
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
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsview.core.internal.Md5Util;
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
    /**
     * A new view from Page.newView for every test, so state set on one view does not carry over.
     */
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

    /**
     * Starts the server on the first call only and then adds one context per path; HttpServer
     * throws if the same path is added twice in a test.
     */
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
        // Returns a complete URL for the path on the bound port, ready to hand to the view or
        // page.
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Test
    public void warmUpLoadsWithoutACanvasUntilWarmLoad() throws Exception {
        int before = Page.contexts();
        // warmUp creates a context but no canvas and leaves the view GONE; warmLoad then adds the
        // canvas and passes its hash to the page.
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
        // Sent before the context exists, so it has to be held and run once the page is ready; the
        // anchored pattern matches only this exact script.
        view.evaluateJavascript("early()");
        long ctx = Page.awaitContext(before);
        Page.waitFor(() -> Page.script(ctx, "^early\\(\\)$") != null);
        view.evaluateJavascript("later()");
        Page.waitFor(() -> Page.script(ctx, "^later\\(\\)$") != null);
    }

    /**
     * The two price overloads are chosen by argument count: price for tea gives 3 and price for
     * pie with 2 gives 6. order answers through the JsPromise it receives.
     */
    public static class Shop {
        @JavascriptInterface
        public int price(String item) {
            return item.length();
        }

        @JavascriptInterface
        public int price(String item, int count) {
            return item.length() * count;
        }

        @JavascriptInterface
        public void order(String item, JsPromise promise) {
            promise.resolve("ordered " + item);
        }
    }

    /**
     * Calls a JSIIntfManager method with the parameters as a JSON array and parses the first
     * returned string. When ret there holds the marker "~`#", the real value is taken from the
     * second string.
     */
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
        // Confirmed APIs are named object name, underscore, method name, as in shop_price.
        assertTrue(((String) Engine.callsOf(take).get(0)[0]).contains("shop_price"));
        assertEquals(3, call(page, "nativeCallSyncApi", "shop_price", "tea").getInt("ret"));
        // The JsPromise parameter of order is given as the number 41, and the resolved text must
        // come back as a PromiseAck message.
        call(page, "nativeCallSyncApi", "shop_order", "tea", 41);
        Page.waitFor(() -> page.messages("PromiseAck").stream().anyMatch(m -> m.contains("ordered tea")));

        // An interface added after loading is announced to the page through onDynaApiDone, and it
        // is called through nativeCallSyncDynamicApi.
        view.addDynamicJavascriptInterface(new Shop(), "later");
        Page.waitFor(() -> page.messages("onDynaApiDone").stream().anyMatch(m -> m.contains("later_order")));
        call(page, "nativeCallSyncDynamicApi", "later_order", "pie", 42);
        Page.waitFor(() -> page.messages("PromiseAck").stream().anyMatch(m -> m.contains("ordered pie")));
        assertEquals(3, call(page, "nativeCallSyncDynamicApi", "later_price", "pie").getInt("ret"));
        assertEquals(6, call(page, "nativeCallSyncDynamicApi", "later_price", "pie", 2).getInt("ret"));
    }

    @Test
    public void eventsActivityStateAndVisibilityReachThePage() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/events.html");
        view.emitEvent("hello", new JSONObject().put("n", 1), null);
        Bundle net = new Bundle();
        net.putString("NetType", "ethernet");
        net.putBoolean("Connected", true);
        view.updateNetStatus(net);
        Page.waitFor(() -> page.messages("__JsvNet").contains("{\"NetType\":\"ethernet\",\"Connected\":true}"));

        long rt = Page.handle(view, "runtime");
        // Counts only NativeForgeRTOnScreenHidden calls for this view's runtime, since the
        // recording holds calls from all views.
        java.util.function.IntSupplier hidden = () -> (int) NativeHost.callsOf("NativeForgeRTOnScreenHidden").stream()
                .filter(c -> (Long) c[0] == rt).count();
        int hiddenBefore = hidden.getAsInt();
        Page.activity.pause().stop();
        // Pause and stop each add one hidden call, hence the expected increase of 2.
        Page.waitFor(() -> hidden.getAsInt() == hiddenBefore + 2); // paused, then stopped
        int draws = NativeHost.callsOf("NativeForgeRTOnDraw").size();
        Page.swap(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // While the activity is stopped, 100 ms of looper time after Page.swap brings no new draw.
        assertEquals(draws, NativeHost.callsOf("NativeForgeRTOnDraw").size());
        Page.activity.start().resume();
        Page.swap(view);
        Page.waitFor(() -> NativeHost.callsOf("NativeForgeRTOnDraw").size() > draws);
        // Resuming causes draws again but adds no hidden call.
        assertEquals(hiddenBefore + 2, hidden.getAsInt());

        // Going invisible adds the third hidden call; the same wait also checks that the earlier
        // event and both activity states reached the page.
        view.toggleViewVisible(View.INVISIBLE);
        Page.waitFor(() -> page.messages("hello").contains("{\"n\":1}")
                && page.messages("__JsvVisibility").contains("{\"status\":\"hide\"}")
                && page.messages("onActivityState").contains("{\"State\":\"onActivityPaused\"}")
                && page.messages("onActivityState").contains("{\"State\":\"onActivityResumed\"}")
                && hidden.getAsInt() == hiddenBefore + 3);
    }

    /**
     * Receives back events through the method passed by reflection and keeps every bundle in
     * order.
     */
    public static class BackListener {
        final List<Bundle> backs = new ArrayList<>();

        public void onBack(Bundle bundle) {
            backs.add(bundle);
        }
    }

    @Test
    public void unhandledBackAndNativeViewChangesReachTheirListeners() throws Exception {
        BackListener listener = new BackListener();
        view.addAckEventListener(ViewEventIds.BACK_EVENT_TYPE, ViewEventIds.BACK_EVENT_ID, "*", listener,
                BackListener.class.getMethod("onBack", Bundle.class));
        Page page = Page.load(view, "http://127.0.0.1:9/back.html");
        // An unhandled back from the page reaches the listener with reason backKey and comment
        // keyDown.
        page.runtime("notifyUnhandledBack", 1);
        Page.waitFor(() -> listener.backs.size() == 1);
        assertEquals("backKey", listener.backs.get(0).getString("reason"));
        assertEquals("keyDown", listener.backs.get(0).getString("comment"));

        page.runtime("ensureTesterUtils");
        Page.waitFor(() -> page.messages("onDynaApiDone").stream().anyMatch(m -> m.contains("enableNativeViewListener")));
        // Listens on native view video1 under id 5 and reports to the page as viewChanged; the
        // disable call below passes the same 5.
        call(page, "nativeCallSyncDynamicApi", "jJsvDemoTester_enableNativeViewListener", "video1", 5, "viewChanged");
        Object viewOps = NativeBridge.PlatformCreateViewOpProvider(Page.handle(view, "canvas"));
        // One layout for video1 has to produce exactly one viewChanged message containing
        // width=300.
        NativeBridge.PlatformOnSharedViewLayout(viewOps, "video1", new int[] {1, 10, 20, 300, 200, 2, 0}, 0);
        Page.waitFor(() -> page.messages("viewChanged").size() == 1);
        assertTrue(page.messages("viewChanged").get(0).contains("width=300"));
        call(page, "nativeCallSyncDynamicApi", "jJsvDemoTester_disableNativeViewListener", 5);
        // The same layout after disabling must add no message within 100 ms of looper time.
        NativeBridge.PlatformOnSharedViewLayout(viewOps, "video1", new int[] {1, 10, 20, 300, 200, 2, 0}, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, page.messages("viewChanged").size());
    }

    @Test
    public void keysReachThePageMappedAndInSyncMode() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/keys.html");
        // Asking for key info with no key queued returns null.
        assertNull(page.runtime("getCurrentKeyInfo", 1, false)); // no key is queued
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        Page.waitFor(() -> page.messages("onForgeKeyDown").size() == 1);
        // The page receives a key id, and getCurrentKeyInfo turns it into key information where
        // DPAD_UP has keyCode 38.
        int id = Integer.parseInt(page.messages("onForgeKeyDown").get(0));
        assertEquals(38, new JSONObject((String) page.runtime("getCurrentKeyInfo", id, true)).getInt("keyCode"));

        // F1 (Android code 131) is not taken until addKeysMap maps 131 to 112, after which it is
        // dispatched with keyCode 112.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        Engine.call(page.ctx, page.config, "DynamicConfig", "addKeysMap", "{\"keys\":{\"131\":112}}");
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        Page.waitFor(() -> page.messages("onForgeKeyDown").size() == 2);
        int mapped = Integer.parseInt(page.messages("onForgeKeyDown").get(1));
        assertEquals(112, new JSONObject((String) page.runtime("getCurrentKeyInfo", mapped, true)).getInt("keyCode"));

        // In sync mode dispatch calls NativeCallFunction directly, so the newest call already
        // exists when dispatch returns; its slot 3 starts with onForgeKeyDown and its slot 5 is
        // 11.
        view.changeKeyEventSyncAction(true);
        int waits = NativeHost.callsOf("NativeCallFunction").size();
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        List<Object[]> calls = NativeHost.callsOf("NativeCallFunction");
        Object[] sync = calls.get(calls.size() - 1);
        assertTrue(calls.size() > waits);
        assertEquals("onForgeKeyDown", ((Object[]) sync[3])[0]);
        assertEquals(11, sync[5]);
    }

    /**
     * Records width, height and remaining pixel count, and the test checks that the count equals
     * width times height, for example 4 by 3 giving 12.
     */
    public static class Shot {
        int[] got;

        public void done(int width, int height, IntBuffer pixels) {
            got = new int[] {width, height, pixels.remaining()};
        }
    }

    @Test
    public void displayOptionsReachTheCanvasAndAScreenshotTheHost() throws Exception {
        // Anti-aliasing, texture mode and fixed size are set before loading, while fps display is
        // turned on afterwards; both settings must reach the runtime's dynamic set, and texture
        // mode puts a TextureView in the canvas.
        view.enableAntiAliasing(true);
        view.setCanvasViewMode("texture");
        view.setUiFixedSize(640, 360);
        Page.load(view, "http://127.0.0.1:9/display.html");
        ForgeCanvas canvas = view.getCanvas();
        long rt = Page.handle(view, "runtime");
        view.enableFpsDisplay(true);
        Page.waitFor(() -> NativeHost.callsOf("NativeUpdateForgeRTDynamicSet").stream()
                .anyMatch(c -> (Long) c[0] == rt && c[1].equals("{\"fpsDisplay\":true}")));
        assertTrue(NativeHost.callsOf("NativeUpdateForgeRTDynamicSet").stream()
                .anyMatch(c -> (Long) c[0] == rt && c[1].equals("{\"msaa\":true}")));
        assertTrue(canvas.getChildAt(0) instanceof android.view.TextureView);

        Shot shot = new Shot();
        view.screenShot(shot, Shot.class.getMethod("done", int.class, int.class, IntBuffer.class));
        Page.waitFor(() -> shot.got != null);
        assertEquals(shot.got[0] * shot.got[1], shot.got[2]);
    }

    /** A page whose head carries its md5 and a public key that signed it. */
    private static byte[] signedPage(KeyPair keys, String appJson, String body) throws Exception {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder md5 = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving a 32-character MD5 string.
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", b));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        String code = Base64.encodeToString(cipher.doFinal(md5.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        JSONObject app = new JSONObject(appJson).put("PublicKeys", new JSONArray().put(publicKey))
                .put("EncryptCodes", new JSONArray().put(code));
        String json = app.toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length is counted in chars, which equals the byte count here because the JSON is
        // ASCII.
        out.write(("/*jsvmd5:" + md5 + "*//*jsvapp:" + json.length() + ":" + json + "*/").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        return out.toByteArray();
    }

    public static class ConfigTarget {
        Bundle config;

        public void onConfig(Bundle bundle) {
            config = bundle;
        }
    }

    @Test
    public void appConfigComesFromASignedPageHeader() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String url = serve("/main.jsv", signedPage(keys, "{\"Version\":\"3\"}", "console.log('app');"));
        ConfigTarget target = new ConfigTarget();
        // The config from the page header reaches the target through reflection, including the
        // version and the public key as Signature.
        view.loadAppConfigFromUrl(url, target, ConfigTarget.class.getMethod("onConfig", Bundle.class));
        Page.waitFor(() -> target.config != null);
        assertEquals("3", target.config.getString("Version"));
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        assertEquals(Arrays.asList(publicKey), target.config.getStringArrayList("Signature"));

        Page page = Page.load(view, "http://127.0.0.1:9/app.html");
        boolean[] ready = {false};
        // Reading the config before a key is set must not stop prepareAppConfig from firing once
        // the key and the app name arrive.
        view.getAppConfig(new Bundle()); // before the keys are known
        view.prepareAppConfig(() -> ready[0] = true);
        view.setAppPublicKeyAndMisc(new ArrayList<>(Arrays.asList(publicKey)), new Bundle());
        page.runtime("notifyAppName", "Shop");
        Page.waitFor(() -> ready[0]);
        Bundle config = new Bundle();
        view.getAppConfig(config);
        assertEquals("Shop", config.getString("AppName"));
        assertEquals(Arrays.asList(publicKey), config.getStringArrayList("Signature"));
        // SignatureMd5 holds the Md5Util digest of each public key string.
        assertEquals(Arrays.asList(Md5Util.md5String(publicKey)), config.getStringArrayList("SignatureMd5"));
    }

    @Test
    public void aBlockedUrlStopsRendering() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/bad/page.html");
        view.setAppUrl("http://127.0.0.1:9/bad/page.html");
        long rt = Page.handle(view, "runtime");
        // The saved rule bad/page makes isInvalidUrl match BAD/page regardless of case but not
        // good/page. The runtime is then hidden, and a redraw request draws nothing.
        view.saveAuthorityData("success", new JSONArray().put(new JSONArray().put("bad").put("page")));
        assertTrue((Boolean) page.runtime("isInvalidUrl", "http://host/BAD/page"));
        assertFalse((Boolean) page.runtime("isInvalidUrl", "http://host/good/page"));
        Page.waitFor(() -> NativeHost.callsOf("NativeForgeRTOnScreenHidden").stream().anyMatch(c -> (Long) c[0] == rt));
        int draws = NativeHost.callsOf("NativeForgeRTOnDraw").size();
        view.getCanvas().requestRedraw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(draws, NativeHost.callsOf("NativeForgeRTOnDraw").size());
    }

    @Test
    public void licenceCheckEndsAsARefusal() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/licensed.html");
        long rt = Page.handle(view, "runtime");
        view.setAppPublicKeyAndMisc(new ArrayList<>(Arrays.asList("a-signed-app")), new Bundle());
        page.runtime("onMainTsDone");
        // Four rounds of 31 seconds move the looper clock by 124 seconds, past the wait, with 100
        // ms real sleeps in between so other threads can act.
        for (int i = 0; i < 4; i++) { // the check waits a minute for the licence server before it decides
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        }
        Page.waitFor(() -> NativeHost.callsOf("NativeForgeRTShowAuthCorner").stream().anyMatch(c -> (Long) c[0] == rt));
        // Every auth-corner call for this runtime has a nonzero second argument.
        assertTrue(NativeHost.callsOf("NativeForgeRTShowAuthCorner").stream()
                .allMatch(c -> (Long) c[0] != rt || (Integer) c[1] != 0));
    }

    public interface ExceptionListener {
        void onException(Bundle bundle);
    }

    @Test
    public void pageExceptionsReachTheHostsListener() throws Exception {
        List<Bundle> errors = new ArrayList<>();
        // The listener is called synchronously, which is why the error count is checked right
        // after the thrown exception with no wait.
        view.setJsExceptionListener((ExceptionListener) errors::add, ExceptionListener.class);
        Page page = Page.load(view, "http://127.0.0.1:9/throws.html");
        Engine.call(page.ctx, page.enhance, "JSIEnhanceContext", "onPlatformThrowException", "TypeError", "x is undefined", "at f()");
        assertEquals(1, errors.size());
        assertEquals("x is undefined", errors.get(0).getString("message"));
    }

    @Test
    public void closeViewStopsTheEngineAndClosesThePagesDatabases() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/closing.html");
        // The token is read from a script the page ran in its context, and the database bridge
        // calls below need it.
        int token = Integer.parseInt(Page.script(page.ctx, "__CommonUtilsIdToken=(\\d+)").group(1));
        // Opens database notes with id 51 and waits until the page receives the PromiseAck for 51.
        call(page, "nativeCallSyncApi", "jSqlDB_openDatabase", token, "notes", 1, -1, 51);
        Page.waitFor(() -> page.messages("PromiseAck").stream().anyMatch(m -> m.contains("\"id\":51")));
        view.closeView();
        Page.waitFor(() -> NativeHost.callsOf("NativeDestroyGlobalContext").stream().anyMatch(c -> (Long) c[0] == page.ctx));
        // After closing, the canvas is gone and the second child of the view's first child is
        // present but empty.
        Page.waitFor(() -> view.getCanvas() == null && ((android.view.ViewGroup) view.getChildAt(0)).getChildAt(1) != null
                && ((android.view.ViewGroup) ((android.view.ViewGroup) view.getChildAt(0)).getChildAt(1)).getChildCount() == 0);
        // Integer.MIN_VALUE marks a promise not yet resolved; SQL on a database closed by
        // closeView resolves to -1.
        int[] result = {Integer.MIN_VALUE};
        app.media.DatabaseBridge.getInstance(view.getContext()).executeSql(token, "notes", "SELECT 1",
                new JsPromise(52, null) {
                    @Override
                    public <T> void resolve(T value) {
                        result[0] = (Integer) value;
                    }
                });
        Page.waitFor(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(-1, result[0]);
    }

    @Test
    public void globalCacheSizeAndHostFontsApply() throws Exception {
        Bundle config = new Bundle();
        config.putLong("LruCacheSize", 4096);
        JsViewCore.setGlobalConfig(config);
        assertEquals(4096, CacheConfig.lruCacheSize);
        // Measuring the same text before and after registering HostFont shows the family is used
        // once added.
        TextLayout.TextStyle style = new TextLayout.TextStyle("HostFont", 30, false, false, false);
        int before = TextLayout.measureWidth("Hello world", style, new TextAttach());
        JsViewStaticSetting.addFont("HostFont", Typeface.MONOSPACE);
        assertNotEquals(before, TextLayout.measureWidth("Hello world", style, new TextAttach()));
    }

    @Test
    public void runtimeServesPageInfoCachedScriptsCoverFontsNetAndTime() throws Exception {
        Page page = Page.load(view, "http://127.0.0.1:9/runtime.html");
        // Page info is stored per URL, so a different URL reads null.
        page.runtime("savePageInfo", "http://127.0.0.1:9/list.html", "{\"scroll\":3}");
        assertNull(page.runtime("getPageInfo", "http://127.0.0.1:9/other.html"));
        assertEquals("{\"scroll\":3}", page.runtime("getPageInfo", "http://127.0.0.1:9/list.html"));

        byte[] script = "export const answer = 42;".getBytes(StandardCharsets.UTF_8);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(script)) md5.append(String.format("%02x", b));
        // The file name carries the first 8 hex digits of the content's MD5; a matching name is
        // cached with identical bytes, while a mismatching one returns null.
        String good = serve("/lib.jsv." + md5.substring(0, 8) + ".js", script);
        String cached = (String) page.runtime("getJsvCachedPath", good);
        assertArrayEquals(script, Files.readAllBytes(new File(cached).toPath()));
        assertNull(page.runtime("getJsvCachedPath", serve("/bad.jsv.0123abcd.js", script)));

        // Red 255, green 0, blue 0 at alpha 1.0 give the ARGB colour 0xFFFF0000; disabling the
        // cover sets it to 0.
        page.runtime("enableUICover", 255, 0, 0, 1.0);
        assertEquals(0xFFFF0000, view.getCanvasAttach().getCoverColor());
        page.runtime("disableUICover");
        assertEquals(0, view.getCanvasAttach().getCoverColor());

        // The font resource is copied to a temporary file so it can be applied by file URL under
        // family Comic, which must change the measured width.
        File font = File.createTempFile("page", ".ttf");
        Files.copy(getClass().getClassLoader().getResourceAsStream("fonts/ComingSoon.ttf"), font.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        TextLayout.TextStyle style = new TextLayout.TextStyle("Comic", 30, false, false, false);
        int before = TextLayout.measureWidth("Hello world", style, view.getCanvasAttach().getTextAttach());
        page.runtime("applyFont", "Comic", "file://" + font.getPath());
        assertNotEquals(before, TextLayout.measureWidth("Hello world", style, view.getCanvasAttach().getTextAttach()));

        assertTrue(new JSONObject((String) page.runtime("getNetStatus")).toString().contains("wifi"));
        JSONObject screen = new JSONObject((String) page.runtime("getScreenInfo"));
        android.util.DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, screen.getInt("width"));
        assertEquals(metrics.heightPixels, screen.getInt("height"));
        assertEquals(metrics.density, screen.getDouble("density"), 0.001);
        // The page's current time must be within 60 seconds of the test's clock.
        long now = new JSONObject((String) page.runtime("getCurrentTimeMsJson")).getLong("now");
        assertTrue(Math.abs(now - System.currentTimeMillis()) < 60000);
    }
}
