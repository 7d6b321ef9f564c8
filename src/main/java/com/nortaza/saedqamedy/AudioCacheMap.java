/*
 * Keeps per-key download state in age order and enforces the byte bound only in setFlag, which
 * re-inserts a newly cached key last, sums the cached sizes and deletes files from the front until
 * the sum fits. State changes go to statusListener and deletions to evictionListener, both called
 * after the lock is released. snapshot and mergeFrom combine two maps without holding both locks.
 * write and read store the items in one binary layout that must stay in step.
 */
package com.nortaza.saedqamedy;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by key (the URI a file was downloaded from), oldest cached first. The
 * cached files may hold sizeMb megabytes together: caching one more deletes older cached files
 * until they fit, each reported through evictionListener. Every state set is reported through
 * statusListener. The map is written to and read from the cache files by AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, on their worker threads, so its methods lock it.
 */
public class AudioCacheMap {
    /**
     * With a bound of zero, caching a key here deletes every older cached file while the cached
     * total is above zero.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public interface EvictionListener {
        /**
         * success is true when the file is gone, either deleted or already missing; on false the
         * item stays cached.
         */
        void onEvict(String key, String path, boolean success);
    }

    /**
     * Both listeners are public and may be swapped at any time; each use reads the field once into
     * a local, so a change to null can't strike between the null check and the call.
     */
    public EvictionListener evictionListener;
    public CacheController.StatusListener statusListener;

    private final long maxBytes;
    /**
     * Insertion order is the age order: setFlag removes and re-puts a key to make it newest, while
     * a plain put on an existing key keeps its place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int sizeMb, EvictionListener evictionListener) {
        // Computed in long: 4096 MB is 4,294,967,296 bytes, past the int range.
        this.maxBytes = sizeMb * 1024L * 1024L;
        this.evictionListener = evictionListener;
    }

    /**
     * Creates and appends a default item for an unknown key, so every setter adds the key; all
     * callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two updates take the lock separately, so another thread can see the new progress with
     * the old state; only the state reaches the listener.
     */
    public void setProgress(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs outside the lock, so it can call back into this map, or block, without
        // keeping other threads from the map.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // Unknown keys report READY, the state a new item starts with, and are not added.
        return item != null ? item.state : CacheItem.CacheState.READY;
    }

    /**
     * Marks the key's file cached or not. A newly cached file becomes the newest, and older cached
     * files are deleted while all of them together hold more than the size bound.
     */
    public void setFlag(String key, boolean flag) {
        // Evictions are gathered under the lock and reported after it is released.
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (this) {
            CacheItem item = item(key);
            item.flag = flag;
            // Clearing the flag deletes no file and leaves size, path and state as they were.
            if (!flag) {
                return;
            }
            // File.length is 0 for a missing file, so such an item adds nothing toward the bound.
            item.size = new File(item.path).length();
            // Removing before putting moves the item to the end, making it the newest.
            items.remove(key);
            items.put(key, item);
            long total = 0;
            for (CacheItem cached : items.values()) {
                total += cached.flag ? cached.size : 0;
            }
            // Walks oldest first. Example with a 10 MB bound: cached A at 4 MB and B at 5 MB plus
            // newly cached C at 3 MB total 12 MB; A is deleted, the total drops to 8 MB, and B
            // stays.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem older = entry.getValue();
                // Stopping at the new item means it is never deleted, even when it alone exceeds
                // the bound.
                if (total <= maxBytes || older == item) {
                    break;
                }
                if (older.flag) {
                    File file = new File(older.path);
                    // A file that fails to delete stays cached and keeps its size in the total, so
                    // the walk goes on to the next older file.
                    if (!file.exists() || file.delete()) {
                        older.flag = false;
                        older.state = CacheItem.CacheState.READY;
                        total -= older.size;
                    }
                    // Reported either way; the entry shares the item, so the listener's success is
                    // read from its flag after the lock.
                    evicted.add(new java.util.AbstractMap.SimpleEntry<>(entry));
                }
            }
        }
        EvictionListener listener = evictionListener;
        for (int i = 0; listener != null && i < evicted.size(); i++) {
            CacheItem older = evicted.get(i).getValue();
            listener.onEvict(evicted.get(i).getKey(), older.path, !older.flag);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * Whether the map holds an item for the key.
     */
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give an empty path, not null.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in the cache directory that no file has yet, named after the key's last segment.
     */
    public String createPath(String key) {
        // Keeps the text after the last '/', or the whole key when it has none, and replaces other
        // characters with '_'; a key ending in /a b.mp3 gives a_b.mp3.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A key ending in '/' leaves nothing, hence the fixed name.
        if (name.length() == 0) {
            name = "audio";
        }
        File file = new File(getCacheDirectory(), name);
        // Tries 1_a_b.mp3, then 2_a_b.mp3 and so on. Nothing is created, so two calls before
        // either file exists return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * The name of the key's file in the cache directory, or "" without one.
     */
    public synchronized String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so changes made by the caller never reach the map; an unknown key gives a
        // default item that is not added.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The app's folder on shared storage (see Storage.isAvailable) that holds the cached files.
     */
    public String getCacheDirectory() {
        // Built from the shared storage root on each call; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.nortaza.saedqamedy/cache/audio").getPath();
    }

    /**
     * Copies each item while holding only this map's lock, so mergeFrom never holds two maps'
     * locks at once.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Takes the other map's items: each one replaces this map's item for its key, unless this
     * map's file is cached and the other's is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // The other's item is taken when there is none here, when the other's file is
                // cached, or when this one's isn't. Keys already present keep their place in the
                // age order, and new keys are appended in the other map's order. No eviction runs,
                // so the cached total can exceed the bound.
                if (mine == null || entry.getValue().flag || !mine.flag) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: item count, then for each item the key, state name, progress, flag, path and
        // size; read takes them in this order. writeUTF throws UTFDataFormatException, an
        // IOException, for a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.flag);
            out.writeUTF(item.path);
            out.writeLong(item.size);
        }
        // Flushes without closing, so the caller keeps ownership of the stream.
        out.flush();
    }

    /**
     * Adds the items written by write. An unknown state name throws IllegalArgumentException.
     */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A zero or negative count reads nothing. A stream that ends early throws EOFException,
        // leaving the items read so far in the map. A key already present is replaced in place.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.flag = in.readBoolean();
            item.path = in.readUTF();
            item.size = in.readLong();
            items.put(key, item);
        }
    }
}
