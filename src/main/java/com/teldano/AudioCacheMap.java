/*
 * Keeps an LRU index of cached audio keyed by URL: a LinkedHashMap in access order whose
 * removeEldestEntry hook evicts once the count exceeds size, deleting the evicted file through an
 * AsyncFileDeleter. Setters create missing items through obtain, which gives each item a path in
 * the shared directory named from the SHA-1 of its key. Getters never create items and fall back
 * to CacheItem.empty(). Public access is synchronized on the map. copyItems and putItem are how
 * the loader, saver, updater and mergeFrom move state between maps and JSON.
 */
package com.teldano;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CacheItems by key (the URL), in access order, holding at most size of them. Evicting the least
 * recently used item deletes its file and tells the deleteListener. Every state change is
 * reported to the statusListener. Each item's file lives in the cache directory, named after
 * its key.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    // Holds at most 0 items, so it stays empty
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    // Set by AudioCacheService.onCreate, shared by all maps
    private static String directory = "";

    /**
     * Read when an asynchronous delete completes rather than when it starts, so a listener swapped
     * in meanwhile is the one that is told.
     */
    DeleteListener deleteListener;
    /**
     * May be null; it is called while the map's lock is held, since the setters that notify are
     * synchronized.
     */
    CacheListener.StatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument, true, makes iteration least recently accessed first, and get counts
        // as an access as well as put. Example with size 2: put A, put B, get A, put C; B is now
        // the eldest and is evicted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() is the LinkedHashMap's count and AudioCacheMap.this.size is the limit.
                // With a limit of 0, obtain and putItem never insert, so EMPTY_CACHE never gets
                // here.
                if (size() > AudioCacheMap.this.size) {
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                    return true;
                }
                return false;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    private void deleteFile(final String key, final String path) {
        // Nothing is deleted and the listener is not told when the path is empty or its file is
        // already gone. The existence check runs on the caller's thread; the delete itself runs in
        // the background.
        if (path == null || path.length() <= 0 || !new File(path).exists()) {
            return;
        }
        (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, path, success);
                }
            }
        })).execute(path);
    }

    private static String fileName(String key) {
        try {
            // The same URL always gives the same file name across restarts: each of the 20 digest
            // bytes becomes two lowercase hex digits, making a 40-character name.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the hex of String.hashCode, which distinct keys can share.
            return Integer.toHexString(key.hashCode());
        }
    }

    // The item for key, created with its file path when missing
    private CacheItem obtain(String key) {
        // items.get counts as an access, so even a setter moves an existing key to most recently
        // used.
        CacheItem item = items.get(key);
        // With size 0 nothing is created and the result is null, which every setter checks before
        // writing.
        if (item == null && size > 0) {
            item = new CacheItem();
            item.filePath = new File(directory, fileName(key)).getAbsolutePath();
            // This put can evict the eldest item, and delete its file, when the map is already
            // full.
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.State state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setState(String key, CacheItem.State state) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.state = state;
            notifyStatus(key, state);
        }
    }

    public synchronized void setPersisted(String key, boolean persisted) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.persisted = persisted;
        }
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.size = size;
        }
    }

    public synchronized void setSizeAndState(String key, int size, CacheItem.State state) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.size = size;
            item.state = state;
            notifyStatus(key, state);
        }
    }

    public synchronized CacheItem getItem(String key) {
        // The empty fallback is not stored, so asking about an unknown key neither adds it nor
        // evicts anything, while asking about a held key refreshes its place.
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so unlike getItem it leaves the LRU order
        // alone.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).persisted;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The file path with ".part" added, where FileDownloader writes until the download is
     * complete. Empty for a key the map does not hold.
     */
    public synchronized String allocateTempPath(String key) {
        String filePath = getFilePath(key);
        // Example: a filePath of /dir/abc gives /dir/abc.part.
        return (filePath.length() > 0 ? filePath + ".part" : "");
    }

    public synchronized void setTempPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.tempPath = path;
        }
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Copies every item of other into this map, replacing items with the same key, since other
     * holds the newer state.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock before this map's lock is taken. The two locks are
        // therefore never held together, so merges running in opposite directions at once cannot
        // deadlock.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Items go in in other's least-recently-used-first order, so other's most recent
                // item also ends up most recent here. Items beyond size evict this map's oldest
                // ones.
                putItem(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Copies of all items, least recently used first; reading them leaves the order alone.
     */
    synchronized LinkedHashMap<String, CacheItem> copyItems() {
        // Each entry is a new CacheItem, so callers can serialize or merge the copies without the
        // lock while this map keeps changing.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem itemCopy = new CacheItem();
            itemCopy.state = item.state;
            itemCopy.persisted = item.persisted;
            itemCopy.size = item.size;
            itemCopy.filePath = item.filePath;
            itemCopy.tempPath = item.tempPath;
            copy.put(entry.getKey(), itemCopy);
        }
        return copy;
    }

    /**
     * Stores item under key as it is (used when loading, merging and updating a saved map).
     */
    synchronized void putItem(String key, CacheItem item) {
        // Unlike obtain, no file path is derived: the caller's object is stored as it is, and a
        // put over an existing key replaces that item.
        if (size > 0) {
            items.put(key, item);
        }
    }
}
