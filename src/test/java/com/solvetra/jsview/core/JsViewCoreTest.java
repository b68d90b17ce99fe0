/*
 * Tests drive a JsViewCore the way a host app would, while the Page, Engine and NativeHost helpers
 * play the engine and the page's core bundle. The first test goes through a file URL, an http URL,
 * a reload, and a basic context filled in later by fulfillUrl. Each time it links a Page to the
 * context and reads getHomepagePath back. It uses Page.swap frame requests to show when each load
 * callback fires. The second test preloads with a runner object and checks that main-thread tasks
 * go through that runner's post method.
 */
package com.solvetra.jsview.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.NativeHost;
import host.Page;

/** A host app driving JsViewCore through its public methods, and the page doing its part. */
@RunWith(RobolectricTestRunner.class)
public class JsViewCoreTest {

    @Test
    public void pagesLoadFromFilesAndHttpAndReloadWithALoadCallback() throws Exception {
        JsViewCore view = Page.newView();
        File page = File.createTempFile("index", ".html");
        // Counting contexts first lets awaitContext pick the context this load creates rather than
        // an earlier one.
        int before = Page.contexts();
        int[] loaded = {0};
        view.loadUrl("file://" + page.getPath(), () -> loaded[0]++);
        long ctx = Page.awaitContext(before);
        assertTrue(NativeHost.callsOf("NativeDeclareGlobalClass").stream()
                .anyMatch(c -> (Long) c[0] == ctx && c[1].equals("RuntimeUtils")));
        assertTrue(NativeHost.callsOf("NativeRunJavaScriptFromFile").stream()
                .anyMatch(c -> (Long) c[0] == ctx && ((String) c[1]).endsWith("/jsview.index.bundle.js")));
        Page running = new Page(ctx);
        JSONObject home = new JSONObject((String) running.runtime("getHomepagePath"));
        assertEquals("file://" + page.getPath(), home.getString("url"));
        assertFalse(home.getBoolean("isRemote"));
        // Frames are only asked for once the canvas reports a nonzero runtime handle, meaning the
        // page's linking has reached the view.
        Page.waitFor(() -> view.getCanvas() != null && !view.getCanvas().getHandlersJson().contains("\"runtime\":0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, loaded[0]); // no frame was asked for yet
        // The first requested frame fires the load callback, taking loaded from 0 to 1.
        Page.swap(view);
        Page.waitFor(() -> loaded[0] == 1);
        int draws = NativeHost.callsOf("NativeForgeRTOnDraw").size();
        // A later frame still draws, so the draw count grows, but the callback stays at 1 and
        // fires only once per load.
        Page.swap(view);
        Page.waitFor(() -> NativeHost.callsOf("NativeForgeRTOnDraw").size() > draws);
        assertEquals(1, loaded[0]);

        before = Page.contexts();
        view.loadUrl("http://127.0.0.1:9/app/index.html");
        long second = Page.awaitContext(before);
        assertNotEquals(ctx, second);
        home = new JSONObject((String) new Page(second).runtime("getHomepagePath"));
        assertEquals("http://127.0.0.1:9/app/index.html", home.getString("url"));
        assertTrue(home.getBoolean("isRemote"));
        // Loading the next URL destroys the previous context, so two contexts never serve one view
        // here.
        assertTrue(NativeHost.callsOf("NativeDestroyGlobalContext").stream().anyMatch(c -> (Long) c[0] == ctx));

        before = Page.contexts();
        view.reload();
        // Reload makes a new context but keeps the last URL, so the homepage stays the http one
        // with no argument given.
        long third = Page.awaitContext(before);
        home = new JSONObject((String) new Page(third).runtime("getHomepagePath"));
        assertEquals("http://127.0.0.1:9/app/index.html", home.getString("url"));

        before = Page.contexts();
        view.loadBasicJs();
        Page basic = new Page(Page.awaitContext(before));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // fulfillUrl makes no new context; it gives the basic context its URL, and its callback
        // fires on the next frame, taking loaded to 2.
        view.fulfillUrl("http://127.0.0.1:9/later.html", () -> loaded[0]++);
        assertEquals("http://127.0.0.1:9/later.html", new JSONObject((String) basic.runtime("getHomepagePath")).getString("url"));
        Page.swap(view);
        Page.waitFor(() -> loaded[0] == 2);
    }

    public static class MainRunner {
        /**
         * Lets the test check that preload routed a task through this instance.
         */
        int posts = 0;

        public void post(Runnable task) {
            posts++;
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    @Test
    public void preloadRunsMainThreadTasksThroughARunnerObject() throws Exception {
        Page.newView(); // the process preload a host does once
        Context app = Page.device();
        Bundle paths = EmbeddedSdk.getPathes(app);
        MainRunner runner = new MainRunner();
        // The method and its receiver go in separately, so post is invoked on this runner
        // instance.
        assertTrue(JsViewCore.preloadWithAnt(app, MainRunner.class.getMethod("post", Runnable.class), runner, app.getCacheDir().getPath(),
                paths.getString("v8Dir"), paths.getString("forgeDir"), paths.getString("jsDir"), 1, null));
        boolean[] ran = {false};
        JsViewCore.runWhenReadyOnMainThread(() -> ran[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        // One post shows the ready task went through the runner rather than a direct main-thread
        // call.
        assertEquals(1, runner.posts);
    }
}
