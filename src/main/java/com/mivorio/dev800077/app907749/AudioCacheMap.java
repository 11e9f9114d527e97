package com.mivorio.dev800077.app907749;

/**
 * TODO(issue 5) skeleton.
 */
class AudioCacheMap {

    interface CacheDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    CacheDeleteListener deleteListener;

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void merge(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
    CacheItem getItem(String key) { throw new UnsupportedOperationException("TODO"); }
    boolean hasItem(String key) { throw new UnsupportedOperationException("TODO"); }
    boolean isCached(String key) { throw new UnsupportedOperationException("TODO"); }
    CacheItem.CacheState getState(String key) { throw new UnsupportedOperationException("TODO"); }
    void setState(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException("TODO"); }
    void setProgress(String key, int progress) { throw new UnsupportedOperationException("TODO"); }
    void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException("TODO"); }
    String getPath(String key) { throw new UnsupportedOperationException("TODO"); }
    void setPath(String key, String path) { throw new UnsupportedOperationException("TODO"); }
    String getDirectory() { throw new UnsupportedOperationException("TODO"); }
    String createPath(String key) { throw new UnsupportedOperationException("TODO"); }
}
