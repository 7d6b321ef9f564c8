/*
 * Counts storage as available only when it is mounted for reading and writing; read-only or
 * removed media give false.
 */
package com.nortaza.saedqamedy;

import android.os.Environment;

/**
 * The shared storage that the audio cache directory lives on.
 */
final class Storage {

    private Storage() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
