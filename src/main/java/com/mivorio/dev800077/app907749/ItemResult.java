package com.mivorio.dev800077.app907749;

/**
 * What a metadata lookup found for a track: the now-playing text and, for a live stream, the
 * server's status. empty() is the one result that found nothing.
 */
class ItemResult {
    private static final ItemResult EMPTY = new ItemResult("");

    private final String nowPlaying;
    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    ItemResult(String nowPlaying) {
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    static ItemResult empty() {
        return EMPTY;
    }

    String getNowPlaying() {
        return nowPlaying;
    }
}
