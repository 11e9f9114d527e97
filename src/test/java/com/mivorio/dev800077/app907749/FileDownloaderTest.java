/*
 * Runs FileDownloader against a local HttpServer and records every local broadcast it sends.
 * serve() answers each request with the same seeded random body, flushing the first 64 KiB before
 * the rest; for /stall it cancels the running download between the two writes. download() builds
 * the intent the way the cache service does, runs the intent service, idles both its worker looper
 * and the main looper, and returns the broadcast action suffixes after checking that each carries
 * the URI and the cache filename. The service field is shared with serve(), which needs it to send
 * the cancel.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev800077.app907749.";
    /**
     * 2 MiB plus 5000 bytes (2,102,152), large enough for the test to expect a progress broadcast
     * of at least 2 MiB before the end.
     */
    private static final byte[] BODY = new byte[2 * 1024 * 1024 + 5000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final File file = new File(app.getCacheDir(), "track.mp3");
    private HttpServer server;
    private FileDownloader service;
    private String accept;

    @Before
    public void setUp() throws IOException {
        // Seed 7 fills the body with the same bytes on every run.
        new Random(7).nextBytes(BODY);
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Records the request's Accept header; a run that makes no request leaves the previous
        // value, which the second download relies on.
        accept = ex.getRequestHeaders().getFirst("Accept");
        // Only /page is served as HTML, the type that download() marks unacceptable; every other
        // path is served as audio.
        ex.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=UTF-8" : "audio/mpeg");
        // A fixed length gives the downloader a known total to report.
        ex.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            // Flushing the first 64 KiB makes sure the download has started and broadcast
            // DOWNLOADING before the cancel below.
            out.write(BODY, 0, 65536);
            out.flush();
            if (path.equals("/stall")) {
                // what AudioCacheService.cancelDownload sends, while the download runs
                Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
                cancel.putExtra(P + "extra.FROM_URI", url(path)).putExtra(P + "extra.TIMESTAMP", 2000L)
                        .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "cache1");
                // Delivered straight to the running service with start id 2; its timestamp (2000)
                // differs from the download's 1000.
                service.onStartCommand(cancel, 0, 2);
            }
            out.write(BODY, 65536, BODY.length - 65536);
        } catch (IOException stopped) {
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Runs a download as AudioCacheService.downloadFile asks it; returns the broadcast actions. */
    private List<String> download(String path) {
        Intent i = new Intent(app, FileDownloader.class);
        i.putExtra(P + "extra.FROM_URI", url(path));
        i.putExtra(P + "extra.TO_PATH", file.getPath());
        i.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        i.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "cache1");
        // The timestamp and the cache filename travel with the download and are echoed in its
        // broadcasts.
        i.putExtra(P + "extra.TIMESTAMP", 1000L);
        // OVERWRITE false means a file already at the path counts as the result.
        i.putExtra(P + "extra.OVERWRITE", false);
        i.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        got.clear();
        // handleIntent runs the download on the test thread, which keeps the service's own looper
        // free for queued work.
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, i).create();
        service = controller.get();
        controller.handleIntent();
        // lets the service's own worker handle what was queued to it
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Local broadcasts are delivered on the main looper, so they only reach got after this
        // idle.
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent b : got) {
            assertEquals(url(path), b.getStringExtra(P + "extra.FROM_URI"));
            assertEquals("cache1", b.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
            actions.add(b.getAction().replace(P + "FileDownloader.broadcast.", ""));
        }
        return actions;
    }

    @Test
    public void downloadsToFileWithProgress() throws IOException {
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), download("/track"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(file.getAbsolutePath(), got.get(0).getStringExtra(P + "extra.TO_PATH"));
        // The progress broadcast is expected once at least 2 MiB have arrived and to report the
        // full body length as the total.
        assertTrue(got.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        assertEquals(BODY.length, got.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), got.get(2).getStringExtra(P + "extra.TO_PATH"));
        // without OVERWRITE the file on disk is the result
        accept = null;
        // The file from the first run already exists, so only DOWNLOADED is expected and no
        // request is made.
        assertEquals(Arrays.asList("DOWNLOADED"), download("/track"));
        assertNull(accept);
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() {
        List<String> actions = download("/stall");
        assertEquals("DOWNLOADING", actions.get(0));
        // Compared as a set because the number of progress broadcasts before the cancel is not
        // fixed; the partial file must not be left behind.
        assertEquals(new HashSet<>(Arrays.asList("DOWNLOADING", "CANCELLED")), new HashSet<>(actions));
        assertFalse(file.exists());
        // a CANCEL with no extras at all cancels whatever runs
        got.clear();
        // A bare CANCEL with start id 3 is still expected to broadcast CANCELLED for the last
        // download's URI.
        service.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(P + "FileDownloader.broadcast.CANCELLED", got.get(0).getAction());
        assertEquals(url("/stall"), got.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void refusedContentTypeEndsInError() {
        // The text/html response is refused after DOWNLOADING; the error message names the type
        // and no file is written.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download("/page"));
        assertTrue(got.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }
}
