package com.mivorio.dev800077.app907749;

/**
 * How remote tracks are played: streamed, or downloaded to the cache first.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
