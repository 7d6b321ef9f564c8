/*
 * Static reads of two resource values, which can differ per screen configuration through resource
 * qualifiers.
 */
package com.nortaza.saedqamedy;

import android.content.Context;

/**
 * The column settings that ColumnGridLayoutManager reads, from the app's resources.
 */
final class DisplayHelper {

    private DisplayHelper() {
    }

    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }

    /**
     * The list's width in pixels at its initial column count.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
