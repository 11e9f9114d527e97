package com.mivorio.dev800077.app907749;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * TODO(issue 2) skeleton.
 */
final class HttpDownloader {

    interface ProgressListener {
        int getUpdateStep();

        boolean reportProgress(long bytesProcessed);

        void setTotalBytes(long totalBytes);
    }

    static void downloadFile(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
