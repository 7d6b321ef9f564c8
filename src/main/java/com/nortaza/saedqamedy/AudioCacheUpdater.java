/*
 * Handles one SET_DOWNLOADED request on the worker thread. It uses the registered map, so the
 * in-memory cache and the file stay alike, or else reads a fresh map from the file. It then sets
 * path, flag and state and writes the whole map back. Any read or write failure gives ERROR, and
 * intents with another action are dropped without a reply.
 */
package com.nortaza.saedqamedy;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, through the
 * map registered under that name when there is one, else the file's own, and writes the file.
 * Replies SAVED, CANCELLED or ERROR with all the request's extras. Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.nortaza.saedqamedy.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nortaza.saedqamedy.extra.KEY");
        String reply = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
                if (map == null) {
                    // A fresh map has no eviction listener, so files it deletes while enforcing
                    // the bound are not reported.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        map.read(in);
                    } catch (FileNotFoundException e) {
                        // no file yet: it is written with this item alone
                    }
                }
                // The path must be set before setFlag, which measures the file at that path to get
                // its size.
                map.setPath(key, intent.getStringExtra("com.nortaza.saedqamedy.extra.PATH"));
                // May delete older cached files to fit the default size bound.
                map.setFlag(key, true);
                // With a registered map, this reaches that map's statusListener.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
                reply = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                reply = "ERROR";
            }
        }
        reply(reply, intent);
    }
}
