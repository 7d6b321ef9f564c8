package com.nortaza.saedqamedy;

/**
 * Passes a loaded track to the owner together with the item captured when the load started.
 */
final class Audioplayer_1609587962_7fcda31473$16 implements TrackLoader.Listener {
    final Audioplayer_1609587962_7fcda31473 owner;
    final AudioItem val$item;

    Audioplayer_1609587962_7fcda31473$16(Audioplayer_1609587962_7fcda31473 audioplayer_1609587962_7fcda, AudioItem audioItem) {
        this.owner = audioplayer_1609587962_7fcda;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        this.owner.onTrackLoaded(this.val$item, loadedTrack);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 store the message. Any other code leaves trackErrorMessage
        // unchanged.
        if (i == -3 || i == -1) {
            this.owner.trackErrorMessage = str;
        }
    }
}
