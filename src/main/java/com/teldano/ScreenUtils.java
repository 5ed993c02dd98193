/*
 * Static lookups of two resource values, resolved against the configuration of the context passed
 * in, so each result depends on that context's screen.
 */
package com.teldano;

import android.content.Context;

/**
 * The screen-dependent column rule of ColumnGridLayoutManager, from resources: only wide screens
 * (values-sw600dp) fit their column count to the width.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean usesColumnLayout(Context context) {
        return context.getResources().getBoolean(R.bool.uses_column_layout);
    }

    /**
     * The row width, in pixels, that the requested column count is meant for.
     */
    static int getNominalWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels and gives at least 1 for any
        // nonzero size.
        return context.getResources().getDimensionPixelSize(R.dimen.nominal_width);
    }
}
