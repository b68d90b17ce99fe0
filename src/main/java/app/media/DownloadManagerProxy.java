package app.media;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The download cache of one view: the folder FileDownloader keeps its files in, at most
 * CacheConfig.lruCacheSize bytes of them, and the downloads running for the page.
 */
public class DownloadManagerProxy {
    private final File cacheDir;
    /**
     * Weakly held, so a downloader never reported finished does not stay reachable through this
     * set. It is guarded by this object's lock.
     */
    private final Set<FileDownloader> running = Collections.newSetFromMap(new WeakHashMap<>());
    private List<String> ignoreSizeCheckWebSites = new ArrayList<>();

    public DownloadManagerProxy(Context context) {
        cacheDir = new File(context.getCacheDir(), "js-view/downloads");
        // A failed mkdirs is not checked here. trim returns early when listFiles gives null.
        cacheDir.mkdirs();
    }

    File getCacheDir() {
        return cacheDir;
    }

    /** Downloads from these sites are kept even when their length differs from Content-Length. */
    public void setIgnoreSizeCheckWebSites(List<String> sites) {
        ignoreSizeCheckWebSites = sites != null ? new ArrayList<>(sites) : new ArrayList<>();
    }

    boolean checksSize(String url) {
        for (String site : ignoreSizeCheckWebSites) {
            // This is a substring match, so "example.com" also matches urls that only contain it
            // in their path or query.
            if (url.contains(site)) {
                return false;
            }
        }
        return true;
    }

    synchronized void started(FileDownloader downloader) {
        running.add(downloader);
    }

    synchronized void finished(FileDownloader downloader) {
        running.remove(downloader);
    }

    /** A new page: the downloads of the last one are cancelled. */
    public void reset() {
        for (FileDownloader downloader : runningNow()) {
            downloader.cancel();
        }
    }

    /**
     * The copy is taken under the lock, so the cancel calls run without holding it.
     */
    private synchronized List<FileDownloader> runningNow() {
        return new ArrayList<>(running);
    }

    /**
     * The renderer moved on to this swap: image downloads that no swap of the last five asked for
     * are cancelled. Downloads without a swap (counter 0) go on.
     */
    public void onSwap(int swapCount) {
        for (FileDownloader downloader : runningNow()) {
            int counter = downloader.getCounter();
            // For example, counter 3 is cancelled at swap 9 (3 + 5 = 8 < 9) but kept at swap 8.
            if (counter > 0 && counter + 5 < swapCount) {
                downloader.cancel();
            }
        }
    }

    /** Removes the least recently used files while the cache holds more than its limit. */
    synchronized void trim() {
        File[] files = cacheDir.listFiles();
        // A limit of 0 or less turns trimming off.
        if (CacheConfig.lruCacheSize <= 0 || files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Files are sorted oldest-modified first, so those are removed first.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length && size > CacheConfig.lruCacheSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
