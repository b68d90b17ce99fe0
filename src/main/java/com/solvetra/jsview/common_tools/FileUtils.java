package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FileUtils {
    /**
     * A folder counts as complete only once this marker is in it, so the marker is written last.
     */
    static final String DONE_FILE = "done";

    /**
     * Copies an asset to a file, replacing what is there; the copy is synced before it returns.
     * @return false when the copy failed
     */
    public static boolean copyFileFromAssetsSync(Context context, String assetPath, String destFilePath) {
        try {
            // The opened asset stream is closed by copy.
            return copy(context.getAssets().open(assetPath), new File(destFilePath));
        } catch (IOException e) {
            Log.e("FileUtils", "open " + assetPath + " failed", e);
            return false;
        }
    }

    static boolean copyFile(File from, File to) {
        try {
            return copy(new FileInputStream(from), to);
        } catch (IOException e) {
            Log.e("FileUtils", "open " + from + " failed", e);
            return false;
        }
    }

    private static boolean copy(InputStream from, File to) {
        // Both streams close here, including the one the caller opened.
        try (InputStream in = from; FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int cnt;
            while ((cnt = in.read(buf)) > 0) {
                out.write(buf, 0, cnt);
            }
            // The copy is synced so it is on disk before any done marker written after it.
            out.getFD().sync();
            return true;
        } catch (IOException e) {
            Log.e("FileUtils", "copy to " + to + " failed", e);
            return false;
        }
    }

    static void touch(File file) {
        try {
            // An existing file is left as it is. A failure is only logged.
            file.createNewFile();
        } catch (IOException e) {
            Log.e("FileUtils", "create " + file + " failed", e);
        }
    }

    /** Deletes a file or a folder with all it holds; a link is deleted, not followed. */
    static void deleteRecursively(File file) {
        // For a link, listFiles would follow it into its target. Null here keeps the walk from
        // deleting what the link points to.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A delete that fails is not reported.
        file.delete();
    }

    /** Replaces whatever stands at link by a symbolic link to target. */
    static void link(File link, String target) {
        // createSymbolicLink fails if anything stands at the path, so whatever is there is cleared
        // first, including an old link.
        deleteRecursively(link);
        try {
            Files.createSymbolicLink(link.toPath(), new File(target).toPath());
        } catch (IOException e) {
            Log.e("FileUtils", "link " + link + " -> " + target + " failed", e);
        }
    }
}
