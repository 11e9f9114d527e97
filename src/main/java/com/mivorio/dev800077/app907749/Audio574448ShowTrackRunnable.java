/*
 * Shows the track-info dialog for a chosen AudioItem. It removes the progress dialog, clears old
 * track info and pending actions, fills in the item's title and description with the other fields
 * set empty, then prepares the info and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev800077.app907749;

final class Audio574448ShowTrackRunnable
        implements Runnable {

    Audio574448ShowTrackRunnable(Audio574448 activity, AudioItem audioItem) {
        this.activity = activity;
        this.selectedItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio574448.DIALOG_PROGRESS);
        activity.clearTrackInfo();
        activity.resetPendingActions();
        activity.trackInfoTitle = selectedItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = selectedItem.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio574448.DIALOG_TRACK_INFO);
    }

    final AudioItem selectedItem;
    final Audio574448 activity;
}
