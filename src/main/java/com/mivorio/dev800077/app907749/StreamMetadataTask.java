package com.mivorio.dev800077.app907749;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's own tags (artist, album, year) into an ItemResult.
 */
class StreamMetadataTask extends MetadataTask<String> {

    StreamMetadataTask(Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected ItemResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot read.
            e.printStackTrace();
            return ItemResult.empty();
        } finally {
            release(retriever);
        }
    }
}
