package com.mivorio.dev800077.app907749;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so the screen can keep the item whose info it is fetching
 * across a restart.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track's bytes come from: a file in the playlist's asset folder, a file on the
     * device, a remote file or a live stream.
     */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The one empty item, never part of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A remote file or a live stream, reached over HTTP.
     */
    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * The same track: the same URI and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
