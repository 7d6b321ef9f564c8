/*
 * Runs as an AsyncTask given one file. doInBackground parses it with mp3agic and picks a tag, then
 * onPostExecute calls either the listener or onFailure.
 */
package com.nortaza.saedqamedy;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a local MP3 file's ID3 tags (version 2 before version 1) off the main thread. On the main
 * thread the listener then gets them, or null when the file has none, or onFailure runs when the
 * file cannot be read.
 */
final class TrackInfoReader extends AsyncTask<File, Void, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable onFailure;
    /**
     * Needed because a null result means both "no tag" and "failed"; it is set on the worker and
     * read in onPostExecute.
     */
    private boolean failed;

    TrackInfoReader(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(File... files) {
        try {
            Mp3File mp3 = new Mp3File(files[0]);
            // An ID3v2 tag is also an ID3v1 here, so one variable serves both, and version 2 wins
            // when both exist.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
            return tag != null ? new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getComment()) : null;
        } catch (IOException | InvalidDataException | UnsupportedTagException | RuntimeException e) {
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed) {
            onFailure.run();
        } else {
            listener.onTrackInfo(trackInfo);
        }
    }
}
