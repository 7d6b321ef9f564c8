/*
 * Handles one save request: it looks up the map registered for FILENAME and, unless the map is
 * missing or the service was cancelled, writes it over the private file with the map locked for
 * the whole write.
 */
package com.nortaza.saedqamedy;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file. Replies
 * SAVED, CANCELLED or ERROR, with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String reply = "CANCELLED";
        // A missing map gives ERROR even after cancellation, since there is nothing to save.
        if (map == null) {
            reply = "ERROR";
        } else if (!cancelled) {
            // MODE_PRIVATE replaces the file's earlier content; a write that fails partway leaves
            // the file short and replies ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                reply = "SAVED";
            } catch (IOException e) {
                reply = "ERROR";
            }
        }
        reply(reply, intent);
    }
}
