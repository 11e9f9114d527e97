/*
 * Checks Playlist through its expander and its navigation calls. A local HTTP server serves a
 * podcast RSS document so that feed entries can be expanded. Small playlists of numbered .ogg
 * files are stepped with advance and previous under each repeat mode, and a shuffled run is
 * checked against the same items. The steps helper records each move as the resulting index or -1,
 * so one list assertion traces a whole sequence. Each test builds its own playlist, so the tests
 * share no state.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev800077.app907749.Playlist.PlaylistTrigger;
import com.mivorio.dev800077.app907749.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist rules: feed expansion, next and previous for each repeat mode, shuffle.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The middle item has no enclosure, and the test expects it to be dropped. So this feed yields
     * two entries, One and Two, and the pubDate of One gives the year 2020.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Show</title><link>http://show.example/</link><description>About the show</description>"
            + "<author>Host</author><image><url>http://show.example/a.png</url></image>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://show.example/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes</title></item>"
            + "<item><title>Two</title><description>Second</description>"
            + "<enclosure url=\"http://show.example/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    @Test
    public void podcastEntriesBecomeTheFeedsEpisodes() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is then built from the port read
        // back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /feed.xml gets the RSS. Every other path, such as /gone.xml, gets a 404, which the
        // test expects to add no entries.
        server.createContext("/", exchange -> {
            boolean feed = exchange.getRequestURI().getPath().equals("/feed.xml");
            byte[] body = (feed ? RSS : "gone").getBytes("UTF-8");
            exchange.sendResponseHeaders(feed ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        Playlist p;
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("F/p", "P");
            p = expander.expand(new String[]{"a.ogg", url + "/feed.xml", url + "/gone.xml", "http://h.example/f.mp3"},
                    new String[]{"A", "Feed", "Gone", "F"}, new String[]{"", "", "", ""},
                    new String[]{"asset", "podcast", "podcast", "file"}).getPlaylist();
        } finally {
            // Stopped in finally so the port is released even if expand throws.
            server.stop(0);
        }
        // Four entries: the asset, the feed's two enclosures and the remote file. The 404 feed and
        // the item without an enclosure add none.
        assertEquals(4, p.size());
        assertEquals(AudioItem.Source.ASSET, p.getItem(0).source);
        AudioItem one = p.getItem(1);
        assertEquals(Arrays.asList("http://show.example/1.mp3", "One", "First", "2020", "Host", "Show", AudioItem.Source.REMOTE),
                Arrays.asList(one.uri, one.title, one.description, one.year, one.artist, one.album, one.source));
        assertEquals("http://show.example/2.mp3", p.getUri(2));
        assertEquals("Two", p.getItem(2).title);
        assertEquals(AudioItem.Source.REMOTE, p.getItem(3).source);
        // The channel's author, description, link and image URL end up on the playlist itself, not
        // on the items.
        assertEquals(Arrays.asList("Host", "About the show", "http://show.example/", "http://show.example/a.png"),
                Arrays.asList(p.author, p.description, p.link, p.imageUrl));
    }

    /**
     * Builds a playlist whose i-th item has URI, title and description i.ogg, for example 0.ogg to
     * 2.ogg for size 3, so indexes and URIs can be compared directly. No types are given.
     */
    private static Playlist playlist(int size, RepeatMode mode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".ogg";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("F/p", "P");
        expander.repeatMode = mode;
        return expander.expand(files, files, files, new String[0]).getPlaylist();
    }

    // Steps with advance (true) or previous (false) and gives the index after each, -1 when refused.
    private static List<Integer> steps(Playlist p, PlaylistTrigger trigger, boolean... forward) {
        List<Integer> indexes = new ArrayList<>();
        for (boolean f : forward) {
            boolean moved = f ? p.advance(trigger) : p.previous();
            indexes.add(moved ? p.getCurrentIndex() : -1);
        }
        return indexes;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(3, RepeatMode.OFF);
        // Trace from index 0: forward to 1 and 2, forward at the end refused, back to 1 and 0,
        // back at the start refused. A refused step leaves the index where it was.
        assertEquals(Arrays.asList(1, 2, -1, 1, 0, -1), steps(off, PlaylistTrigger.COMPLETION, true, true, true, false, false, false));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, RepeatMode.ONE_TRACK);
        // On completion, ONE_TRACK stays on index 0. Manual steps still move and wrap: 1, 2, then
        // 0, and previous from 0 goes to the last index, 2.
        assertEquals(Arrays.asList(0, 0), steps(one, PlaylistTrigger.COMPLETION, true, true));
        assertEquals(Arrays.asList(1, 2, 0, 2), steps(one, PlaylistTrigger.MANUAL, true, true, true, false));

        Playlist all = playlist(3, RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, then completions run 0, 1, 2 and
        // wrap to 0.
        assertEquals(Arrays.asList(2, 0, 1, 2, 0), steps(all, PlaylistTrigger.COMPLETION, false, true, true, true, true));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsThePositions() {
        Playlist p = playlist(6, RepeatMode.OFF);
        p.setCurrentIndex(3);
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        // From index 3 with repeat OFF, five advances visit the other five tracks and the sixth is
        // refused.
        List<Integer> order = steps(p, PlaylistTrigger.COMPLETION, true, true, true, true, true, true);
        assertEquals(-1, (int) order.remove(5));
        // Removing the refused -1 and putting the start index 3 in front gives the full play
        // order, which must hold each index exactly once.
        order.add(0, 3);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
        // Shuffle changes only the order of visits; item i is still i.ogg.
        for (int i = 0; i < 6; i++) {
            assertEquals(i + ".ogg", p.getUri(i));
        }
        // previous retraces the play history backwards, from order[4] down to order[0], and then
        // refuses at the start.
        for (int i = 4; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(order.get(i), (Integer) p.getCurrentIndex());
        }
        assertFalse(p.previous());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous at the first played track wraps to the last one played, and
        // advance returns to the first.
        assertEquals(Arrays.asList(order.get(5), order.get(0)), steps(p, PlaylistTrigger.MANUAL, false, true));
    }
}
