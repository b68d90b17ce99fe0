package com.solvetra.jsview.bundle;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Page;

/**
 * The start command (see README): starts the app on the URL given as -Durl=..., lets the page
 * load for a while, and prints the log. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // Sends the log to standard output so the run prints it.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Page.device(), BundleActivity.class).setData(Uri.parse(System.getProperty("url")));
        Robolectric.buildActivity(BundleActivity.class, intent).setup();
        // A count of 0 waits for the first JS context this process makes.
        long ctx = Page.awaitContext(0);
        // Runs for -Dseconds, or 5 seconds when it is unset: 5 * 1000 = 5000 ms.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
        Page.waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("Page of " + System.getProperty("url") + " ran in JS context " + ctx);
    }
}
