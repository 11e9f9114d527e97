/*
 * Runs StreamInfoTask and AssetMetadataTask on background threads and waits for their callbacks
 * through await. StreamInfoTask is pointed at a local HTTP server whose page text the test swaps
 * between requests. AssetMetadataTask gets asset descriptors whose tags are registered with the
 * shadow retriever. The tests check parsed fields, the joined now-playing text, and when the
 * shared empty result is returned.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile. Changing
     * it changes the next response.
     */
    private volatile String page;

    /**
     * Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
     * so a result posted to the main thread reaches got. Returns null if nothing arrives.
     */
    private static ItemResult await(ItemResult[] got) throws Exception {
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return got[0];
    }

    private ItemResult streamInfo(String uri) throws Exception {
        final ItemResult[] got = new ItemResult[1];
        new StreamInfoTask(r -> got[0] = r).execute(uri);
        return await(got);
    }

    @Test
    public void streamInfoReadsTheServers7Html() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The server answers only /7.html, while the stream URI's path is /;stream.mp3. So any
        // parsed result shows that the task fetched /7.html from the stream's host and port.
        server.createContext("/7.html", ex -> {
            byte[] b = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String uri = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // Fields in order: current listeners, online, peak, max, total, bitrate, then the
            // title, which keeps its own comma.
            page = "<html><body>12,1,40,100,33,128,Band, The - Song</body></html>";
            ItemResult r = streamInfo(uri);
            assertEquals("Band, The - Song", r.getNowPlaying());
            assertEquals(12, r.currentListeners);
            assertEquals(1, r.online);
            assertEquals(40, r.peakListeners);
            assertEquals(100, r.maxListeners);
            assertEquals(33, r.totalListeners);
            assertEquals(128, r.bitrate);

            // Empty numeric fields read as 0, and upper-case tags are accepted. This page still
            // yields a new result, not the shared empty one.
            page = "<HTML><body>,1,,,,,</body></HTML>";
            r = streamInfo(uri);
            assertNotSame(ItemResult.empty(), r);
            assertEquals("", r.getNowPlaying());
            assertEquals(1, r.online);
            assertEquals(0, r.currentListeners + r.peakListeners + r.maxListeners + r.totalListeners + r.bitrate);

            page = "<html><body>Not found, sorry</body></html>";
            // A body without the comma-separated fields gives the shared empty result.
            assertSame(ItemResult.empty(), streamInfo(uri));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the request fails and the task again gives the empty result.
        assertSame(ItemResult.empty(), streamInfo(uri));
    }

    @Test
    public void assetMetadataReadsTheAssetsTagsAndClosesIt() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio574448/chime.ogg");
        // The metadata is registered against the same descriptor, offset and length that the task
        // will use, so the shadow retriever finds it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        final ItemResult[] got = new ItemResult[1];
        new AssetMetadataTask(r -> got[0] = r).execute(afd);
        // Artist and year are joined with a comma and a space.
        assertEquals("Bells, 2001", await(got).getNowPlaying());
        // The descriptor is invalid afterwards, which shows the task closed it.
        assertFalse(afd.getFileDescriptor().valid());

        // No metadata is registered for this asset, so the task returns the shared empty result.
        AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio574448/bell.ogg");
        got[0] = null;
        new AssetMetadataTask(r -> got[0] = r).execute(untagged);
        assertSame(ItemResult.empty(), await(got));
    }
}
