package com.mivorio.dev800077.app907749;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands the result to its callbacks on the main
 * thread. A cancelled task calls nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, ItemResult> {

    interface Callbacks {
        void onMetadataLoaded(ItemResult result);
    }

    final Callbacks callbacks;

    MetadataTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        callbacks.onMetadataLoaded(result);
    }

    /**
     * The now-playing text is the artist, album and year found, joined with ", ", for example
     * "Artist, Album, 1999". A source without any of them gives ItemResult.empty().
     */
    static ItemResult readTags(MediaMetadataRetriever retriever) {
        String text = "";
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                text = text.length() > 0 ? text + ", " + value : value;
            }
        }
        return text.length() > 0 ? new ItemResult(text) : ItemResult.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
