package com.norretia.Doja.Cat.Popular.Song;

import android.content.Context;

/**
 * The label shared when no track is known: the app's name.
 */
final class TrackLabels {

    private TrackLabels() {
    }

    static int defaultLabelId(Context context) {
        return R.string.app_name;
    }

    /**
     * Resolves the id against the context's resources, so the text follows its locale.
     */
    static String label(Context context, int labelId) {
        return context.getString(labelId);
    }
}
