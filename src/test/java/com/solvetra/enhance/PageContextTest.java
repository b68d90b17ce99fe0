/*
 * Exercises a page's script context on Robolectric, checking results against the calls the native
 * host records. setUp loads the app and starts one context through JsCoreHandler. It waits for the
 * native create call, then builds an enhance context, a page listener function and a message
 * subject bound to both. Each test drives one area through Engine.create, Engine.call and
 * Engine.callsOf: restarting contexts, messages, host APIs called by name with JSON arguments,
 * SQL, localStorage, cookies and repeating timers. Asynchronous results are read by idling the
 * main looper and polling the calls recorded on the page listener.
 */
package com.solvetra.enhance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.seldanix.forge.Base.TextPaintApiRegistrar;
import com.seldanix.forge.Compontents.CanvasAttachment;
import com.seldanix.forge.Compontents.SharedAttachManager;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;
import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManager;
import com.solvetra.enhance.JavaInterfaces.JavaApiManagerBase;
import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.DatabaseBridge;
import host.Engine;
import host.NativeHost;

/** The page's context: its lifecycle, messages, host APIs, SQL, localStorage, cookies and tasks. */
@RunWith(RobolectricTestRunner.class)
public class PageContextTest {
    private Context app;
    /**
     * Handle of the global context started in setUp, read from the recorded native create call.
     */
    private long ctx;
    private JSIEnhanceContext enhance;
    /**
     * Engine handle of the message subject, used as the target of Engine.call; subject is the Java
     * object behind this same handle.
     */
    private long subjectObj;
    /**
     * Function the subject sends page messages to; its recorded calls are where notifies and
     * promise acks are read back.
     */
    private Function pageListener;
    private JSIMessageSubject subject;

    @Before
    public void setUp() {
        // app is later handed to the enhance context and is used to locate database files in the
        // SQL test.
        app = Engine.load();
        JsCoreHandler handler = new JsCoreHandler(); // registers the context's extras as it starts one
        handler.initContext(1, 0, "Jsv-test", 0);
        handler.awaitResult(); // the context is created and declared
        // With 0 as the earlier count, this returns once any create call is recorded and takes the
        // last one, which is the context just started.
        ctx = awaitNewContext(0);
        long engine = Engine.create(ctx, "JSIEngineContext");
        // The enhance context is created with the engine context's object as its argument, then
        // its handle is turned back into the JSIEnhanceContext object so the test can give it the
        // app.
        enhance = (JSIEnhanceContext) Engine.object(ctx, Engine.create(ctx, "JSIEnhanceContext", Engine.object(ctx, engine)));
        enhance.setContext(app);
        pageListener = Engine.function();
        // The subject is bound to the enhance context and the page listener, so every notify below
        // ends up as a recorded call on pageListener.
        subjectObj = Engine.create(ctx, "JSIMessageSubject", enhance, pageListener);
        subject = (JSIMessageSubject) Engine.object(ctx, subjectObj);
    }

    /**
     * Polls for up to 10 s until the count of recorded create calls differs from before, yielding
     * between checks. On timeout it still reads the last recorded call, so with none recorded the
     * get throws an index error instead of hanging.
     */
    private static long awaitNewContext(int before) {
        long end = System.currentTimeMillis() + 10000;
        while (NativeHost.callsOf("NativeCreateGlobalContext").size() == before && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        List<Object[]> created = NativeHost.callsOf("NativeCreateGlobalContext");
        // Element 3 of a recorded create call holds the new context's handle; for example, with
        // before 1 and a second call recorded, the second call's handle is returned.
        return (Long) created.get(created.size() - 1)[3];
    }

    /**
     * Static log of the handler's reflective calls into inject and uninject. It is never cleared,
     * so both rounds of the lifecycle test append to it in order.
     */
    static final List<Object[]> injected = new ArrayList<>();

    /**
     * Given to JsCoreHandler.injectMethods as the callback for a started context; records the
     * context handle with the view and token values.
     */
    public static void inject(long context, int view, int token) {
        injected.add(new Object[] {"inject", context, view, token});
    }

    public static void uninject(int view) {
        injected.add(new Object[] {"uninject", view});
    }

    /**
     * Runs two full rounds of start, inject, evaluate, loop and stop on one handler, checking each
     * round gets its own context and that the native host saw its scripts and class declaration.
     */
    @Test
    public void contextRunsItsScriptsAndLoopThenEndsAndANewOneFollows() throws Exception {
        JsCoreHandler handler = new JsCoreHandler();
        File bundle = File.createTempFile("bundle", ".js");
        ExecutorService host = Executors.newSingleThreadExecutor();
        long[] contexts = new long[2];
        for (int round = 0; round < 2; round++) {
            // Counting create calls first lets awaitNewContext tell this round's context apart
            // from the one made in setUp or in the previous round.
            int before = NativeHost.callsOf("NativeCreateGlobalContext").size();
            handler.initContext(2, 0, "Jsv-test-" + round, 0);
            handler.injectMethods(PageContextTest.class.getMethod("inject", long.class, int.class, int.class),
                    PageContextTest.class.getMethod("uninject", int.class), 5, 6);
            handler.evaluate("global.__JsViewIdToken=5");
            handler.evaluateFile(bundle);
            Thread.sleep(50); // the view does slower work before it starts the loop
            handler.loop(null, 0);
            long context = contexts[round] = awaitNewContext(before);
            long end = System.currentTimeMillis() + 10000;
            while (!NativeHost.inLoop(context) && System.currentTimeMillis() < end) Thread.sleep(5);
            assertTrue(NativeHost.inLoop(context));

            // Stopping runs on a separate executor so that a stop which blocks is caught by the
            // timed get instead of freezing the test thread.
            Future<?> stop = host.submit(() -> {
                handler.shutdownEngine();
                handler.waitLoopExited();
            });
            stop.get(10, TimeUnit.SECONDS); // a hang here is a stop that waits for a context forever
            assertTrue(NativeHost.callsOf("NativeDestroyGlobalContext").stream().anyMatch(c -> (Long) c[0] == context));
            assertTrue(NativeHost.callsOf("NativeRunJavaScriptFromFile").stream()
                    .anyMatch(c -> (Long) c[0] == context && c[1].equals(bundle.getAbsolutePath())));
            assertTrue(NativeHost.callsOf("NativeRunJavaScript").stream()
                    .anyMatch(c -> (Long) c[0] == context && c[1].equals("global.__JsViewIdToken=5") && c[2].equals("file:///head_cmd")));
            assertTrue(NativeHost.callsOf("NativeDeclareGlobalClass").stream()
                    .anyMatch(c -> (Long) c[0] == context && c[1].equals("JSILocalStorage")));
        }
        // Two rounds must yield two distinct handles, so the second start did not reuse the ended
        // context.
        assertNotEquals(contexts[0], contexts[1]);
        // The first round appended entries 0 and 1, so entries 2 and 3 come from the second round:
        // inject with the second handle and the 5 and 6 given to injectMethods, then uninject with
        // 5.
        assertEquals(Arrays.asList("inject", contexts[1], 5, 6), Arrays.asList(injected.get(2)));
        assertEquals(Arrays.asList("uninject", 5), Arrays.asList(injected.get(3)));
        handler.close();
        host.shutdown();
    }

    /**
     * Sends three kinds of message to the page and one back from it, then checks that a destroyed
     * subject makes no further native call.
     */
    @Test
    public void messagesGoToThePageNowAsyncAndForAResultAndComeBackToAListener() throws Exception {
        subject.notifyNow("now", "1");
        subject.notifyAsync("later", "2");
        // Waiting for the listener's second call covers notifyAsync, so the now message is
        // recorded at index 0 and the later one at index 1.
        Engine.await(pageListener, 2);
        Object result = subject.notifyForResult("ask", "3");
        List<Object[]> sent = Engine.callsOf(pageListener);
        // The trailing value recorded for the two plain notifies is 3, and for notifyForResult it
        // is 11, so the test tells the kinds of send apart by it.
        assertArrayEquals(new Object[] {"now", "1", 3}, sent.get(0));
        assertArrayEquals(new Object[] {"later", "2", 3}, sent.get(1));
        assertArrayEquals(new Object[] {"ask", "3", 11}, sent.get(2));
        assertEquals(null, result); // the stand-in engine answers nothing

        List<String> heard = new ArrayList<>();
        // Only the listener registered for fromPage may fire; the message named other is sent to
        // show that unmatched names are dropped.
        subject.addListener("fromPage", heard::add);
        Engine.call(ctx, subjectObj, "JSIMessageSubject", "onPlatformNotify", "fromPage", "hello");
        Engine.call(ctx, subjectObj, "JSIMessageSubject", "onPlatformNotify", "other", "ignored");
        // Delivery is awaited by idling the main looper before heard is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("hello"), heard);

        // After onPlatformDestroy, notifyForResult returns null and the count of
        // NativeCallFunction calls stays unchanged, so the subject no longer calls into the
        // engine.
        Engine.call(ctx, subjectObj, "JSIMessageSubject", "onPlatformDestroy");
        int calls = NativeHost.callsOf("NativeCallFunction").size();
        assertEquals(null, subject.notifyForResult("late", "4"));
        assertEquals(calls, NativeHost.callsOf("NativeCallFunction").size());
    }

    /**
     * Host object exposed under the name host; each annotated method becomes an API called host_
     * plus the method name.
     */
    public static class HostApi {
        @JavascriptInterface
        public int add(int a, int b) {
            return a + b;
        }

        /**
         * Its last parameter is a JsPromise, which makes the API asynchronous: the caller passes a
         * promise id, and the result comes back as a PromiseAck with that id.
         */
        @JavascriptInterface
        public void later(String text, JsPromise promise) {
            promise.resolve(text + "!");
        }

        /**
         * 1L << 40 is 1099511627776, which is beyond int range, so this checks that a long return
         * survives the JSON reply.
         */
        @JavascriptInterface
        public long big() {
            return 1L << 40;
        }

        /**
         * A rejection with a null reason still produces an ack, read in the test with status 0.
         */
        @JavascriptInterface
        public void refuse(JsPromise promise) {
            promise.reject(null);
        }
    }

    /** Registers an object's methods as the view does for addJavascriptInterface. */
    private static void register(JavaApiManager api, Object object, String name) throws Exception {
        // One ApiTarget wraps the object and is shared by every method registered from it.
        JavaApiManagerBase.ApiTarget target = new JavaApiManagerBase.ApiTarget(object);
        for (Method method : object.getClass().getMethods()) {
            // getMethods also returns inherited public methods, so only those carrying
            // JavascriptInterface are exposed.
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                // For example, the name host and the method add give the API host_add.
                api.addMethod(name + "_" + method.getName(), new ApiMethod(name, target, method));
            }
        }
    }

    private long hostApis(Object object, String name) throws Exception {
        return hostApis(api -> register(api, object, name));
    }

    /**
     * Lets a test register APIs through a method reference such as
     * TextPaintApiRegistrar::registerApis; into may throw so that reflective lookups can fail the
     * test.
     */
    interface Registration {
        void into(JavaApiManager api) throws Exception;
    }

    private long hostApis(Registration registration) throws Exception {
        // Each call builds a fresh manager with its own promise manager, so tests do not share
        // registered APIs.
        JavaApiManager api = new JavaApiManager(new JsPromiseManager());
        // The subject is the path by which promise acks reach pageListener.
        api.setMessageSubject(subject);
        registration.into(api);
        // jStringStorage is added to every manager because SQL query rows are fetched from it by
        // pick token.
        register(api, TempStringStorage.getInstance(), "jStringStorage");
        // All registrations precede confirmAll, since the page later takes only the confirmed
        // APIs.
        api.confirmAll();
        // The manager object is created in the context and then handed the Java manager; the
        // returned handle is what callApi targets.
        long intf = Engine.create(ctx, "JSIIntfManager", enhance);
        ((JSIIntfManager) Engine.object(ctx, intf)).setApiManager(api);
        return intf;
    }

    /**
     * Calls an API synchronously with its params encoded as a JSON array; for example, host_add
     * with 2 and 3 sends "[2,3]" and reads ret 5 from the reply.
     */
    private JSONObject callApi(long intf, String name, Object... params) throws Exception {
        String[] result = (String[]) Engine.call(ctx, intf, "JSIIntfManager", "nativeCallSyncApi", name,
                new JSONArray(Arrays.asList(params)).toString(), null);
        // Element 0 holds the JSON reply. When its ret equals the marker string, the real value is
        // carried in element 1 and is copied into ret.
        JSONObject json = new JSONObject(result[0]);
        if ("~`#".equals(json.opt("ret"))) json.put("ret", result[1]);
        return json;
    }

    /** The value of the promise ack with this id, once the page has been sent it. */
    private JSONObject ack(int id) throws Exception {
        // Polls for up to 10 s, idling the main looper each pass so posted acks are delivered.
        // Each pass scans every PromiseAck sent to pageListener for the id; acks for other ids are
        // skipped, and none found ends in an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : Engine.callsOf(pageListener)) {
                if (call[0].equals("PromiseAck") && new JSONObject((String) call[1]).getInt("id") == id) {
                    return new JSONObject((String) call[1]);
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no ack " + id);
    }

    @Test
    public void hostApisAreTakenByThePageAndCalledWithPromises() throws Exception {
        long intf = hostApis(new HostApi(), "host");
        Function take = Engine.function();
        Engine.call(ctx, intf, "JSIIntfManager", "nativeTakeConfirmedApis", take);
        String script = (String) Engine.callsOf(take).get(0)[0];
        // The script given to take declares host as a class whose static methods call n with the
        // API name and a flag that is true for the promise-taking method.
        assertTrue(script, script.contains("m.host=class{") && script.contains("static add(){return n(\"host_add\",false,"));
        assertTrue(script.contains("static later(){return n(\"host_later\",true,"));

        assertEquals(5, callApi(intf, "host_add", 2, 3).getInt("ret"));
        // For later, the trailing 7 is the promise id: the sync reply only says OK, and hi!
        // arrives in ack 7 with status 1.
        assertEquals("OK", callApi(intf, "host_later", "hi", 7).getString("status"));
        JSONObject ack = ack(7);
        assertEquals(1, ack.getInt("status"));
        assertEquals("hi!", ack.getString("value"));
        assertEquals(1L << 40, callApi(intf, "host_big").getLong("ret"));
        callApi(intf, "host_refuse", 8);
        assertEquals(0, ack(8).getInt("status"));
        // Too few arguments for add gives a status that reports the failed method lookup instead
        // of a ret.
        assertTrue(callApi(intf, "host_add", 1).getString("status").startsWith("Can't find method"));
    }

    @Test
    public void pageMeasuresTextThroughHostApis() throws Exception {
        // The text APIs take a canvas id as their last argument; 4 is attached here before they
        // are called.
        SharedAttachManager.putAttach(4, new CanvasAttachment());
        long intf = hostApis(TextPaintApiRegistrar::registerApis);
        String font = "\"FT\":{\"F\":\"sans\",\"S\":20,\"B\":\"\",\"I\":\"\"}";
        int width = callApi(intf, "jPNative_getTextWidth2", "{\"ST\":\"Hello\"," + font + "}", 4).getInt("ret");
        JSONArray widths = new JSONArray(callApi(intf, "jPNative_getOneLineTextDrawWidth", "Hello", "sans", 20, false, false, 4)
                .getString("ret"));
        int sum = 0;
        for (int i = 0; i < widths.length(); i++) sum += widths.getInt(i);
        assertEquals(5, widths.length());
        // The five per-character widths of Hello must sum to within 5 of its total width.
        assertTrue(width > 20 && Math.abs(sum - width) <= 5);
        // Canvas id 0 has no attachment and must still measure the same width.
        assertEquals(width, callApi(intf, "jPNative_getTextWidth2", "{\"ST\":\"Hello\"," + font + "}", 0).getInt("ret")); // no canvas

        // The text is laid out in a box 60 wide with line height 25, so the height is a multiple
        // of 25 of at least two lines; two lines, for example, give 50.
        String ops = "{\"ST\":\"one two three four\",\"LH\":25,\"RT\":{\"W\":60,\"H\":100}," + font
                + ",\"TA\":{\"T\":\"none\",\"W\":\"normal\"}";
        JSONObject size = new JSONObject(callApi(intf, "jPNative_getTextInfo", ops + "}", 4).getString("ret"));
        assertTrue(size.getInt("height") >= 50 && size.getInt("height") % 25 == 0);
        assertTrue(size.getInt("width") > 20 && size.getInt("width") <= 60);
        JSONObject start = new JSONObject(callApi(intf, "jPNative_getCursorPosition", ops + ",\"CUR\":0}", 4).getString("ret"));
        // one two three four has 18 characters, so cursor 18 is the end of the text and sits on
        // the last line, whose y is the height minus one line height.
        JSONObject end = new JSONObject(callApi(intf, "jPNative_getCursorPosition", ops + ",\"CUR\":18}", 4).getString("ret"));
        assertEquals(0, start.getInt("x") + start.getInt("y"));
        assertEquals(size.getInt("height") - 25, end.getInt("y"));
        assertTrue(end.getInt("x") > 0);

        // A string where the canvas id belongs fails the parameter type check, while empty options
        // with a valid canvas return -1.
        assertTrue(callApi(intf, "jPNative_getTextWidth2", "{}", "four").getString("status").startsWith("Params' type error"));
        assertEquals(-1, callApi(intf, "jPNative_getTextWidth2", "{}", 4).getInt("ret"));
    }

    @Test
    public void sqlDatabaseExecutesQueriesClosesAndDeletes() throws Exception {
        long intf = hostApis(DatabaseBridge.getInstance(app), "jSqlDB");
        // Each SQL call passes a promise id last and its result is read from the matching ack; for
        // executeSql, 0 means success and -1 failure.
        callApi(intf, "jSqlDB_openDatabase", 1, "shop", 1, -1, 10);
        assertEquals(0, ack(10).getInt("value"));
        callApi(intf, "jSqlDB_executeSql", 1, "shop", "CREATE TABLE t (name TEXT, at INTEGER, price REAL)", 11);
        assertEquals(0, ack(11).getInt("value"));
        callApi(intf, "jSqlDB_executeSql", 1, "shop", "INSERT INTO nowhere VALUES (1)", 12);
        assertEquals(-1, ack(12).getInt("value"));
        // 1700000000123 exceeds int range and 2.25 is a real, so the query below checks that both
        // come back unchanged.
        callApi(intf, "jSqlDB_executeSql", 1, "shop", "INSERT INTO t VALUES ('tea', 1700000000123, 2.25)", 13);
        assertEquals(0, ack(13).getInt("value"));
        // The row is read back only after a close and reopen, so it must have survived the close.
        callApi(intf, "jSqlDB_closeDatabase", 1, "shop", 14);
        ack(14);

        callApi(intf, "jSqlDB_openDatabase", 1, "shop", 1, -1, 15);
        ack(15);
        // Query arguments are a JSON array string. The ack holds a status and a pick_token, and
        // the rows are fetched from jStringStorage_getString with that token.
        callApi(intf, "jSqlDB_rawQuery", 1, "shop", "SELECT * FROM t WHERE name = ?", "[\"tea\"]", 16);
        JSONObject queried = new JSONObject(ack(16).getString("value"));
        assertEquals(0, queried.getInt("status"));
        JSONObject rows = new JSONObject(callApi(intf, "jStringStorage_getString", queried.getInt("pick_token")).getString("ret"))
                .getJSONObject("rows");
        assertEquals(1, rows.getInt("length"));
        JSONObject row = rows.getJSONArray("item").getJSONObject(0);
        assertEquals(1700000000123L, row.getLong("at"));
        assertEquals(2.25, row.getDouble("price"), 0);
        // A query on a missing table still yields a token, whose stored string is an empty JSON
        // object.
        callApi(intf, "jSqlDB_rawQuery", 1, "shop", "SELECT * FROM nowhere", "[]", 18);
        assertEquals(0, new JSONObject(callApi(intf, "jStringStorage_getString",
                new JSONObject(ack(18).getString("value")).getInt("pick_token")).getString("ret")).length());
        // Arguments that are not JSON give status -1.
        callApi(intf, "jSqlDB_rawQuery", 1, "shop", "SELECT * FROM t", "not json", 20);
        assertEquals(-1, new JSONObject(ack(20).getString("value")).getInt("status"));
        callApi(intf, "jSqlDB_executeSql", 1, "shop", "DELETE FROM t", 19);
        assertEquals(0, ack(19).getInt("value"));

        callApi(intf, "jSqlDB_deleteDatabase", 1, "shop", 17);
        assertEquals(0, ack(17).getInt("value"));
        // Deletion is checked on the database file named shop_.
        assertTrue(!app.getDatabasePath("shop_").exists());

        // A new version starts empty and keeps what is written to it; a closed database is deleted.
        callApi(intf, "jSqlDB_openDatabase", 1, "stock", 1, -1, 30);
        ack(30);
        callApi(intf, "jSqlDB_executeSql", 1, "stock", "CREATE TABLE old (n INTEGER)", 31);
        assertEquals(0, ack(31).getInt("value"));
        callApi(intf, "jSqlDB_closeDatabase", 1, "stock", 32);
        ack(32);
        callApi(intf, "jSqlDB_openDatabase", 1, "stock", 2, -1, 33);
        ack(33);
        // Had version 1's table survived the move to version 2, this CREATE TABLE would fail and
        // the ack would not be 0.
        callApi(intf, "jSqlDB_executeSql", 1, "stock", "CREATE TABLE old (n INTEGER)", 34);
        assertEquals(0, ack(34).getInt("value"));
        callApi(intf, "jSqlDB_executeSql", 1, "stock", "INSERT INTO old VALUES (7)", 35);
        assertEquals(0, ack(35).getInt("value"));
        callApi(intf, "jSqlDB_closeDatabase", 1, "stock", 36);
        ack(36);
        // Reopening at the same version 2 keeps the inserted row, so the query reports length 1.
        callApi(intf, "jSqlDB_openDatabase", 1, "stock", 2, -1, 37);
        ack(37);
        callApi(intf, "jSqlDB_rawQuery", 1, "stock", "SELECT n FROM old", "[]", 38);
        assertEquals(1, new JSONObject(callApi(intf, "jStringStorage_getString", new JSONObject(ack(38).getString("value"))
                .getInt("pick_token")).getString("ret")).getJSONObject("rows").getInt("length"));
        callApi(intf, "jSqlDB_closeDatabase", 1, "stock", 39);
        ack(39);
        callApi(intf, "jSqlDB_deleteDatabase", 1, "stock", 40);
        assertEquals(0, ack(40).getInt("value"));
        assertTrue(!app.getDatabasePath("stock_").exists());
    }

    @Test
    public void localStorageKeepsItemsPerDomain() throws Exception {
        long storage = Engine.create(ctx, "JSILocalStorage", enhance);
        Engine.call(ctx, storage, "JSILocalStorage", "nativeSetItem", "a", "1");
        Engine.call(ctx, storage, "JSILocalStorage", "nativeSetItem", "b", "2");
        Engine.call(ctx, storage, "JSILocalStorage", "nativeRemoveItem", "b");
        // After the domain switch, the item a of other.example is kept apart from a of the default
        // domain.
        Engine.call(ctx, storage, "JSILocalStorage", "nativeSetDomain", "other.example");
        Engine.call(ctx, storage, "JSILocalStorage", "nativeSetItem", "a", "other");
        Thread.sleep(200); // writes go through the storage thread
        assertEquals("other", Engine.call(ctx, storage, "JSILocalStorage", "nativeGetItem", "a"));
        // _Default_ names the domain in use before any nativeSetDomain, where a is still 1 and b
        // was removed.
        Engine.call(ctx, storage, "JSILocalStorage", "nativeSetDomain", "_Default_");
        assertEquals("1", Engine.call(ctx, storage, "JSILocalStorage", "nativeGetItem", "a"));
        // A missing item comes back as this marker string, not as null.
        assertEquals("---NO-FOUND---", Engine.call(ctx, storage, "JSILocalStorage", "nativeGetItem", "b"));
        assertEquals("other", Engine.call(ctx, storage, "JSILocalStorage", "nativeReadOtherDomainItem", "other.example", "a"));

        Engine.call(ctx, storage, "JSILocalStorage", "nativeTriggerSync");
        // After a sync is triggered, nativeReadSync returns the default domain's items as a JSON
        // object.
        assertEquals("{\"a\":\"1\"}", Engine.call(ctx, storage, "JSILocalStorage", "nativeReadSync"));
        // Clear empties only the current domain, and other.example keeps its item.
        Engine.call(ctx, storage, "JSILocalStorage", "nativeClear");
        Thread.sleep(200);
        assertEquals("---NO-FOUND---", Engine.call(ctx, storage, "JSILocalStorage", "nativeGetItem", "a"));
        assertEquals("other", Engine.call(ctx, storage, "JSILocalStorage", "nativeReadOtherDomainItem", "other.example", "a"));
    }

    @Test
    public void cookiesAreSetAndReadBackForTheDomain() {
        long engine = Engine.create(ctx, "JSIEngineContext");
        // Dispatching onPlatformCreate to a handle not created in this test, with no arguments,
        // must return code 0 instead of failing.
        assertEquals(0, Engine.dispatch(ctx, 987654321L, "JSIEngineContext", "onPlatformCreate").code); // no arguments at all
        long cookies = Engine.create(ctx, "JSICookies", Engine.object(ctx, engine));
        // A cookie set before nativeSetDomain is not kept. Cookies set or initialized after it are
        // all returned, with the init string split on semicolons.
        Engine.call(ctx, cookies, "JSICookies", "nativeSetCookie", "early=1");
        Engine.call(ctx, cookies, "JSICookies", "nativeSetDomain", "https://shop.example");
        Engine.call(ctx, cookies, "JSICookies", "nativeSetCookie", "cart=3");
        Engine.call(ctx, cookies, "JSICookies", "nativeInitCookies", "lang=en;theme=dark");
        String all = (String) Engine.call(ctx, cookies, "JSICookies", "nativeGetCookies");
        assertTrue(all, all.contains("cart=3") && all.contains("lang=en") && all.contains("theme=dark"));
        assertTrue(!all.contains("early"));
    }

    @Test
    public void backgroundTaskRepeatsUntilStopped() throws Exception {
        Function fn = Engine.function();
        long task = Engine.create(ctx, "JSIBackgroundTask", enhance, fn);
        // Starts a repeating 10 ms timer and returns its id. The main looper then advances in 10
        // ms steps until fn has run three times.
        int id = (Integer) Engine.call(ctx, task, "JSIBackgroundTask", "onPlatformSetTimer", 10, true);
        while (Engine.callsOf(fn).size() < 3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // After the timer is cleared, a further 100 ms of looper time adds no calls.
        Engine.call(ctx, task, "JSIBackgroundTask", "onPlatformClearTimer", id);
        Thread.sleep(20);
        int ticks = Engine.callsOf(fn).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
        assertEquals(ticks, Engine.callsOf(fn).size());
        // Each tick calls fn with the timer id, the repeat flag and 3.
        assertArrayEquals(new Object[] {id, true, 3}, Engine.callsOf(fn).get(0));
    }
}
