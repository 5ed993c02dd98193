/*
 * Holds per-key cache state in public mutable fields that callers change directly; every new item
 * starts READY, unpersisted, with a size of 0 and empty paths.
 */
package com.teldano;

/**
 * One entry of an AudioCacheMap: the download state of a key (its URL) and where its file is.
 */
public class CacheItem {

    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public State state = State.READY;
    // True while the file at filePath holds the downloaded data
    public boolean persisted;
    public int size;
    public String filePath = "";
    public String tempPath = "";

    /**
     * A fresh item for a key the cache does not hold: READY, not persisted, no paths.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
