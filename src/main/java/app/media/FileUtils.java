/*
 * Static file-system helpers for sizing a folder tree, checking existence, deleting recursively
 * and copying recursively through an external cp process. The size, existence and delete helpers
 * log and return a neutral result (0, false or nothing) on a null argument instead of throwing.
 */
package app.media;

import android.util.Log;

import java.io.File;

public class FileUtils {
    /**
     * Sums the byte lengths of all regular files under dirFile, recursing into each entry that is
     * not a regular file; a missing path yields 0.
     */
    public static long getFolderSize(File dirFile) {
        long size = 0;
        if (dirFile == null) {
            Log.i("FileUtils", "getFolderSize(File): parameter is null");
            return 0;
        }
        if (!dirFile.exists()) {
            Log.d("FileUtils", "Fold is not existed");
            return 0;
        }
        File[] files = dirFile.listFiles();
        // A regular file lists nothing and counts its own length; an unreadable folder counts 0.
        if (files == null) {
            return dirFile.isFile() ? dirFile.length() : 0;
        }
        for (File f : files) {
            size += f.isFile() ? f.length() : getFolderSize(f);
        }
        return size;
    }

    public static boolean exists(String filepath) {
        if (filepath == null) {
            Log.i("FileUtils", "FileUtils.exists(): parameter is null");
            return false;
        }
        return new File(filepath).exists();
    }

    public static long getFolderSize(String dir) {
        if (dir == null) {
            Log.i("FileUtils", "getFolderSize(String): parameter is null");
            return 0;
        }
        return getFolderSize(new File(dir));
    }

    /**
     * Deletes depth first: each child path is removed before the directory itself, since
     * File.delete removes only empty directories. Any exception is logged and ends the walk.
     */
    public static void deleteFileOrDir(String file) {
        if (file == null) {
            Log.i("FileUtils", "deleteFileOrDir(): parameter is null");
            return;
        }
        File f = new File(file);
        try {
            if (f.isDirectory()) {
                String[] files = f.list();
                for (int i = 0; i < files.length; i++) {
                    deleteFileOrDir(file + "/" + files[i]);
                }
            }
            f.delete();
        } catch (Exception e) {
            Log.e("FileUtils", "deleteFileOrDir() got error");
            return;
        }
    }

    /**
     * Runs cp -r as a child process and blocks until it exits; returns true only for exit status
     * 0, and an exception leaves ret at -1 so the result is false.
     */
    public static boolean copyRecursively(String from, String to) {
        long start = System.currentTimeMillis();
        int ret = -1;
        try {
            ret = Runtime.getRuntime().exec(new String[] { "cp", "-r", from, to }).waitFor();
        } catch (Exception e) {
            Log.e("FileUtils", "FileUtils.cp() failed", e);
        }
        if (ret != 0) {
            Log.w("FileUtils", "FileUtils.cp() failed, from=" + from + " to=" + to);
        }
        Log.d("FileUtils", "FileUtils.cp() copy '" + from + "' cost " + (System.currentTimeMillis() - start) + "ms");
        return ret == 0;
    }
}
