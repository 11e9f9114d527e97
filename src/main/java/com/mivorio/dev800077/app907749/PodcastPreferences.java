package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's podcast settings, kept in the default shared preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_MODE = "player_mode";

    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
