/*
 * Holds a playlist's tracks and its current index, and finds the next or previous track in
 * sequential or shuffled order under the repeat modes. PlaylistExpander builds a Playlist from
 * resource string arrays, replacing each podcast entry with the episodes read from its RSS feed.
 * PlaylistLoader writes a Playlist as JSON, with the time of saving, to a private app file and
 * parses it back. The expander and the loader each keep a small state machine in which CANCELLED,
 * which may be set from another thread, is never overwritten, so a cancelled run never reports
 * success. The shuffled play order is not saved: it is rebuilt on first use, starting at the
 * current track.
 */
package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index. In SHUFFLE order the tracks keep their places
 * and a shuffled play order decides what comes next.
 */
public class Playlist {

    public enum PlaylistOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a next or previous asked for by the user, COMPLETION the end of a track.
     */
    public enum PlaylistTrigger {
        MANUAL, COMPLETION
    }

    /**
     * AUTOMATIC: the playlist is built by the app from its resources.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    // Track types of the resource arrays.
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PODCAST = "podcast";

    private static final String TAG = "Playlist";
    /**
     * One Random is shared by the shuffles of every playlist.
     */
    private static final Random random = new Random();

    /**
     * The playlist key, "folder/name": its folder part names the asset folder of its tracks.
     */
    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String artist;
    public String album;
    public String genre;
    /**
     * Set from id in the constructor: the text before the first slash, or empty.
     */
    public String folder;
    public String className;
    public PlaylistSource source;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a loaded playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is chosen; setCurrentIndex ignores indexes outside the list.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order: positions of items. Made by shuffle().
     */
    private List<Integer> shuffleOrder;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        // Example: id "rock/best" gives folder "rock", while "best", "/best" (slash at 0) and a
        // null id all give "".
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * True when a track type names a podcast feed with a URL: such a playlist is expanded by a
     * playlist manager and kept in a file.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Stops at the shorter array, so a type with no file entry is never counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings the playing service's playlist back to a valid current index before callers trust
     * it: an index past the end, after its tracks changed, moves to the last track.
     */
    public static void validate() {
        // Acts only on the playlist of the service reached through the static
        // AudioService.instance; with no service or no playlist nothing changes.
        AudioService service = AudioService.instance;
        Playlist playlist = service != null ? service.getPlaylist() : null;
        // Only a too-high index is clamped: with 5 tracks, index 7 becomes 4, and an emptied list
        // gives -1. An index of -1 is left alone.
        if (playlist != null && playlist.currentIndex >= playlist.items.size()) {
            playlist.currentIndex = playlist.items.size() - 1;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it. Past the last track
     * the list starts again unless repeat is OFF, when the index stays and false is returned.
     */
    public boolean advance(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, the first place of the play order is taken: position 0, or in
        // SHUFFLE the first entry of the shuffled order.
        if (currentIndex == -1) {
            currentIndex = positionAt(0);
            return true;
        }
        // ONE_TRACK holds the track only at COMPLETION; a MANUAL next moves on, and because
        // ONE_TRACK is not OFF it also wraps at the end.
        if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Steps through places of the play order, not positions: in SHUFFLE with order [2, 0, 3,
        // 1] and current track 0, place 1 + 1 = 2 gives track 3.
        int next = orderOf(currentIndex) + 1;
        // Example with 3 tracks at place 2: OFF returns false and keeps the index, while ONE_TRACK
        // (manual) and ALL_TRACKS wrap to place 0.
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = positionAt(next);
        return true;
    }

    /**
     * Moves to the track before the current one, wrapping to the last unless repeat is OFF.
     */
    public boolean previous() {
        // There is nothing to go back from until a track has been chosen.
        if (items.isEmpty() || currentIndex == -1) {
            return false;
        }
        int prev = orderOf(currentIndex) - 1;
        // At the first place OFF stops and every other mode wraps to the last place: with 3 tracks
        // in SEQUENTIAL, index 0 becomes 2.
        if (prev < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            prev = items.size() - 1;
        }
        currentIndex = positionAt(prev);
        return true;
    }

    /**
     * Makes a new shuffled play order that starts with the current track.
     */
    public void shuffle() {
        // The positions other than the current one are shuffled, then the current one is put in
        // front. With 4 tracks and current 2 the order is 2 followed by 0, 1 and 3 in random
        // order; with no current track all positions are shuffled.
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, random);
        if (currentIndex != -1) {
            positions.add(0, currentIndex);
        }
        shuffleOrder = positions;
    }

    /**
     * The order is built lazily when it is missing or its length no longer matches the track
     * count, so adding or removing tracks rebuilds it around the current track. In SEQUENTIAL
     * order it is left untouched.
     */
    private boolean shuffled() {
        if (order != PlaylistOrder.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    // The place of an item in the play order.
    private int orderOf(int position) {
        // A shuffled order of matching length holds each position exactly once, so any valid
        // position is found; indexOf searches it linearly.
        return shuffled() ? shuffleOrder.indexOf(position) : position;
    }

    // The item at a place of the play order.
    private int positionAt(int place) {
        return shuffled() ? shuffleOrder.get(place) : place;
    }

    /**
     * The same playlist: the same key, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, so a playlist built without a key is not the same as any
        // playlist, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same places.
     */
    public boolean isEqualTo(Object other) {
        // Identity is checked first, so a playlist without a key still equals itself here.
        return other == this || (other instanceof Playlist && isSameAs((Playlist) other) && hasSameItems((Playlist) other));
    }

    public boolean hasSameItems(Playlist other) {
        // Tracks are compared place by place with AudioItem.isSameAs, so the same tracks in
        // another order don't match.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so unset fields are absent from the
        // file and come back as null through optString.
        json.put("id", id).put("title", title).put("author", author).put("description", description)
                .put("imageUrl", imageUrl).put("link", link).put("artist", artist).put("album", album)
                .put("genre", genre).put("className", className).put("order", order.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        if (source != null) {
            json.put("source", source.name());
        }
        // Each track's source must be set, since its name is written. The shuffled order is not
        // written.
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("source", item.source.name()));
        }
        return json.put("items", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // id, order, repeatMode, items, and each item's uri and source are required: getString
        // throws JSONException when one is missing, and the loader reports that as an IOException.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.genre = json.optString("genre", null);
        playlist.className = json.optString("className", null);
        // Enum constants are stored by name, so a name that no constant has makes valueOf throw
        // IllegalArgumentException.
        playlist.order = PlaylistOrder.valueOf(json.getString("order"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        if (json.has("source")) {
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
        }
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title", null),
                    itemJson.optString("description", null), AudioItem.Source.valueOf(itemJson.getString("source")));
            item.artist = itemJson.optString("artist", null);
            item.album = itemJson.optString("album", null);
            item.year = itemJson.optString("year", null);
            playlist.items.add(item);
        }
        // A saved index outside the loaded tracks falls back to 0, or to -1 when there are no
        // tracks: a saved 5 with 3 tracks gives 0.
        playlist.currentIndex = playlist.isValidIndex(json.getInt("currentIndex")) ? json.getInt("currentIndex")
                : (array.length() > 0 ? 0 : -1);
        return playlist;
    }

    /**
     * Reads to the end in 8 KiB chunks and closes the stream even when reading fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from the four track arrays. A podcast entry is read from its feed over
     * HTTP and its episodes take its place; a feed that can't be read adds nothing.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until expand starts, RUNNING during it and DONE at its end; cancel() may set
         * CANCELLED at any point, and nothing moves out of it.
         */
        enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String playlistKey;
        public PlaylistSource source;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String artist;
        public String album;
        public String genre;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so the loops in expand and readFeed see a cancel from another thread at their
         * next check.
         */
        private volatile State state = State.PENDING;

        /**
         * A playlist of the app, titled with the app's name.
         */
        public PlaylistExpander(Context context) {
            // playlistKey stays null here, so the built playlist has folder "" and isSameAs
            // matches nothing.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            // The arrays are passed as files, titles, descriptions, types: expand takes the types
            // last, unlike the parameters here.
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(trackTypesArrayId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The check and the switch to RUNNING happen together under the lock, so a cancel
            // before this point makes expand return without touching items.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return this;
                }
                state = State.RUNNING;
            }
            // Cleared so that a second expand starts over instead of appending.
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Missing entries take defaults: no type means an asset, and no title or
                // description means an empty string.
                String type = i < trackTypes.length ? trackTypes[i] : TYPE_ASSET;
                if (TYPE_PODCAST.equals(type)) {
                    readFeed(files[i]);
                    continue;
                }
                AudioItem.Source itemSource;
                if (TYPE_STREAM.equals(type)) {
                    itemSource = AudioItem.Source.LIVE;
                } else if (TYPE_FILE.equals(type)) {
                    // Any file starting with "http", https included, becomes REMOTE and other file
                    // paths are local; unknown types are assets.
                    itemSource = files[i].startsWith("http") ? AudioItem.Source.REMOTE : AudioItem.Source.FILE;
                } else {
                    itemSource = AudioItem.Source.ASSET;
                }
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", itemSource));
            }
            // Only a run still RUNNING ends DONE. A cancel during the loop keeps CANCELLED, so
            // getPlaylist returns null for the partial items.
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when expand did not finish.
         */
        public Playlist getPlaylist() {
            // build() skips this check and can be called in any state.
            return state == State.DONE ? build() : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistKey, title);
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.className = className;
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // The first track is made current, so the shuffled order built around it starts with
            // position 0.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        // Reads an RSS feed: its channel fills the fields still unset, each item with an
        // enclosure becomes a remote track.
        private void readFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // 15 s to connect and 15 s for each read; a timeout is an IOException and is
                // logged below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A non-200 answer is thrown as an IOException and caught below, so that feed adds
                // no tracks.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the stream.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null;
                String channelAuthor = null;
                // Null until the first <item> and again after each </item>; elements seen while it
                // is null are taken as channel elements.
                AudioItem episode = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            episode = new AudioItem("", "", "", AudioItem.Source.REMOTE);
                            // Channel author and title reach only the episodes that start after
                            // those elements; earlier episodes get null.
                            episode.artist = channelAuthor != null ? channelAuthor : channelTitle;
                            episode.album = channelTitle;
                        } else if ("enclosure".equals(name) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("url".equals(name) && episode == null && imageUrl == null) {
                            imageUrl = parser.nextText().trim();
                        } else if ("title".equals(name)) {
                            String text = parser.nextText().trim();
                            if (episode != null) {
                                episode.title = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(name)) {
                            String text = parser.nextText().trim();
                            if (episode != null) {
                                episode.description = text;
                            } else if (description == null) {
                                description = text;
                            }
                        } else if ("link".equals(name) && episode == null && link == null) {
                            link = parser.nextText().trim();
                        } else if ("author".equals(name) && episode == null) {
                            channelAuthor = parser.nextText().trim();
                        } else if ("pubDate".equals(name) && episode != null) {
                            // The year is the first standalone four-digit number in the text, or
                            // null when there is none.
                            Matcher year = Pattern.compile("\\b(\\d{4})\\b").matcher(parser.nextText());
                            episode.year = year.find() ? year.group(1) : null;
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An episode is kept at its closing tag only if an enclosure gave it a
                        // non-empty URL; episodes without one are dropped.
                        if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                    event = parser.next();
                }
                // Set only after a complete parse. On an error the author stays as it was, while
                // episodes already added remain.
                if (author == null) {
                    author = channelAuthor;
                }
            } catch (IOException | XmlPullParserException e) {
                // Errors are logged and swallowed, and expand goes on with the next entry.
                Log.w(TAG, "Unable to read the feed " + feedUrl + ": " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Saves a playlist with its time to the app's files and loads it back.
     */
    public static class PlaylistLoader {

        /**
         * begin and end move the loader between PENDING, RUNNING, DONE and FAILED. CANCELLED is
         * set by writing state directly, and neither begin nor end overwrites it.
         */
        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * May be set CANCELLED from another thread; a load or save then ends without success.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The "playlist" part of the loaded file, kept as JSON; getPlaylist parses it on request.
         */
        private JSONObject content;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, content
         * that is not a saved playlist an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without reading and without an exception,
            // leaving content null.
            if (!begin()) {
                return;
            }
            try {
                // readAll closes the file stream. The file must hold UTF-8 JSON with a "timestamp"
                // number and a "playlist" object.
                JSONObject json = new JSONObject(new String(readAll(context.openFileInput(filename)), "UTF-8"));
                timestamp = json.getLong("timestamp");
                content = json.getJSONObject("playlist");
                // If a cancel came during the read, end keeps CANCELLED, although timestamp and
                // content are already set.
                end(State.DONE);
            } catch (JSONException e) {
                end(State.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Null before a successful load; each call parses content again and returns a
                // separate Playlist.
                return content != null ? fromJson(content) : null;
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                // The time of saving goes into the file but is not stored in timestamp.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(State.DONE);
            } catch (JSONException e) {
                end(State.FAILED);
                throw new IOException("Unable to write the playlist", e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        /**
         * Every state except CANCELLED, DONE and FAILED included, may start again, so one loader
         * can run more than once.
         */
        private synchronized boolean begin() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /**
         * A final state never replaces CANCELLED.
         */
        private synchronized void end(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
