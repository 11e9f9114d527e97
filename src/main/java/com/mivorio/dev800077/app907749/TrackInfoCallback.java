package com.mivorio.dev800077.app907749;

/**
 * Receives a track's tags, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
