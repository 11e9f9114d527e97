package com.mivorio.dev800077.app907749;

import android.content.res.AssetFileDescriptor;

/**
 * TODO(issue 6) skeleton.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected ItemResult doInBackground(AssetFileDescriptor... descriptors) { throw new UnsupportedOperationException("TODO"); }
}
