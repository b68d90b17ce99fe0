/*
 * Copies bundled app content to files on disk: either a raw resource by id, or an asset path that
 * may be one file or a directory tree walked recursively. Both entry points pass an open stream to
 * copyStream, which writes the file and applies the overwrite flag. Failures are logged under the
 * JsView tag and are never thrown to the caller.
 */
package com.solvetra.jsview.core.internal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Extracts raw resources and assets bundled in the app to files.
 */
public final class AssetExtractor {

    public static void extractRaw(Context context, int resId, File target, boolean overwrite) {
        try {
            InputStream stream = context.getResources().openRawResource(resId);
            copyStream(context, stream, target, overwrite);
            stream.close();
        } catch(Exception e) {
            Log.e("JsView", "", e);
        }
    }

    public static void extractAssets(Context context, String relPath, File target, boolean overwrite) {
        try {
            String[] list = context.getAssets().list(relPath);
            // An empty listing is taken to mean relPath names a file rather than a directory, so
            // it is opened and copied directly.
            if (list.length == 0) { // assets file
                InputStream stream = context.getAssets().open(relPath);
                copyStream(context, stream, target, overwrite);
                stream.close();
            } else {
                if (target.exists() && !target.isDirectory()) {
                    Log.e("JsView", "", new RuntimeException("Failed to extract to "
                            + target.getAbsolutePath() + ". It's not a directory."));
                }
                target.mkdirs();
                for (String f : list) {
                    // Each child keeps its own name under target: with relPath "a" and target /x,
                    // child b.js recurses as ("a/b.js", /x/b.js).
                    extractAssets(context, relPath + "/" + f, new File(target, f), overwrite);
                }
            }
        } catch(Exception e) {
            Log.e("JsView", "", e);
        }
    }

    private static void copyStream(Context context, InputStream stream, File target, boolean overwrite) {
        // With overwrite false, an existing file is left as it is, so repeated runs only fill in
        // what is missing.
        if (!overwrite && target.exists()) return;
        try {
            Log.d("JsView", "JsViewUtils.extractFromInputStream() target=" + target.getAbsolutePath());
            target.getParentFile().mkdirs();
            FileOutputStream ofs = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int cnt;
            while ((cnt = stream.read(buf)) > 0) {
                ofs.write(buf, 0, cnt);
            }
            // Forces the written bytes to storage before close, so the file is complete on disk
            // once the copy returns normally.
            ofs.getFD().sync();
            ofs.close();
        } catch(Exception e) {
            Log.e("JsView", "", e);
            // A partly copied target is removed, so a later run copies it again.
            target.delete();
        }
    }
}
