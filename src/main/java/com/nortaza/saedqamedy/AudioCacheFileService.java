/*
 * Base for the cache's worker services: each subclass takes queued intents one at a time on the
 * IntentService worker thread, checks cancelled once before working, and ends every handled
 * request with reply. reply broadcasts locally an action built from the service name. onDestroy
 * sets cancelled, so a request reached while the service is being destroyed is answered without
 * being worked on.
 */
package com.nortaza.saedqamedy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache that works on a cache file in the app's files dir, one
 * request at a time, and replies by local broadcast with the request's extras. A request that it
 * comes to after it was stopped is answered CANCELLED. One started with startForegroundService
 * runs in the foreground, under the channel that AudioCacheService creates.
 */
abstract class AudioCacheFileService extends IntentService {
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile;
     * subclasses check it once before starting, so work already under way runs to its end.
     */
    volatile boolean cancelled;
    private final String name;
    private final boolean foreground;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService has to call startForeground soon after, so
        // this runs on every start, before super queues the intent.
        if (foreground) {
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void reply(String action, Intent request) {
        // For example, name AudioCacheSaver and action SAVED give
        // com.nortaza.saedqamedy.AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent("com.nortaza.saedqamedy." + name + ".broadcast." + action);
        // Every category of an intent must be in a filter for it to match, so receivers' filters
        // must list CATEGORY_DEFAULT too.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver can tell which file or key the reply
        // is about.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
