package com.mivorio.dev800077.app907749;

final class Audio574448TrackInfoCallback
        implements TrackInfoCallback {

    Audio574448TrackInfoCallback(Audio574448 audio574448, AudioItem audioitem) {
        this.this$0 = audio574448;
        this.val$selectedItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$selectedItem.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$selectedItem.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.resetPendingActions();
        this$0.showDialog(2);
    }

    final AudioItem val$selectedItem;
    final Audio574448 this$0;
}
