package com.nortaza.saedqamedy;

/**
 * Shows dialog 2 for the captured item with only title and path. The other info fields are cleared
 * so no earlier values remain.
 */
final class Audioplayer_1609587962_7fcda31473$18 implements Runnable {
    final Audioplayer_1609587962_7fcda31473 owner;
    final AudioItem val$item;

    Audioplayer_1609587962_7fcda31473$18(Audioplayer_1609587962_7fcda31473 audioplayer_1609587962_7fcda, AudioItem audioItem) {
        this.owner = audioplayer_1609587962_7fcda;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackState();
        this.owner.hideProgress();
        this.owner.infoTitle = this.val$item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoComment = "";
        this.owner.infoDetails = "";
        this.owner.infoPath = this.val$item.path;
        this.owner.updateTrackFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
