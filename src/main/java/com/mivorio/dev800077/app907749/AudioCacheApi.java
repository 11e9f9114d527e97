/*
 * Declares what clients may ask of AudioCacheService's track cache, mostly keyed by remote URI: a
 * record's state, file and progress, downloads started or cancelled, files deleted, and which
 * cache file is current.
 */
package com.mivorio.dev800077.app907749;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService may ask of the track cache.
 */
interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap calls it only when a record's state really changes.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    void updateProgress(String key, int progress);

    void setItemState(String key, CacheItem.CacheState status);

    boolean deleteFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    void setItemAutoplay(String key, boolean autoplay);

    boolean downloadFile(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    void loadIfNotFound(String filename);

    void setCurrentCacheFile(String filename);
}
