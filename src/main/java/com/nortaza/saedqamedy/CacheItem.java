/*
 * Plain mutable record; AudioCacheMap changes items only under its lock and hands out copies, so
 * changes to a copy never reach the map.
 */
package com.nortaza.saedqamedy;

/**
 * One entry of an AudioCacheMap: the download state and progress of a key, whether its file is
 * cached (flag), where the file lives and how many bytes it held when it was cached.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public int progress;
    public boolean flag;
    public String path = "";
    /**
     * Package-private: set by setFlag from the file's length and kept after the flag is cleared.
     */
    long size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.progress = progress;
        item.flag = flag;
        item.path = path;
        item.size = size;
        return item;
    }
}
