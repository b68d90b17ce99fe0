/*
 * Exercises the engine's built-in extras as a page would reach them. Each test creates objects in
 * the context made in setUp with Engine.create, drives them with Engine.call or Engine.dispatch,
 * and reads what arrived at callback Functions through Engine.callsOf (already recorded) or
 * Engine.await (wait for a count). Timer tests move Robolectric's frozen main-looper clock by hand
 * through passMs. The HTTP, WebSocket and IndexedDB tests work against real loopback servers, a
 * temporary file or the engine's own storage. An HttpServer kept in a field is stopped in tearDown
 * even when an assertion fails.
 */
package com.solvetra.jsi.JSIExtra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.JsTimer;
import host.Engine;
import host.NativeHost;

/** The engine's default extras, as a page declares and calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageExtrasTest {
    /**
     * Context handle made fresh before every test; the declaration test also uses it to pick out
     * its own declarations from everything NativeHost recorded.
     */
    private long ctx;
    /**
     * Kept as a field only so tearDown can stop it; stays null in tests that start no HTTP server.
     */
    private HttpServer http;

    @Before
    public void setUp() {
        // The engine is loaded before a context is made, so every test starts with a new context
        // of its own.
        Engine.load();
        ctx = Engine.newContext();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops without waiting for open exchanges, which matters because the /cut
        // handler never closes its exchange.
        if (http != null) http.stop(0);
    }

    @Test
    public void declaresTheDefaultExtrasAndDispatchesOnlyToWhatExists() {
        // Maps a class name to its recorded declaration, whose slot 2 names another declared class
        // or is null and whose slot 3 is a String[] of method names; the chain runs
        // JSIExtraIDBDatabase to JSIExtraAdvance to JSIValueConverter to null.
        Map<String, Object[]> declared = new HashMap<>();
        for (Object[] call : NativeHost.callsOf("NativeDeclareGlobalClass")) {
            // The recording can hold declarations for other contexts, so only those for this ctx
            // are kept; a repeated name in the same context would overwrite the earlier entry.
            if ((Long) call[0] == ctx) declared.put((String) call[1], call);
        }
        assertNull(declared.get("JSIValueConverter")[2]);
        // Method names are compared after sorting, so the order of declaration is not part of what
        // is checked.
        assertEquals(Arrays.asList("onPlatformCreate", "onPlatformDestroy"), sorted(declared.get("JSIValueConverter")[3]));
        assertEquals("JSIValueConverter", declared.get("JSIExtraAdvance")[2]);
        assertEquals(Arrays.asList("onPlatformClearTimer", "onPlatformCreate", "onPlatformDestroy", "onPlatformSetTimer"),
                sorted(declared.get("JSIExtraTimer")[3]));
        assertEquals(Arrays.asList("abort", "onPlatformCreate", "onPlatformDestroy", "sendBinary", "sendString"),
                sorted(declared.get("JSIExtraXMLHttpRequest")[3]));
        assertEquals(Arrays.asList("close", "onPlatformCreate", "onPlatformDestroy", "open", "sendBinary", "sendString"),
                sorted(declared.get("JSIExtraWebSocket")[3]));
        assertEquals("JSIExtraAdvance", declared.get("JSIExtraIDBDatabase")[2]);

        // dispatch reports failures through a code instead of throwing; a class name never
        // declared yields -9.
        assertEquals(-9, Engine.dispatch(ctx, 1, "NoSuchExtra", "onPlatformCreate").code);
        // Handle 2 comes from no Engine.create in this test; the call on JSIExtraAdvance is
        // expected to give -5.
        assertEquals(-5, Engine.dispatch(ctx, 2, "JSIExtraAdvance", "onPlatformCreate").code);
        long timer = Engine.create(ctx, "JSIExtraTimer", Engine.function());
        // getTimer is not among the four declared JSIExtraTimer methods, and the expected code is
        // -7.
        assertEquals(-7, Engine.dispatch(ctx, timer, "JSIExtraTimer", "getTimer").code);
        // The delay 1.5 is the only non-whole value passed to onPlatformSetTimer in this file, and
        // it gives -3.
        assertEquals(-3, Engine.dispatch(ctx, timer, "JSIExtraTimer", "onPlatformSetTimer", 1.5, false).code);
        Engine.call(ctx, timer, "JSIExtraTimer", "onPlatformDestroy");
        // Once onPlatformDestroy has run, even the well-formed call with delay 1 gives -2, so
        // destroy has to be the last call on a handle.
        assertEquals(-2, Engine.dispatch(ctx, timer, "JSIExtraTimer", "onPlatformSetTimer", 1, false).code);
    }

    @Test
    public void timeoutFiresOnceAndIntervalRepeatsUntilCleared() throws Exception {
        // fn records one call per timer firing; the loop below shows slot 0 is the timer id, slot
        // 1 is true only for the repeating timer, and slot 2 is always 3.
        Function fn = Engine.function();
        long timer = Engine.create(ctx, "JSIExtraTimer", fn);
        // onPlatformSetTimer returns an int id, which is later used both to clear the timer and to
        // match recorded ticks.
        int once = (Integer) Engine.call(ctx, timer, "JSIExtraTimer", "onPlatformSetTimer", 10, false);
        int every = (Integer) Engine.call(ctx, timer, "JSIExtraTimer", "onPlatformSetTimer", 20, true);
        // A wall-clock cap of 10 seconds makes a timer that never fires fail the assertion below
        // instead of hanging the loop.
        long end = System.currentTimeMillis() + 10000;
        while (ticks(fn, every) < 3 && System.currentTimeMillis() < end) passMs(10);
        Engine.call(ctx, timer, "JSIExtraTimer", "onPlatformClearTimer", every);
        // Ticks are counted only after a further 50 ms, so a tick already due when clearing
        // happened is included. The next 150 ms would be seven more 20 ms intervals, and the count
        // must not grow.
        passMs(50);
        int cleared = ticks(fn, every);
        passMs(150);
        assertTrue(cleared >= 3);
        assertEquals(cleared, ticks(fn, every));
        // Across all the time passed, the 10 ms timeout fired exactly once.
        assertEquals(1, ticks(fn, once));
        for (Object[] tick : Engine.callsOf(fn)) {
            assertEquals(tick[0].equals(every), tick[1]);
            assertEquals(3, tick[2]);
        }

        // A bare JsTimer whose repeating 10 ms callback cancels its own id; left running for 100
        // ms it would fire about ten times, so a count of 1 shows cancel works from inside the
        // callback.
        JsTimer timers = new JsTimer();
        int[] selfCancelled = {0};
        timers.schedule(10, true, (id, completed) -> {
            selfCancelled[0]++;
            timers.cancel(id);
        });
        passMs(100);
        assertEquals(1, selfCancelled[0]);
        timers.release();
    }

    /** Robolectric's clock stands still until moved; the timer thread then runs what is due. */
    private static void passMs(int ms) throws InterruptedException {
        // Time moves in 10 ms steps, so ms is rounded up to whole steps: passMs(50) makes 5 steps
        // and passMs(15) makes 2. The 5 ms real sleep per step lets the timer thread run what
        // became due.
        for (int i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * Counts recorded calls whose first slot equals id; equals compares the boxed Integer by
     * value.
     */
    private static int ticks(Function fn, int id) {
        int count = 0;
        for (Object[] tick : Engine.callsOf(fn)) if (tick[0].equals(id)) count++;
        return count;
    }

    @Test
    public void xhrGetsPostsReadsFilesAndReportsARefusedConnection() throws Exception {
        // Port 0 binds any free loopback port, which is read back for base below.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The custom header lets the test check the header JSON, where the name comes back
        // lowercase as x-answer.
        http.createContext("/hello", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "42");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Echoes method, the X-Q header and the body in one string, so all three request parts are
        // checked by a single assertion.
        http.createContext("/echo", exchange -> {
            byte[] body = ("got " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Q") + " "
                    + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.createContext("/made", exchange -> {
            byte[] body = "made".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Length -1 sends the 302 with no body; a final status of 201 with body made shows the
        // redirect to /made was followed.
        http.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/made");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        http.createContext("/cut", exchange -> { // the rest of the body never comes
            // Announces 100 bytes but sends only 5 and never closes, so a reader can finish only
            // by timing out; with the 500 ms limit used below the callback gets 1002.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();

        Function get = Engine.function();
        // The later file request passes false for the last argument where the HTTP requests pass
        // true.
        long xhr = Engine.create(ctx, "JSIExtraXMLHttpRequest", null, true);
        // Arguments after the URL are method (lowercase get is accepted), header JSON, body,
        // timeout in ms, the flag that makes the callback asynchronous, 0 and the callback; 0 is
        // returned when the request is taken.
        assertEquals(0, Engine.call(ctx, xhr, "JSIExtraXMLHttpRequest", "sendString", base + "/hello", "get", "{}", "", 5000, true, 0, get));
        Object[] response = Engine.await(get, 1).get(0);
        assertEquals(200, response[0]);
        // Slot 2 of the response is a JSON object of response headers with lowercase names.
        assertEquals("42", new JSONObject((String) response[2]).getString("x-answer"));
        assertEquals("hello", response[4]);
        assertEquals(1, response[5]); // called, asynchronously

        Function post = Engine.function();
        long xhr2 = Engine.create(ctx, "JSIExtraXMLHttpRequest", null, true);
        Engine.call(ctx, xhr2, "JSIExtraXMLHttpRequest", "sendString", base + "/echo", "POST", "{\"X-Q\":\"q\"}", "ping", 5000, false, 0, post);
        // The flag is false here, so the callback has already run and callsOf can be read at once
        // without awaiting.
        response = Engine.callsOf(post).get(0);
        assertEquals(200, response[0]);
        assertEquals("got POST q ping", response[4]);
        assertEquals(5, response[5]); // called at once

        File file = File.createTempFile("page", ".txt");
        Files.write(file.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
        Function read = Engine.function();
        long xhr3 = Engine.create(ctx, "JSIExtraXMLHttpRequest", null, false);
        Engine.call(ctx, xhr3, "JSIExtraXMLHttpRequest", "sendString", "file://" + file.getPath(), "GET", null, "", 0, false, 0, read);
        response = Engine.callsOf(read).get(0);
        assertEquals(200, response[0]);
        assertEquals("from a file", response[4]);

        Function moved = Engine.function();
        long xhr5 = Engine.create(ctx, "JSIExtraXMLHttpRequest", null, true);
        Engine.call(ctx, xhr5, "JSIExtraXMLHttpRequest", "sendString", base + "/moved", "GET", "{}", "", 5000, false, 0, moved);
        response = Engine.callsOf(moved).get(0);
        assertEquals(201, response[0]);
        assertEquals("made", response[4]);
        Function cut = Engine.function();
        long xhr6 = Engine.create(ctx, "JSIExtraXMLHttpRequest", null, true);
        Engine.call(ctx, xhr6, "JSIExtraXMLHttpRequest", "sendString", base + "/cut", "GET", "{}", "", 500, false, 0, cut);
        assertEquals(1002, Engine.callsOf(cut).get(0)[0]);

        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused and the callback gets 502.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Function refused = Engine.function();
        long xhr4 = Engine.create(ctx, "JSIExtraXMLHttpRequest", null, true);
        Engine.call(ctx, xhr4, "JSIExtraXMLHttpRequest", "sendString", "http://127.0.0.1:" + closedPort + "/", "GET", "{}", "", 2000, false, 0, refused);
        assertEquals(502, Engine.callsOf(refused).get(0)[0]);
    }

    /**
     * Reads the stream in 1 KB chunks until read returns -1 at end of stream.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void webSocketOpensSendsReceivesAndClosesOnce() throws Exception {
        // started holds the test until onStart runs, so the port is bound before the client
        // connects; received counts one text and one binary message.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch received = new CountDownLatch(2);
        // Server callbacks run on the server's threads while the test thread reads the list, hence
        // a concurrent list.
        List<Object> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            // The server greets every connection, which is why the second client event is a
            // message carrying welcome.
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.send("welcome"); }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { got.add(message); received.countDown(); }
            // Binary messages record only their first byte, enough for the one-byte array sent
            // below.
            @Override public void onMessage(WebSocket conn, ByteBuffer message) { got.add(message.get(0)); received.countDown(); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { started.countDown(); }
        };
        server.start();
        try {
            assertTrue(started.await(10, TimeUnit.SECONDS));
            Function fn = Engine.function();
            long ws = Engine.create(ctx, "JSIExtraWebSocket", fn);
            assertEquals(0, Engine.call(ctx, ws, "JSIExtraWebSocket", "open", "ws://127.0.0.1:" + server.getPort() + "/", ""));
            // Waits for two events, open and then the greeting; a message event is [type, text,
            // 3].
            List<Object[]> events = Engine.await(fn, 2);
            // The whole event is printed as the failure message if the first one is not open.
            assertEquals(Arrays.toString(events.get(0)), "open", events.get(0)[0]);
            assertArrayEquals(new Object[] {"message", "welcome", 3}, events.get(1));

            assertEquals(0, Engine.call(ctx, ws, "JSIExtraWebSocket", "sendString", "hi"));
            assertEquals(0, Engine.call(ctx, ws, "JSIExtraWebSocket", "sendBinary", new byte[] {7}));
            assertTrue(received.await(10, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("hi", (byte) 7), got);

            // The close event is not awaited; after 300 real ms exactly three events must exist,
            // so close was reported only once.
            Engine.call(ctx, ws, "JSIExtraWebSocket", "close", 1000, "bye");
            Thread.sleep(300);
            events = Engine.callsOf(fn);
            assertEquals(3, events.size());
            // A close event carries the code and reason given to close, then false and 3.
            assertArrayEquals(new Object[] {"close", 1000, "bye", false, 3}, events.get(2));
            // Sending after close returns -1 instead of 0.
            assertEquals(-1, Engine.call(ctx, ws, "JSIExtraWebSocket", "sendString", "late"));
        } finally {
            // Stopped in finally, waiting up to 1000 ms, so the server thread ends even when an
            // assertion fails.
            server.stop(1000);
        }
    }

    @Test
    public void indexedDbStoresQueriesDeletesAndClears() throws Exception {
        Function opened = Engine.function();
        // Opens database shop at version 1; the first event is upgradeneeded with 11 in slot 1 and
        // the second is success.
        long db = Engine.create(ctx, "JSIExtraIDBDatabase", "shop", 1, opened);
        List<Object[]> open = Engine.await(opened, 2);
        assertEquals("upgradeneeded", open.get(0)[0]);
        assertEquals(11, open.get(0)[1]);
        assertEquals("success", open.get(1)[0]);
        // Each store is created with key path id; both return 0 before any transaction starts.
        assertEquals(0, Engine.call(ctx, db, "JSIExtraIDBDatabase", "createObjectStore", "fruit", "id", false));
        assertEquals(0, Engine.call(ctx, db, "JSIExtraIDBDatabase", "createObjectStore", "bare", "id", false));

        // All operations up to endTransaction are issued without reading results, and the
        // assertions after it await every result. Their order matters: b is read before anything
        // is deleted, a is deleted before it is read again, and the store is cleared before the
        // second cursor.
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "beginTransaction");
        Function put = Engine.function();
        // Arguments are callback, false, store, key path and key value, then property name and
        // value pairs; here the object is id a and n 3.
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "setObject", put, false, "fruit", "id", "a", "id", "a", "n", 3);
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "setObject", put, false, "fruit", "id", "b", "id", "b", "n", 4);
        Function get = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "getObject", get, "fruit", "id", "b");
        Function all = Engine.function();
        // openCursor returns an int cursor id; moveCursor with 1 on it delivers the next row, so
        // all receives rows a and b.
        int cursor = (Integer) Engine.call(ctx, db, "JSIExtraIDBDatabase", "openCursor", all, "fruit", "id", null);
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "moveCursor", cursor, all, 1);
        Function del = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "delObject", del, "fruit", "id", "a");
        Function after = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "getObject", after, "fruit", "id", "a");
        Function clear = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "clearObject", clear, "fruit");
        Function empty = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "openCursor", empty, "fruit", "id", null);
        Function missing = Engine.function();
        // Store nothere was never created, so every operation on it should fail.
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "setObject", missing, false, "nothere", "id", "a", "id", "a");
        Function missingGet = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "getObject", missingGet, "nothere", "id", "a");
        Function missingCursor = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "openCursor", missingCursor, "nothere", "id", null);
        Function missingDel = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "delObject", missingDel, "nothere", "id", "a");
        Function typed = Engine.function();
        // Stores a boolean, a long and a float so the read-back below can show how each type
        // returns.
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "setObject", typed, false, "fruit", "id", "c", "id", "c", "done", true, "at", 1765500000123L, "w", 1.5f);
        Function typedGet = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "getObject", typedGet, "fruit", "id", "c");
        // An object holding only its key, with no further properties.
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "setObject", Engine.function(), false, "bare", "id", "x"); // no properties
        Function bareCursor = Engine.function();
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "openCursor", bareCursor, "bare", "id", null);
        Engine.call(ctx, db, "JSIExtraIDBDatabase", "endTransaction");

        // A put result is [success, key, 1]; two results are awaited but only the first is
        // checked.
        assertArrayEquals(new Object[] {"success", "a", 1}, Engine.await(put, 2).get(0));
        // A get result lists the stored pairs between success and the trailing 1.
        assertArrayEquals(new Object[] {"success", "id", "b", "n", 4, 1}, Engine.await(get, 1).get(0));
        List<Object[]> rows = Engine.await(all, 2);
        assertEquals("a", rows.get(0)[2]);
        assertEquals("b", rows.get(1)[2]);
        assertEquals("success", Engine.await(del, 1).get(0)[0]);
        // Reading the deleted key is still success, just with no pairs, rather than an error.
        assertArrayEquals(new Object[] {"success", 1}, Engine.await(after, 1).get(0));
        assertEquals("success", Engine.await(clear, 1).get(0)[0]);
        // A cursor on the cleared store succeeds with no row.
        assertArrayEquals(new Object[] {"success", 1}, Engine.await(empty, 1).get(0));
        assertEquals("error", Engine.await(missing, 1).get(0)[0]);
        for (Function failed : Arrays.asList(missingGet, missingCursor, missingDel)) {
            // Only the first two slots are compared, so nothing after the error name is checked.
            assertArrayEquals(new Object[] {"error", "DatabaseOperateError"}, Arrays.copyOf(Engine.await(failed, 1).get(0), 2));
        }
        assertEquals("success", Engine.await(typed, 1).get(0)[0]);
        // The float 1.5f comes back as the double 1.5, while the long keeps its full value.
        assertArrayEquals(new Object[] {"success", "id", "c", "done", true, "at", 1765500000123L, "w", 1.5, 1}, Engine.await(typedGet, 1).get(0));
        // A cursor over an object with no properties reports the same [success, 1] as an empty
        // store.
        assertArrayEquals(new Object[] {"success", 1}, Engine.await(bareCursor, 1).get(0));
    }

    /**
     * Clones before sorting because Arrays.asList is backed by the array, and sorting it directly
     * would reorder the recorded declaration.
     */
    private static List<String> sorted(Object names) {
        List<String> list = Arrays.asList(((String[]) names).clone());
        java.util.Collections.sort(list);
        return list;
    }
}
