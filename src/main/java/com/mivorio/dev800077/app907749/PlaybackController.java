package com.mivorio.dev800077.app907749;

/**
 * TODO(issue 4) skeleton.
 */
class PlaybackController {

    enum PlaybackAction {
        SEEK_TO
    }

    boolean supportsAction(PlaybackAction action) { throw new UnsupportedOperationException("TODO"); }

    void seekTo(int position) { throw new UnsupportedOperationException("TODO"); }
}
