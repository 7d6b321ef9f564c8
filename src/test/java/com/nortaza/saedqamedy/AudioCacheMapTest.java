/*
 * Checks AudioCacheMap with real files in a JUnit temporary folder: eviction order under its size
 * bound, merging, and the write and read round trip. The shared map records each eviction its
 * listener reports as "key success".
 */
package com.nortaza.saedqamedy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of AudioCacheMap that the cache service rests on.
 */
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> evicted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> evicted.add(key + " " + success));

    /**
     * setLength makes a file of exactly that size without writing data; setPath followed by
     * setFlag(key, true) is what the assertions read as cached.
     */
    private void cache(AudioCacheMap map, String key, int kilobytes) throws IOException {
        File file = folder.newFile(key);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(kilobytes * 1024L);
        }
        map.setPath(key, file.getPath());
        map.setFlag(key, true);
    }

    @Test
    public void evictionDeletesOldestFirstUntilTheFilesFitAndNeverTheNewest() throws IOException {
        cache(map, "a", 400);
        cache(map, "b", 400);
        cache(map, "c", 400);
        // After three 400 KB files, only "a", the oldest, is gone, and its file with it.
        assertEquals(Arrays.asList("a true"), evicted);
        assertFalse(map.isCached("a"));
        assertFalse(new File(map.getPath("a")).exists());
        assertTrue(map.isCached("b") && map.isCached("c"));

        cache(map, "huge", 2048);
        // "huge" at 2048 KB pushes out "b" and "c" as well, yet stays cached itself.
        assertEquals(Arrays.asList("a true", "b true", "c true"), evicted);
        assertTrue(map.isCached("huge"));
    }

    @Test
    public void mergeNeverReplacesACachedItemWithAnUncachedOne() throws IOException {
        AudioCacheMap other = new AudioCacheMap(1, null);
        cache(map, "kept", 1);
        other.setState("kept", CacheItem.CacheState.QUEUED);
        map.setState("replaced", CacheItem.CacheState.ERROR);
        other.setState("replaced", CacheItem.CacheState.CANCELLED);
        cache(other, "added", 1);

        // A cached item stays cached and READY against QUEUED, an uncached state is replaced by
        // the other map's (ERROR by CANCELLED), and a new cached item is added.
        map.mergeFrom(other);

        assertTrue(map.isCached("kept"));
        assertEquals(CacheItem.CacheState.READY, map.getState("kept"));
        assertEquals(CacheItem.CacheState.CANCELLED, map.getState("replaced"));
        assertTrue(map.isCached("added"));
    }

    @Test
    public void writtenMapReadsBackWithEveryField() throws IOException {
        cache(map, "song", 2);
        map.setProgress("song", 77, CacheItem.CacheState.DOWNLOADED);
        map.setState("queued", CacheItem.CacheState.QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(1, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));

        CacheItem song = read.getItem("song");
        // Size 2048 is the 2 KB file that cache made; progress 77 and DOWNLOADED come from
        // setProgress.
        assertEquals(Arrays.asList(CacheItem.CacheState.DOWNLOADED, 77, true, map.getPath("song"), 2048L),
                Arrays.asList(song.state, song.progress, song.flag, song.path, song.size));
        assertEquals(CacheItem.CacheState.QUEUED, read.getState("queued"));
        // An item that was only given a state reads back as not cached.
        assertFalse(read.isCached("queued"));
    }
}
