package com.mivorio.dev800077.app907749;

/**
 * The cache's record of one track: its download and play state, whether its file was downloaded,
 * whether its cached file can be played in place of the remote one (autoplay), and that file.
 */
class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    boolean downloaded;
    boolean autoplay;
    /**
     * The cached file's name inside the cache directory.
     */
    String fileName;
    String path;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
