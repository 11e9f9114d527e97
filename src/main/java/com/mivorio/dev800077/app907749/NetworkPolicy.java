package com.mivorio.dev800077.app907749;

/**
 * Whether the track cache may download, use its files and delete them. The app has no setting
 * that limits these (no Wi-Fi-only or storage preference), and its callers pass no Context to read
 * the network state from, so each answer is yes.
 */
final class NetworkPolicy {
    /**
     * Whether the cache service may download or delete a track's file.
     */
    static boolean isAllowed() {
        return true;
    }

    /**
     * Whether a downloaded file may be played in place of the remote one.
     */
    static boolean allowsCache() {
        return true;
    }

    /**
     * Whether queued downloads may start.
     */
    static boolean allowsDownload() {
        return true;
    }
}
