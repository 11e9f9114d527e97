package com.mivorio.dev800077.app907749;

import android.os.AsyncTask;

/**
 * TODO(issue 6) skeleton.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, ItemResult> {

    interface Callbacks {
        void onMetadataLoaded(ItemResult result);
    }

    final Callbacks callbacks;

    MetadataTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
