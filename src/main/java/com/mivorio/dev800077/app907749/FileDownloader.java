/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the URI, target path and options from extras.
 * downloadFile then resolves the target, holds a Wi-Fi lock and hands the transfer to
 * HttpDownloader. The broadcast helpers copy the request's extras onto DOWNLOADING, PROGRESS,
 * ERROR, DOWNLOADED or CANCELLED intents. Cancellation arrives through onStartCommand on the main
 * thread, which matches the request against the fromUri and timestamp of the running download and
 * raises the volatile cancelled flags that the worker and ProgressReporter read.
 */
package com.mivorio.dev800077.app907749;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by a matching cancel or by onDestroy, and read on the worker thread
     * after the download returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Recreated for each download and kept in a field so onStartCommand and onDestroy can raise
     * its own cancel flag mid-transfer.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Together with fromUri, identifies the download in progress for cancel matching; written by
     * the worker and read by onStartCommand. A timestamp of 0 means none was given.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved target file on success or when an existing file is kept. Returns null
     * on missing arguments, or on an IOException after broadcasting ERROR.
     */
    private File downloadFile(String fromUri, String toPath, final String acceptHeaderValue,
                              final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;
        File localFile = new File(toPath);
        // A directory target gets a name guessed from the URI, e.g. a URI ending in
        // /files/report.pdf saved into dir gives dir/report.pdf.
        if (localFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Only IOException is caught below, so this propagates out of onHandleIntent
                // without an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            localFile = new File(localFile, filename);
        }
        // Keeps the existing file without a DOWNLOADING broadcast; onHandleIntent still reports it
        // as DOWNLOADED.
        if (!overwrite && localFile.exists()) return localFile;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally drops the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, localFile.getAbsolutePath(), originalIntent);
            // The reporter gets a copy of the request so its PROGRESS broadcasts carry the same
            // extras as the other broadcasts.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            // Blocks the worker thread until the transfer ends; the reporter's cancel flag is
            // handed back to the downloader at each progress report.
            HttpDownloader.downloadFile(fromUri, localFile, acceptHeaderValue, unacceptableMimeTypes, progressReporter);
            return localFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on every exit path; the isHeld check covers the case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Called from onStartCommand with the cancel request's extras, and from onHandleIntent with
     * the download request's extras.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras go in first, so the FROM_URI and TO_PATH put after them replace
            // any same-named entries.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", fromUri);
        // This is the resolved absolute path, which may include a guessed filename, rather than
        // the TO_PATH that was requested.
        intent.putExtra("com.mivorio.dev800077.app907749.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev800077.app907749.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes stays 0 until the downloader calls setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long bytesProcessed, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev800077.app907749.extra.PROGRESS_BYTES", bytesProcessed);
        intent.putExtra("com.mivorio.dev800077.app907749.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        // Stopping the service also stops a transfer in progress at its next progress report.
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev800077.app907749.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        this.fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI");
        // The default of 0 turns off the age check when cancels are matched.
        this.timestamp = intent.getLongExtra("com.mivorio.dev800077.app907749.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.TO_PATH");
        String acceptHeaderValue = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev800077.app907749.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless OVERWRITE is false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.OVERWRITE", true);
        // A missing URI or path ends the request with an ERROR broadcast and no download.
        if (this.fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeaderValue, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled download reports CANCELLED even if a file
        // came back. A null file without cancellation has already sent ERROR.
        if (cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloaded(this.fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev800077.app907749.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev800077.app907749.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev800077.app907749.extra.TIMESTAMP", 0);
                    // A cancel request older than the running download is ignored
                    boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel without FROM_URI stops whatever is running. Otherwise the URI must
                    // be non-empty, equal the current one and pass the timestamp check, e.g. with
                    // current timestamp 1000, a cancel at 900 is ignored while 1000 or 0 cancels.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                        cancelled = true;
                        if (progressReporter != null) progressReporter.cancelled = true;
                        broadcastCancelled(this.fromUri, intent);
                        // stopSelf() with no start id stops the service, which then runs
                        // onDestroy.
                        stopSelf();
                    }
                }
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent, which passes over a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to HttpDownloader: it sizes progress steps from the total and turns each
     * step into a PROGRESS broadcast until cancelled.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Progress is reported every 5% of the total size, but no more often than every 2 MiB
        @Override
        public final int getUpdateStep() {
            // E.g. a 100 MiB total gives a 5 MiB step, while 10 MiB gives 512 KiB, raised to 2
            // MiB, as is a total of 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long bytesProcessed) {
            // Broadcasts stop once cancelled, and the flag is returned to the downloader after
            // each report.
            if (!cancelled) broadcastProgress(fromUri, bytesProcessed, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
