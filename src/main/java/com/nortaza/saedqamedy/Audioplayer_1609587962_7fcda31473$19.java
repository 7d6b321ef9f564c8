package com.nortaza.saedqamedy;

import android.widget.Toast;

final class Audioplayer_1609587962_7fcda31473$19 implements Runnable {
    final Audioplayer_1609587962_7fcda31473 owner;

    Audioplayer_1609587962_7fcda31473$19(Audioplayer_1609587962_7fcda31473 audioplayer_1609587962_7fcda) {
        this.owner = audioplayer_1609587962_7fcda;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first and no track fields are
        // changed.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
