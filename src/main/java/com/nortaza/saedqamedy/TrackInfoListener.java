/*
 * Called by TrackInfoReader on the main thread once reading succeeds.
 */
package com.nortaza.saedqamedy;

/**
 * Gets a track's tags, or null when its file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
