package com.mivorio.dev800077.app907749;

import android.media.MediaPlayer;

/**
 * Wraps the service's player for the actions whose support depends on its source: seeking needs
 * a prepared source that is not a live stream.
 */
class PlaybackController {

    enum PlaybackAction {
        SEEK_TO
    }

    private final MediaPlayer player;
    /**
     * Set by the service: the source is prepared (playing or paused), and it is a live stream.
     */
    boolean prepared;
    boolean live;

    PlaybackController(MediaPlayer player) {
        this.player = player;
    }

    boolean supportsAction(PlaybackAction action) {
        return action == PlaybackAction.SEEK_TO && prepared && !live;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }
}
