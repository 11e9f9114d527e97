package com.mivorio.dev800077.app907749;

/**
 * Fills the owner's track info fields for one item and shows dialog 2. A null info leaves artist,
 * album and year as empty strings, never null.
 */
final class Audio477152TrackInfoCallback implements TrackInfoCallback {
    final Audio574448 this$outer;
    final AudioItem item;

    Audio477152TrackInfoCallback(Audio574448 $outer_this, AudioItem audioItem) {
        this$outer = $outer_this;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this$outer.removeDialog(3);

        // update track-specific info
        this$outer.clearTrackInfo();
        this$outer.trackInfoTitle = item.title;
        if (info != null) {
            this$outer.trackInfoArtist = info.artist;
            this$outer.trackInfoAlbum = info.album;
            this$outer.trackInfoYear = info.year;
        }
        else {
            this$outer.trackInfoArtist = "";
            this$outer.trackInfoAlbum = "";
            this$outer.trackInfoYear = "";
        }
        this$outer.trackInfoShoutcast = "";
        this$outer.trackInfoDescription = item.description;
        this$outer.prepareTrackInfo();

        // show the Track Info dialog
        this$outer.showingTrackInfo = true;
        // Pending actions are reset only after the fields are filled, just before the dialog is
        // shown.
        this$outer.resetPendingActions();
        this$outer.showDialog(2);
    }
}
