package com.mivorio.dev800077.app907749;

final class Audio574448ShowTrackRunnable
        implements Runnable {

    Audio574448ShowTrackRunnable(Audio574448 audio574448, AudioItem audioitem) {
        this.this$0 = audio574448;
        this.val$selectedItem = audioitem;
    }

    /**
     * Same dialog switch as the loaded-info callback, but the artist, album, year and shoutcast
     * fields are always blank; only the item's title and description are shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.resetPendingActions();
        this$0.trackInfoTitle = val$selectedItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$selectedItem.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem val$selectedItem;
    final Audio574448 this$0;
}
