/*
 * Runs as an AsyncTask: doInBackground resolves the path with localFile, checks that a local file
 * exists and prepares a MediaPlayer synchronously, and onPostExecute reports on the main thread.
 * On success the player goes to the listener inside LoadedTrack, and nothing here releases it.
 */
package com.nortaza.saedqamedy;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Prepares Android's MediaPlayer for one track off the main thread. On the main thread the
 * listener then gets the prepared track, or, after a status of -1 (no such file) or -3 (the track
 * cannot be played), null.
 */
final class TrackLoader extends AsyncTask<Void, Void, LoadedTrack> {

    interface Listener {
        void onTrackLoaded(LoadedTrack track);

        void onStatus(String message, int status);
    }

    private final Context context;
    private final String path;
    private final Listener listener;
    private String message;
    private int status;

    TrackLoader(Context context, String path, Listener listener) {
        // Only the application context is kept, so the running task does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
        this.path = path;
        this.listener = listener;
    }

    /**
     * The track's file: a path without a scheme is taken from the app's files dir unless it is
     * absolute. Null for a track that is not a local file, such as a URL.
     */
    static File localFile(Context context, String path) {
        // "songs/a.mp3" becomes songs/a.mp3 under the files dir and "/sdcard/a.mp3" stays as it
        // is. A URI with the file scheme gives its path, and an http URL gives null.
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            File file = new File(path);
            return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
        }
        return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    @Override
    protected LoadedTrack doInBackground(Void... unused) {
        File file = localFile(context, path);
        // A null file is a remote track, which skips this check and is handed to the player as
        // given.
        if (file != null && !file.isFile()) {
            status = -1;
            message = context.getString(R.string.track_not_found, path);
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file != null ? file.getPath() : path);
            player.prepare();
            return new LoadedTrack(player);
        } catch (IOException | RuntimeException e) {
            // Releasing the player frees it when setDataSource or prepare fails.
            player.release();
            status = -3;
            message = context.getString(R.string.track_not_loaded, path);
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track == null) {
            // The listener hears the reason first; onTrackLoaded then runs in every case, with
            // null on failure.
            listener.onStatus(message, status);
        }
        listener.onTrackLoaded(track);
    }
}
