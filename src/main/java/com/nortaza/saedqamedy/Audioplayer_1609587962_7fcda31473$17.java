package com.nortaza.saedqamedy;

/**
 * Shows track details for the captured item. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audioplayer_1609587962_7fcda31473$17 implements TrackInfoListener {
    final Audioplayer_1609587962_7fcda31473 owner;
    final AudioItem val$item;

    Audioplayer_1609587962_7fcda31473$17(Audioplayer_1609587962_7fcda31473 audioplayer_1609587962_7fcda, AudioItem audioItem) {
        this.owner = audioplayer_1609587962_7fcda;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackState();
        this.owner.infoTitle = this.val$item.title;
        // With no trackInfo, the fields are cleared to "" so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoComment = trackInfo.comment;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoComment = "";
        }
        this.owner.infoDetails = "";
        this.owner.infoPath = this.val$item.path;
        // All info fields must be set before updateTrackFields and before showDialog(2).
        this.owner.updateTrackFields();
        this.owner.showingTrackInfo = true;
        this.owner.hideProgress();
        this.owner.showDialog(2);
    }
}
