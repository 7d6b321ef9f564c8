/*
 * Handles one load request: unless cancelled, it opens the private file named by FILENAME, fills a
 * new map of the default size with no eviction listener, registers it and replies. Every path,
 * failures included, ends in exactly one reply.
 */
package com.nortaza.saedqamedy;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a map that it registers with AudioCacheService under that
 * name. Replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
        String reply = "CANCELLED";
        if (!cancelled) {
            // The map is registered only after read succeeds, so a failed or partial read never
            // replaces a registered map.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
                AudioCacheService.registerCache(filename, map);
                reply = "LOADED";
            } catch (FileNotFoundException e) {
                reply = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                reply = "ERROR";
            }
        }
        reply(reply, intent);
    }
}
