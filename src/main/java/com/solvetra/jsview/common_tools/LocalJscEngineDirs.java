package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.io.File;

/**
 * The local folder of one JS engine (V8) revision, under the app's files dir. Several core
 * versions can share it; its libs folder holds the engine library.
 */
public class LocalJscEngineDirs {
    /**
     * This is static. A change affects hasRevision at once and instances built afterwards, while
     * an instance already built keeps its folder.
     */
    private static String rootDirName = "jsview_jscengine";

    private final Context context;
    private final File revisionDir;

    public LocalJscEngineDirs(Context context, String v8Revision) {
        this.context = context;
        this.revisionDir = revisionDir(context, v8Revision);
    }

    public static void changeRootDirName(String name) {
        rootDirName = name;
    }

    private static File revisionDir(Context context, String v8Revision) {
        return new File(new File(context.getFilesDir(), rootDirName), String.valueOf(v8Revision));
    }

    /** True when that revision's done marker exists. */
    public static boolean hasRevision(Context context, String v8Revision) {
        return new File(revisionDir(context, v8Revision), FileUtils.DONE_FILE).exists();
    }

    /** "libv8.<N>.so" gives N; any other name gives -1. */
    public static int getRevisionNumberFromSoFileName(String fileName) {
        // "libv8.12.so" gives 12. "libv8.x.so" and "libfoo.so" give -1.
        if (fileName == null || !fileName.startsWith("libv8.") || !fileName.endsWith(".so")) {
            return -1;
        }
        try {
            return Integer.parseInt(fileName.substring("libv8.".length(), fileName.length() - ".so".length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getLibsDir() {
        return revisionDir.getPath() + "/libs";
    }

    /**
     * Creates the libs folder anew; with fromAppLibs, the engine library of this revision is
     * copied into it from the app's native library dir.
     */
    public void createDirs(boolean fromAppLibs) {
        // The folder always starts empty, which removes the done marker and any libs link too. The
        // link's target is not followed, so it stays.
        FileUtils.deleteRecursively(revisionDir);
        File libs = new File(getLibsDir());
        libs.mkdirs();
        if (fromAppLibs) {
            // The revision folder's name is the revision, so revision "12" copies libv8.12.so.
            String name = "libv8." + revisionDir.getName() + ".so";
            // The copy's result is not checked here, and a failure is only logged.
            FileUtils.copyFile(new File(context.getApplicationInfo().nativeLibraryDir, name), new File(libs, name));
        }
    }

    /** Makes the libs folder a link to dir (where the engine library already is) instead. */
    public void linkDirs(String dir) {
        // The parent must exist before the link can be made inside it.
        revisionDir.mkdirs();
        FileUtils.link(new File(getLibsDir()), dir);
    }

    /** Written last; callers pass false, and no other mode is known. */
    public void createDoneFile(boolean flag) {
        FileUtils.touch(new File(revisionDir, FileUtils.DONE_FILE));
    }
}
