/*
 * Takes the loaded info for one selected item and switches the activity from its progress dialog
 * to the track-info dialog, having filled the activity's trackInfo fields first.
 */
package com.mivorio.dev800077.app907749;

final class Audio574448TrackInfoCallback
        implements TrackInfoCallback {

    Audio574448TrackInfoCallback(Audio574448 activity, AudioItem audioItem) {
        this.activity = activity;
        this.selectedItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(Audio574448.DIALOG_PROGRESS);
        activity.clearTrackInfo();
        activity.trackInfoTitle = selectedItem.title;
        // A null trackInfo still shows the dialog, with artist, album and year left blank;
        // shoutcast is blank either way.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = selectedItem.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetPendingActions();
        activity.showDialog(Audio574448.DIALOG_TRACK_INFO);
    }

    final AudioItem selectedItem;
    final Audio574448 activity;
}
