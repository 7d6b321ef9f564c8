/*
 * Holds artist, album and comment tag strings; the constructor turns each null into "", so the
 * fields are never null.
 */
package com.nortaza.saedqamedy;

/**
 * A track's tags; a tag the file lacks is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String comment;

    TrackInfo(String artist, String album, String comment) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.comment = comment != null ? comment : "";
    }
}
