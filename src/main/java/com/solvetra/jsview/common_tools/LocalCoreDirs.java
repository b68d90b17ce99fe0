package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.io.File;

/**
 * The local folders of one core version, under the app's files dir: dex, js, forge libs, and v8
 * libs (a link to the folder of the engine revision in use).
 */
public class LocalCoreDirs {
    /**
     * This is static. A change affects hasRevision at once and instances built afterwards, while
     * an instance already built keeps its folder.
     */
    private static String rootDirName = "jsview_core";

    private final File versionDir;

    public LocalCoreDirs(Context context, String coreVersion) {
        this.versionDir = versionDir(context, coreVersion);
    }

    public static void changeRootDirName(String name) {
        rootDirName = name;
    }

    private static File versionDir(Context context, String coreVersion) {
        // Example: <filesDir>/jsview_core/<coreVersion>. A null version gives a folder named
        // "null".
        return new File(new File(context.getFilesDir(), rootDirName), String.valueOf(coreVersion));
    }

    /** True when that version's done marker exists. */
    public static boolean hasRevision(Context context, String coreVersion) {
        return new File(versionDir(context, coreVersion), FileUtils.DONE_FILE).exists();
    }

    public String getDexDir() {
        return versionDir.getPath() + "/dex";
    }

    public String getJsDir() {
        return versionDir.getPath() + "/js";
    }

    public String getForgeLibsDir() {
        return versionDir.getPath() + "/forge";
    }

    public String getV8LibsDir() {
        return versionDir.getPath() + "/v8";
    }

    /**
     * Creates the version's folders; with clean, what an earlier, unfinished extraction left is
     * removed first. The v8 folder is made by linkV8CacheDir, wherever the engine library lives.
     */
    public void createDirs(boolean clean, boolean systemLib) {
        if (clean) {
            // This also removes the done marker and the v8 link, so the version reads as missing
            // until createDoneFile runs again.
            FileUtils.deleteRecursively(versionDir);
        }
        new File(getDexDir()).mkdirs();
        new File(getJsDir()).mkdirs();
        new File(getForgeLibsDir()).mkdirs();
    }

    public void linkV8CacheDir(LocalJscEngineDirs engineDirs) {
        // An existing v8 link is replaced. Only the link goes; the engine folder it points to
        // stays.
        FileUtils.link(new File(getV8LibsDir()), engineDirs.getLibsDir());
    }

    /** Written last; callers pass false, and no other mode is known. */
    public void createDoneFile(boolean flag) {
        FileUtils.touch(new File(versionDir, FileUtils.DONE_FILE));
    }
}
