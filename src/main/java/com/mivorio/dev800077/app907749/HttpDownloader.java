package com.mivorio.dev800077.app907749;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file with an HTTP GET, telling a listener of its progress.
 */
final class HttpDownloader {

    interface ProgressListener {
        /**
         * How many bytes pass between two progress reports.
         */
        int getUpdateStep();

        /**
         * Returns true to stop the download.
         */
        boolean reportProgress(long bytesProcessed);

        void setTotalBytes(long totalBytes);
    }

    /**
     * A response that is not 200 OK, or whose content type is one of the unacceptable ones, fails
     * with an IOException that says why. A download that fails or that the listener stops leaves
     * no file behind.
     */
    static void downloadFile(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytesProcessed = 0;
                long nextReport = listener.getUpdateStep();
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesProcessed += count;
                    if (bytesProcessed >= nextReport) {
                        nextReport = bytesProcessed + listener.getUpdateStep();
                        stopped = listener.reportProgress(bytesProcessed);
                    }
                }
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
