package com.mivorio.dev800077.app907749;

/**
 * TODO(issue 5) skeleton.
 */
final class NetworkPolicy {
    static boolean isAllowed() { throw new UnsupportedOperationException("TODO"); }
    static boolean allowsCache() { throw new UnsupportedOperationException("TODO"); }
    static boolean allowsDownload() { throw new UnsupportedOperationException("TODO"); }
}
