/*
 * Starts BundleActivity with a page URL in its intent and checks the result. The first child of
 * the content frame must be a JsViewCore, and the new JS context must have run the index bundle
 * from file. The runtime must report the intent URL as the homepage and the view as visible, and
 * making the view invisible must reach the page as a hide message.
 */
package com.solvetra.jsview.bundle;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.solvetra.jsview.core.JsViewCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.NativeHost;
import host.Page;

@RunWith(RobolectricTestRunner.class)
public class BundleActivityTest {
    @Test
    public void startShowsThePageOfItsUrl() throws Exception {
        // Counting contexts first lets awaitContext wait for the one this activity creates, not
        // one left by another test.
        int before = Page.contexts();
        Intent intent = new Intent(Page.device(), BundleActivity.class).setData(Uri.parse("http://127.0.0.1:9/start.html"));
        BundleActivity activity = Robolectric.buildActivity(BundleActivity.class, intent).setup().get();
        long ctx = Page.awaitContext(before);
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof JsViewCore);
        // Only file runs for this context count, and the path has to contain the bundle name.
        assertTrue(NativeHost.callsOf("NativeRunJavaScriptFromFile").stream()
                .anyMatch(c -> (Long) c[0] == ctx && ((String) c[1]).contains("/js/jsview.index.bundle.js")));
        Page page = new Page(ctx);
        JSONObject home = new JSONObject((String) page.runtime("getHomepagePath"));
        assertTrue(home.getString("url").equals("http://127.0.0.1:9/start.html"));
        assertTrue((Boolean) page.runtime("isJsViewVisible"));
        ((JsViewCore) content.getChildAt(0)).toggleViewVisible(View.INVISIBLE);
        Page.waitFor(() -> page.messages("__JsvVisibility").contains("{\"status\":\"hide\"}"));
    }
}
