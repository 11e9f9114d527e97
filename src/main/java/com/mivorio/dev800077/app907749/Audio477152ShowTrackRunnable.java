package com.mivorio.dev800077.app907749;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * Shoutcast stay blank.
 */
final class Audio477152ShowTrackRunnable implements Runnable {
    final Audio574448 this$outer;
    final AudioItem item;

    Audio477152ShowTrackRunnable(Audio574448 $outer_this, AudioItem audioItem) {
        this$outer = $outer_this;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$outer.removeDialog(3);

        // update track-specific info
        this$outer.clearTrackInfo();
        // Here pending actions are reset before the fields are filled.
        this$outer.resetPendingActions();

        // populate basic info
        this$outer.trackInfoTitle = item.title;
        this$outer.trackInfoArtist = "";
        this$outer.trackInfoAlbum = "";
        this$outer.trackInfoYear = "";
        this$outer.trackInfoShoutcast = "";
        this$outer.trackInfoDescription = item.description;
        this$outer.prepareTrackInfo();

        // show the Track Info dialog
        this$outer.showingTrackInfo = true;
        this$outer.showDialog(2);
    }
}
