/*
 * Carries the prepared MediaPlayer from TrackLoader's worker thread to its listener.
 */
package com.nortaza.saedqamedy;

import android.media.MediaPlayer;

/**
 * A track that TrackLoader has prepared for playing.
 */
final class LoadedTrack {
    final MediaPlayer player;

    LoadedTrack(MediaPlayer player) {
        this.player = player;
    }
}
