/*
 * Copies the core's dex file and JS bundle from the app assets into versioned local directories
 * and reports where they were placed. extractSdk first works out which V8 native library revision
 * is present, then prepares the JS engine directories, either created or linked to /system/lib/.
 * After that it fills the core directories and links their V8 cache directory to the engine
 * directories. Static fields cache the version, the V8 info and whether extraction ran, and
 * getPathes refuses to answer until extractSdk has finished.
 */
package com.solvetra.jsview.CoreEmbedded;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;

import java.io.File;
import java.io.FilenameFilter;

import org.jetbrains.annotations.Nullable;

/**
 * Utilities and classes for extracting the embedded SDK components.
 *
 */
public class EmbeddedSdk {

    /**
     * Set by extractSdk after a full copy, or when the current version is already present locally;
     * getPathes returns null while this is false.
     */
    private static boolean extracted = false;

    private static class V8Info {
        public String revision = null;
        /**
         * True only when the library came from /system/lib/; extractSdk then links the engine
         * directories there instead of creating them.
         */
        public boolean systemLib = false;
    }

    /**
     * Filled on the first resolveV8Info call and never cleared, so later calls reuse the same
     * revision.
     */
    private static V8Info v8Info;
    private static String cachedVersion;

    /**
     * Get the version of core embedded into this application.
     * @param context calling context
     * @return version
     */
    public static String getVersion(Context context) {
        if (cachedVersion != null) {
            return cachedVersion;
        }
        try {
            // The first asset name starting with "version_" decides the result. For
            // "version_123_abc", "123" is parsed and checked, but the cached version is the whole
            // suffix "123_abc".
            String[] versionFiles = context.getAssets().list("jsview_core");
            for (String versionFile : versionFiles) {
                if (versionFile.startsWith("version_")) {
                    String ver = versionFile.substring("version_".length());
                    if (ver.contains("_")) {
                        ver = ver.substring(0, ver.indexOf("_"));
                    }
                    // A non-numeric part throws NumberFormatException and is caught below. Null is
                    // then returned and nothing is cached, so the next call scans the assets
                    // again.
                    int intVer = Integer.parseInt(ver);
                    if (intVer > 0) {
                        Log.d("EmbeddedSdk", "Found version " + versionFile.substring("version_".length()));
                        cachedVersion = versionFile.substring("version_".length());
                        return cachedVersion;
                    } else {
                        // A zero or negative number ends the scan through the catch below,
                        // returning null.
                        throw new Exception("Version check failed " + ver);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("EmbeddedSdk", "Error:", e);
        }
        return null;
    }

    /**
     * Extracts the embedded core into local directories, unless the current version is already there.
     * @param context calling context
     * @param rootDirName if not null, replaces the root dir name of the local core dirs
     * @param jscengineRootDirName if not null, replaces the root dir name of the local JS engine dirs
     */
    public static void extractSdk(Context context, @Nullable String rootDirName, @Nullable String jscengineRootDirName) {
        long startMs = System.currentTimeMillis();
        // The root names are changed before any directory object is built, so the objects created
        // below use the new names.
        if (jscengineRootDirName != null) {
            LocalJscEngineDirs.changeRootDirName(jscengineRootDirName);
        }
        if (rootDirName != null) {
            LocalCoreDirs.changeRootDirName(rootDirName);
        }

        // Throws RuntimeException when no V8 library is found in either place; extractSdk does not
        // catch it.
        V8Info v8Info = resolveV8Info(context);
        LocalCoreDirs localCoreDirs = new LocalCoreDirs(context, getVersion(context));
        LocalJscEngineDirs localJscEngineDirs = new LocalJscEngineDirs(context, v8Info.revision);
        // The check uses the core version alone, so an early return here also skips all engine
        // directory work.
        if (LocalCoreDirs.hasRevision(context, getVersion(context))) {
            extracted = true;
            return;
        }

        // Engine directories are keyed by V8 revision and are prepared only when that revision is
        // not already present.
        if (!LocalJscEngineDirs.hasRevision(context, v8Info.revision)) {
            if (!v8Info.systemLib) {
                localJscEngineDirs.createDirs(true);
                localJscEngineDirs.createDoneFile(false);
            } else {
                localJscEngineDirs.linkDirs("/system/lib/");
                localJscEngineDirs.createDoneFile(false);
            }
        }

        // The done file is written only after both copies and the cache link.
        localCoreDirs.createDirs(true, v8Info.systemLib);
        FileUtils.copyFileFromAssetsSync(context, "jsview_core/dex/jsviewcore.dex", localCoreDirs.getDexDir() + "/jsviewcore.dex");
        FileUtils.copyFileFromAssetsSync(context, "jsview_core/js/jsviewcore/jsview.index.bundle.js", localCoreDirs.getJsDir() + "/jsview.index.bundle.js");
        localCoreDirs.linkV8CacheDir(localJscEngineDirs);
        localCoreDirs.createDoneFile(false);
        Log.d("EmbeddedSdk", "extractSdk cost=" + (System.currentTimeMillis() - startMs));
        extracted = true;
    }

    /**
     * Get the collection of paths where the extracted files are located.
     * @param context calling context
     * @return null if not extracted yet, else the paths
     */
    public static Bundle getPathes(Context context) {
        if (!extracted) {
            Log.e("EmbeddedSdk", "Error:getPathes() need call extract first!");
            return null;
        }
        Bundle pathes = new Bundle();
        // Rebuilds the directory object from the cached version, giving the paths extractSdk used
        // if the root names have not changed since.
        LocalCoreDirs localCoreDirs = new LocalCoreDirs(context, getVersion(context));
        pathes.putString("FormatVersion", "V1");
        pathes.putString("dexDir", localCoreDirs.getDexDir());
        pathes.putString("jsDir", localCoreDirs.getJsDir());
        pathes.putString("forgeDir", localCoreDirs.getForgeLibsDir());
        pathes.putString("v8Dir", localCoreDirs.getV8LibsDir());
        return pathes;
    }


    private static V8Info resolveV8Info(Context context) {
        if (v8Info !=null) return v8Info;
        // The app's own native library directory takes precedence; /system/lib/ is only a
        // fallback.
        int appRevision = findV8LibRevision(context.getApplicationInfo().nativeLibraryDir);
        if (appRevision != -1) {
            v8Info = new V8Info();
            v8Info.revision = "" + appRevision;
            return v8Info;
        }
        int systemRevision = findV8LibRevision("/system/lib/");
        if (systemRevision != -1) {
            v8Info = new V8Info();
            v8Info.revision = "" + systemRevision;
            v8Info.systemLib = true;
            return v8Info;
        }
        throw new RuntimeException("Fatal: no found v8 library");
    }

    private static int findV8LibRevision(String soDir) {
        try {
            String[] found = new File(soDir).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Only libv8.*.so names from which a revision number can be parsed are kept.
                    if (filename.startsWith("libv8.") && filename.endsWith(".so")) {
                        return LocalJscEngineDirs.getRevisionNumberFromSoFileName(filename) != -1;
                    }
                    return false;
                }
            });
            // File.list returns null for a missing or unreadable directory, and its order is
            // unspecified, so with several matches any one may be taken.
            if (found != null && found.length > 0) {
                return LocalJscEngineDirs.getRevisionNumberFromSoFileName(found[0]);
            } else {
                Log.d("EmbeddedSdk", "No v8 library in:" + soDir);
            }
        } catch (Exception e) {
            Log.e("EmbeddedSdk", "Error:", e);
        }
        return -1;
    }
}
