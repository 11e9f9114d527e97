package com.mivorio.dev800077.app907749;

final class Audio574448$17
        implements TrackInfoCallback {

    Audio574448$17(Audio574448 audio574448, AudioItem audioitem) {
        this.this$0 = audio574448;
        this.val$selectedItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio574448
                .access$5300(this$0);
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
        Audio574448
                .access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio574448
                .access$5500(this$0);
        this$0.showDialog(2);
    }

    final AudioItem val$selectedItem;
    final Audio574448 this$0;
}
