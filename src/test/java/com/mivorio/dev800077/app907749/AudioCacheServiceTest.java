/*
 * Robolectric tests of AudioCacheService against a local HttpServer, with its broadcasts caught by
 * a LocalBroadcastManager receiver. Intents are handed straight to onStartCommand, and runStarted
 * then runs every service those calls start (downloader, loader, saver, updater), one after
 * another on the test thread. The server sends a fixed 5000-byte body, or for a path that starts
 * with /slow a 4 MiB body that stalls after the first MiB until the release latch opens.
 * stopServices destroys the services and unregisters the maps for both cache files, the CURRENT
 * and OLD names, so a later service acts like the next process.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the app's action, broadcast and extra names, for example P + "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev800077.app907749.";
    private static final String CURRENT = "audio_cache.dat", OLD = "Audio574448_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every caught broadcast, in arrival order; last and statuses read it from here.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Kept so stopServices can destroy every service a test created.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    /**
     * Filled from a Random seeded with 5, so every run serves the same bytes and a download can be
     * compared byte for byte.
     */
    private final byte[] body = new byte[5000];
    /**
     * connected opens once the slow response has flushed its first MiB; release holds the slow
     * handler until the cancel test or tearDown opens it.
     */
    private final CountDownLatch connected = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Called first too, so a test starts with no services and no maps registered.
        stopServices();
        new java.util.Random(5).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A slow reply declares 4 << 20 = 4194304 bytes, sent as 1 << 20 = 1048576 before the
            // pause and 3 << 20 = 3145728 after, which adds up to the declared length.
            exchange.sendResponseHeaders(200, slow ? 4 << 20 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    out.write(new byte[1 << 20]);
                    out.flush();
                    connected.countDown();
                    // Blocks the server's handler thread while the client keeps the connection
                    // open.
                    release.await();
                    out.write(new byte[3 << 20]);
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent's categories must all be listed in the filter, so a broadcast that carries the
        // default category matches only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened before the server stops, so a slow handler still waiting on it can finish.
        release.countDown();
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService newService() {
        // Only create is run, not a start, so each test feeds intents itself through send.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /** The system ending the process: services destroyed, no maps registered. */
    private void stopServices() {
        for (ServiceController<AudioCacheService> c : services) c.destroy();
        services.clear();
        AudioCacheService.setCacheMap(CURRENT, null);
        AudioCacheService.setCacheMap(OLD, null);
    }

    private void send(AudioCacheService s, String action, String uri) {
        // The action and the FROM_URI extra are the only parts the service reads here; flags 0 and
        // start id 1 are passed as a first start.
        Intent i = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        s.onStartCommand(i.putExtra(P + "extra.FROM_URI", uri), 0, 1);
        // Idling the main looper delivers what onStartCommand posted, including local broadcasts,
        // before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Runs each service the code started (downloader, loader, saver, updater) as the system would. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Each pending service intent is built by class name and run through create, handleIntent
        // and destroy; the looper is idled after each, and services started while one ran are
        // picked up by later rounds until none are left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildIntentService(c, i).create().handleIntent().destroy();
        }
    }

    private Intent last(String action) {
        // Searches from the newest, so with repeated actions the latest broadcast wins; returns
        // null when none matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().endsWith(action)) return sent.get(i);
        }
        return null;
    }

    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        // Collects the STATUS extra of each STATUS_CHANGE broadcast in the order they came.
        for (Intent i : sent) if (i.getAction().endsWith("STATUS_CHANGE")) list.add(i.getStringExtra(P + "extra.STATUS"));
        return list;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to five seconds, failing once the deadline passes, and idles the
        // main looper each round so work posted from other threads is run.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadIsCachedThenAlreadyInCacheThenDeleted() throws Exception {
        AudioCacheService s = newService();
        String uri = url("track.mp3");
        send(s, "DOWNLOAD", uri);
        runStarted();
        CacheItem item = s.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(s.isCached(uri));
        // The cached file keeps the URI's extension.
        assertTrue(item.path.endsWith(".mp3"));
        assertEquals(item.path, s.getCachedFilePath(item.fileName));
        assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(item.path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // A download reports three statuses in order: QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(shadowOf(s).isForegroundStopped());

        // A second request for a cached URI starts no service and answers at once with
        // ALREADY_IN_CACHE and the same path.
        send(s, "DOWNLOAD", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(item.path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(s).isForegroundStopped());

        send(s, "DELETE", uri);
        // Deletion ends on another thread, so the test waits for its broadcast; afterwards the
        // entry is READY and no longer cached.
        until(() -> last("DELETED") != null);
        assertFalse(new File(item.path).exists());
        assertFalse(s.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, s.getCacheItem(uri).state);
    }

    @Test
    public void autoplayLeavesAQueuedItemNotCachedAndARefusedDownloadEndsTheForeground() throws Exception {
        AudioCacheService s = newService();
        String uri = url("q.mp3");
        send(s, "DOWNLOAD", uri);
        // Autoplay can be set on a queued item, and the item still counts as not cached.
        s.setItemAutoplay(uri, true);
        assertTrue(s.getCacheItem(uri).autoplay);
        assertFalse(s.isCached(uri));
        // a request that can't start a download ends the foreground it started
        assertFalse(s.downloadFile("", false, false, null));
        // The queued download still runs to the end afterwards.
        runStarted();
        assertTrue(s.isCached(uri));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void firstCacheFileTakesInTheEntriesMadeBeforeIt() throws Exception {
        AudioCacheService a = newService();
        // Choosing a cache file before any work makes later saves go to CURRENT.
        a.setCurrentCacheFile(CURRENT);
        String saved = url("saved.mp3"), early = url("early.mp3");
        send(a, "DOWNLOAD", saved);
        runStarted();
        send(a, "SAVE_CACHE", null);
        runStarted();
        // Ends the first process after the save has written CURRENT.
        stopServices();

        AudioCacheService b = newService();
        // This download happens before any cache file is chosen.
        send(b, "DOWNLOAD", early);
        runStarted();
        // Choosing CURRENT now starts a load, and the loaded entries are added to the one made
        // before it, so both URIs are cached.
        b.setCurrentCacheFile(CURRENT);
        runStarted();
        assertTrue(b.isCached(saved));
        assertTrue(b.isCached(early));
    }

    @Test
    public void savedCacheIsRestoredByTheNextProcess() throws Exception {
        AudioCacheService a = newService();
        a.setCurrentCacheFile(CURRENT);
        String uri = url("a.mp3");
        send(a, "DOWNLOAD", uri);
        runStarted();
        // Progress 42 is saved with the entry and must come back unchanged.
        a.updateProgress(uri, 42);
        send(a, "SAVE_CACHE", null);
        runStarted();
        // The SAVED broadcast names the cache file it wrote.
        assertEquals(CURRENT, last("SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = a.getCachePath(uri);
        stopServices();

        AudioCacheService b = newService();
        // The new process only chooses the file; the load it starts restores state, path and
        // progress.
        b.setCurrentCacheFile(CURRENT);
        runStarted();
        assertNotNull(last("LOADED"));
        CacheItem item = b.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(b.isCached(uri));
        assertEquals(path, item.path);
        assertEquals(42, item.progress);
    }

    @Test
    public void olderCacheFileIsMergedOnceAndItsDuplicateFileDeleted() throws Exception {
        String both = url("both.mp3"), old = url("old.ogg");
        AudioCacheService a = newService();
        // The first process downloads both URIs under the older cache file.
        a.setCurrentCacheFile(OLD);
        send(a, "DOWNLOAD", both);
        send(a, "DOWNLOAD", old);
        runStarted();
        String oldPath = a.getCachePath(both);
        stopServices();

        AudioCacheService b = newService();
        b.setCurrentCacheFile(CURRENT);
        // The new process downloads one of the same URIs again under CURRENT, so that URI has two
        // files.
        send(b, "DOWNLOAD", both);
        runStarted();
        String newPath = b.getCachePath(both);
        // Merging the older file keeps the CURRENT path of the shared URI, deletes the older copy
        // with a DELETED broadcast carrying its path, takes in the entry found only there, and
        // removes the older cache file.
        b.loadIfNotFound(OLD);
        runStarted();
        until(() -> last("DELETED") != null && !app.getFileStreamPath(OLD).exists());
        assertEquals(oldPath, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(oldPath).exists());
        assertEquals(newPath, b.getCachePath(both));
        assertTrue(new File(newPath).exists());
        assertTrue(b.isCached(old));
        // A second merge finds the older file gone and starts no service.
        b.loadIfNotFound(OLD);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedAfterItsCacheFileWasLeftIsWrittenToThatFile() throws Exception {
        AudioCacheService s = newService();
        s.setCurrentCacheFile(OLD);
        String uri = url("u.mp3");
        send(s, "DOWNLOAD", uri);
        // The cache file changes while the download is still queued.
        s.setCurrentCacheFile(CURRENT);
        runStarted();
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The finished download is broadcast but not entered into CURRENT, which is now chosen.
        assertFalse(s.isCached(uri));
        assertTrue(shadowOf(s).isForegroundStopped());
        stopServices();

        AudioCacheService b = newService();
        // Loading the older file in a new process shows the download was recorded there.
        b.setCurrentCacheFile(OLD);
        runStarted();
        assertTrue(b.isCached(uri));
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutItsFile() throws Exception {
        AudioCacheService s = newService();
        String uri = url("slow.mp3");
        // The /slow path makes the server stall after the first MiB, so the download can be
        // cancelled mid-way.
        send(s, "DOWNLOAD", uri);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The download runs on its own thread; the service's worker looper, busy with it on a
        // device, is paused so the CANCEL intent queues behind it.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waits for the first MiB to leave the server before cancelling.
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        until(() -> s.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        s.cancelDownload(uri);
        // The CANCEL intent that cancelDownload started is handed to the running downloader as
        // start id 2, queuing behind the paused download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the download reach its end, so the worker thread can finish
        // and be joined.
        release.countDown();
        worker.join(5000);
        ShadowLooper.idleMainLooper();
        // The entry ends CANCELLED, its partial file is gone, the URI is not cached, and the
        // foreground has ended.
        assertEquals(CacheItem.CacheState.CANCELLED, s.getCacheItem(uri).state);
        assertFalse(new File(s.getCachePath(uri)).exists());
        assertFalse(s.isCached(uri));
        assertTrue(shadowOf(s).isForegroundStopped());
    }
}
