package com.mivorio.dev800077.app907749;

/**
 * Fills the owner's track info fields for one item and shows the track info dialog. A null info leaves artist,
 * album and year as empty strings, never null.
 */
final class Audio477152TrackInfoCallback implements TrackInfoCallback {
    final Audio574448 activity;
    final AudioItem item;

    Audio477152TrackInfoCallback(Audio574448 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        activity.removeDialog(Audio574448.DIALOG_PROGRESS);

        // update track-specific info
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();

        // show the Track Info dialog
        activity.showingTrackInfo = true;
        // Pending actions are reset only after the fields are filled, just before the dialog is
        // shown.
        activity.resetPendingActions();
        activity.showDialog(Audio574448.DIALOG_TRACK_INFO);
    }
}
