package com.mivorio.dev800077.app907749;

/**
 * TODO(issue 6) skeleton.
 */
class StreamInfoTask extends MetadataTask<String> {

    interface ResultListener {
        void onItemResult(ItemResult result);

        void onDialogDismissed(String html, int buttonID);
    }

    StreamInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected ItemResult doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
