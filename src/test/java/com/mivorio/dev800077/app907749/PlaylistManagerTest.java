/*
 * Tests the three playlist managers, one parameterized run per class name, by sending the intents
 * the screen sends. The constructor loads the manager class by reflection and derives its action
 * and broadcast prefix from the name. The manager's static current playlist is read and set
 * through reflective calls and is reset to null in setUp, so each test starts without one. run()
 * clears the recorded broadcasts, handles one intent and idles the main looper; assertResult then
 * checks the broadcast order and the status the manager left in its preferences.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The three playlist managers, driven through their intents as the screen sends them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each name selects both the class name_PlaylistManager and the action prefix used in the
        // intents.
        return Arrays.asList(new Object[][]{{"Audio477152"}, {"Audio574442"}, {"Audio574448"}});
    }

    /**
     * The extras share one prefix for all managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String X = "com.mivorio.dev800077.app907749.PlaylistManager.extra.";
    private static final String KEY = "Audio574448/playlist_907749_800077_574448";
    private static final String FILE = "Audio574448_playlist.json";
    /**
     * One day in milliseconds, passed as the maximum age of a loaded file.
     */
    private static final long DAY = 86400000L;

    private final String prefix;
    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name) throws Exception {
        prefix = "com.mivorio.dev800077.app907749." + name + ".PlaylistManager.";
        // The manager class is assumed to be an IntentService in this test's package.
        manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Playlist current() throws Exception {
        // Static methods are invoked with a null receiver.
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load() {
        return intent("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", DAY);
    }

    private void run(IntentServiceController<?> controller) {
        received.clear();
        controller.handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private String status() {
        // The preferences file is named by the manager prefix without its trailing dot.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    // The broadcasts of the last run, in order, and the status it left.
    private void assertResult(String status, String... broadcasts) {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // Keeps only the part after prefix plus "broadcast.", for example PLAYLIST_LOADED.
            actions.add(i.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        assertEquals(Arrays.asList(broadcasts), actions);
        assertEquals(status, status());
    }

    @Test
    public void expandFromResourcesSavesAndLoadReadsItBack() throws Exception {
        // As the screen does it: an empty playlist with the key, then EXPAND with the arrays.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
        empty.playlistKey = KEY;
        empty.className = Audio574448.class.getName();
        // Like the screen, the test installs an empty playlist that has only its key and class
        // name, so that EXPAND fills it from the arrays.
        setCurrent(empty.build());
        // A player waiting for this playlist (the screen's download-and-play) is handed the expansion.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // A PLAY that carries only a playlist id leaves the player waiting; the expansion is
        // expected to hand it the very same playlist object.
        player.onStartCommand(new Intent("com.mivorio.dev800077.app907749.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_ID", empty.className), 0, 1);
        // EXPAND gets the four track arrays as resource ids, plus the file name and
        // SAVE_AFTER_EXPANDING, so it broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        run(Robolectric.buildIntentService(manager, intent("EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio574448_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio574448_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio574448_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio574448_track_types)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)).create());
        assertResult("SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(KEY, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FILE, received.get(1).getStringExtra(X + "FILENAME"));
        // The feed on the unreachable media server adds nothing: the three assets and the stream.
        Playlist expanded = current();
        assertEquals(4, expanded.size());
        assertEquals("Audio574448", expanded.folder);
        assertEquals("chime.ogg", expanded.getUri(0));
        assertEquals(AudioItem.Source.ASSET, expanded.getItem(2).source);
        assertEquals("http://localhost:8000/live", expanded.getUri(3));
        assertSame(expanded, player.getPlaylist());

        // Clearing the current playlist forces LOAD to read the saved file back.
        setCurrent(null);
        run(Robolectric.buildIntentService(manager, load()).create());
        // A file just written is within the one-day age, so the status is FRESH.
        assertResult("FRESH", "PLAYLIST_LOADED");
        assertEquals(KEY, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FILE, received.get(0).getStringExtra(X + "FILENAME"));
        Playlist loaded = current();
        // The loaded copy is a different object, so it is compared by content, along with fields
        // only the file carries back: the live source, a description and index 0.
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(AudioItem.Source.LIVE, loaded.getItem(3).source);
        assertEquals("A single bell stroke", loaded.getItem(1).description);
        assertEquals(0, loaded.getCurrentIndex());
    }

    private void assertNotLoaded(String content, String status) throws Exception {
        // A null content leaves no file to read, which gives NOT_FOUND.
        if (content != null) {
            FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
            out.write(content.getBytes("UTF-8"));
            out.close();
        }
        run(Robolectric.buildIntentService(manager, load()).create());
        assertResult(status, "PLAYLIST_NOT_LOADED");
        assertEquals(status, received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(FILE, received.get(0).getStringExtra(X + "FILENAME"));
        assertNull(current());
    }

    @Test
    public void loadOfMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        assertNotLoaded(null, "NOT_FOUND");
        // The timestamp is a day and a minute old, older than the one-day maximum, so the file is
        // STALE.
        assertNotLoaded("{\"timestamp\":" + (System.currentTimeMillis() - DAY - 60000) + ",\"playlist\":{}}", "STALE");
        // A file with no timestamp is expected to be reported as ERROR_LOADING.
        assertNotLoaded("{\"playlist\":{}}", "ERROR_LOADING");
    }

    @Test
    public void cancelledLoadDropsThePlaylist() throws Exception {
        // A valid saved file, so that only the cancel can keep the load from succeeding.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(KEY, "T").build()).save(app, FILE);
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, load()).create();
        // CANCEL reaches the manager through onStartCommand before the queued LOAD is handled; the
        // load is then expected to end with ERROR and leave no playlist.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        run(controller);
        assertResult("CANCELLED_LOADING", "ERROR");
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(X + "STATUS"));
        assertNull(current());
    }

    @Test
    public void expandCancelledBeforeItRunsEndsCancelled() throws Exception {
        setCurrent(new Playlist.PlaylistExpander(KEY, "T").build());
        // EXPAND is sent with no extras because the cancel that comes first is expected to stop it
        // before it reads any.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent("EXPAND")).create();
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        run(controller);
        assertResult("CANCELLED_EXPANDING", "ERROR");
    }
}
