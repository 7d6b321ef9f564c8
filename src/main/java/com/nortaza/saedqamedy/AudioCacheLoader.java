package com.nortaza.saedqamedy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files dir into a map that it registers with
 * AudioCacheService under that name. Replies LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped first) or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
        String reply = "CANCELLED";
        if (!cancelled) {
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
        Intent broadcast = new Intent("com.nortaza.saedqamedy.AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
        broadcast.putExtra("com.nortaza.saedqamedy.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.nortaza.saedqamedy.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
