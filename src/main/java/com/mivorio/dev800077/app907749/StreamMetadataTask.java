package com.mivorio.dev800077.app907749;

/**
 * TODO(issue 6) skeleton.
 */
class StreamMetadataTask extends MetadataTask<String> {

    StreamMetadataTask(Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected ItemResult doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
