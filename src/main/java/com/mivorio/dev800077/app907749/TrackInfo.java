/*
 * Holds a track's artist, album and year as three package-visible strings that the constructor
 * fills and that stay open to reassignment.
 */
package com.mivorio.dev800077.app907749;

/**
 * A track's tags.
 */
class TrackInfo {
    String artist;
    String album;
    String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
