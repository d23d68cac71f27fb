package com.norretia.Doja.Cat.Popular.Song;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's shared preferences.
 */
final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
