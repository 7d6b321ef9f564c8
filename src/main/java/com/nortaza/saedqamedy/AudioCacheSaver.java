package com.nortaza.saedqamedy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * dir. Replies SAVED, CANCELLED (the service was stopped first) or ERROR, with FILENAME. Started
 * with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a service started with startForegroundService must show; it uses the
     * channel that AudioCacheService creates.
     */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String reply = "CANCELLED";
        if (map == null) {
            reply = "ERROR";
        } else if (!cancelled) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                reply = "SAVED";
            } catch (IOException e) {
                reply = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.nortaza.saedqamedy.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
