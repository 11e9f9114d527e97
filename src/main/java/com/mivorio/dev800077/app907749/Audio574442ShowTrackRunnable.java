/*
 * Runnable that swaps the progress dialog for the track info dialog of one item, using only the
 * item's title and description. Artist, album, year and shoutcast are blanked to empty strings,
 * and pending actions are reset right after clearing, before any field is filled and
 * prepareTrackInfo runs.
 */
package com.mivorio.dev800077.app907749;

final class Audio574442ShowTrackRunnable implements Runnable {
    final Audio574448 activity;
    final AudioItem item;

    Audio574442ShowTrackRunnable(Audio574448 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio574448.DIALOG_PROGRESS);

        // update track-specific info
        activity.clearTrackInfo();
        activity.resetPendingActions();

        // populate basic info
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();

        // show the Track Info dialog
        activity.showingTrackInfo = true;
        activity.showDialog(Audio574448.DIALOG_TRACK_INFO);
    }
}
