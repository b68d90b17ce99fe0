package app.media;

/**
 * Settings of the download cache.
 */
public class CacheConfig {
    /** Bytes the download cache may hold before the least recently used files go; 0 for no limit. */
    public static long lruCacheSize = 0;
}
