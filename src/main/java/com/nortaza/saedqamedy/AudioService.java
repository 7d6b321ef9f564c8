/*
 * One shared volatile reference that loading and expanding both overwrite, so the last call wins,
 * and a playlist set on a worker thread is visible to readers on other threads.
 */
package com.nortaza.saedqamedy;

/**
 * Playback's side of the playlists: the playlist managers report each playlist that they load or
 * expand here, from their worker threads, and playback keeps the latest one.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
