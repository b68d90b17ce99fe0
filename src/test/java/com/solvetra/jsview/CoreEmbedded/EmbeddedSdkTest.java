/*
 * Checks EmbeddedSdk's one-time extraction of the core into app storage. The class's static state
 * is first reset by reflection. The test then checks that no paths exist before extraction and
 * that extraction fails when the native library directory lacks the v8 library. After a real
 * extraction it compares each extracted file byte for byte with its source asset or library.
 * Deleting the dex and extracting again shows the work is not repeated.
 */
package com.solvetra.jsview.CoreEmbedded;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedSdkTest {

    @Test
    public void extractsTheCoreOnceAndGivesItsPaths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric can keep static fields from earlier tests, so extracted is reset to false
        // and v8Info to null.
        for (String name : new String[] {"extracted", "v8Info"}) { // a new process
            Field field = EmbeddedSdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("extracted") ? false : null);
        }
        assertNull(EmbeddedSdk.getPathes(context));

        // An empty temporary directory as the native library directory makes extraction throw with
        // that exact message and leave getPathes null.
        context.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("nolibs").toString();
        try {
            EmbeddedSdk.extractSdk(context, null, null);
            fail("no v8 library");
        } catch (RuntimeException expected) {
            assertEquals("Fatal: no found v8 library", expected.getMessage());
        }
        assertNull(EmbeddedSdk.getPathes(context));

        // The native.dir system property points at the real libraries, including libv8.1020.so,
        // compared below.
        context.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        EmbeddedSdk.extractSdk(context, null, null);
        Bundle paths = EmbeddedSdk.getPathes(context);
        assertEquals("1", EmbeddedSdk.getVersion(context));
        File dex = new File(paths.getString("dexDir"), "jsviewcore.dex");
        assertArrayEquals(asset(context, "jsview_core/dex/jsviewcore.dex"), Files.readAllBytes(dex.toPath()));
        assertArrayEquals(asset(context, "jsview_core/js/jsviewcore/jsview.index.bundle.js"),
                Files.readAllBytes(new File(paths.getString("jsDir"), "jsview.index.bundle.js").toPath()));
        assertTrue(new File(paths.getString("forgeDir")).isDirectory());
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("native.dir"), "libv8.1020.so").toPath()),
                Files.readAllBytes(new File(paths.getString("v8Dir"), "libv8.1020.so").toPath()));

        // After the dex is deleted, a second extractSdk must not recreate it.
        assertTrue(dex.delete());
        EmbeddedSdk.extractSdk(context, null, null);
        assertFalse("the done marker stops a second extraction", dex.exists());
    }

    /**
     * Reads the whole asset with one read sized by available(); the assertion fails if that single
     * read did not fill the buffer.
     */
    private static byte[] asset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            return data;
        }
    }
}
