/*
 * Robolectric tests that drive the Audio574448 screen through its views, context menu and options
 * menu, then check the screen, the AudioService player, saved preferences and files. The start
 * method registers the three bundled ogg sounds with the shadow media player and tag reader,
 * creates the ServiceHost, sets up the activity and then calls runStarted on the host. The helpers
 * click, contextItem and option each call services.runStarted() after acting, and trackInfo idles
 * the main looper until the track info dialog shows. The live stream test runs a local HttpServer,
 * and stopServer stops it after each test.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The screen as Android starts it, with the app's own services joined as the manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio574448Test {
    /**
     * Package prefix with its trailing dot; the screen's preferences file is this prefix plus
     * "AudioActivity".
     */
    private static final String PKG = "com.mivorio.dev800077.app907749.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost services;
    private ActivityController<Audio574448> controller;
    private Audio574448 screen;
    /**
     * Set only by the live stream test, so it stays null in every other test.
     */
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // The device's part: the player and the tag reader know the app's sounds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"chime", "bell", "beep"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio574448/" + name + ".ogg");
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Duration 1500 ms with no preparation delay; 1500 / 1000 gives 1 whole second, which
            // is why the play test expects "0:01".
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1500, 0));
            // Every one of the three sounds gets the same artist tag, which the asset track info
            // test expects to find in the title text.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            afd.close();
        }
        // The host is created before the activity is built, and runStarted is called after setup,
        // which leaves the test to start with the services idle.
        services = new ServiceHost();
        controller = Robolectric.buildActivity(Audio574448.class).setup();
        screen = controller.get();
        services.runStarted();
    }

    @After
    public void stopServer() {
        // Null in every test that made no server.
        if (server != null) {
            server.stop(0);
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        services.runStarted();
    }

    private RecyclerView rows() {
        // Under Robolectric a RecyclerView lays out no rows until it is measured and laid out, so
        // each call sizes it to 480 by 800 before children are read.
        RecyclerView rows = (RecyclerView) view(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    private String rowTitle(int position) {
        // The child index stands for the playlist position only because the four rows all fit from
        // the top of the 800-pixel list.
        return ((TextView) rows().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private void contextItem(int group, int position) {
        // The menu item's id carries the row position and its group id picks the action; the tests
        // use group 6 for track info, 1 for ringtone and 4 for share.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        services.runStarted();
    }

    private boolean option(int id) {
        // Returns whether the screen handled the item, so tests can assert that the share and
        // refresh items are consumed.
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        services.runStarted();
        return handled;
    }

    // Waits for the track info dialog that a metadata task opens when it ends.
    private View trackInfo() throws InterruptedException {
        // Up to 200 rounds of 20 ms, about four seconds, because the metadata task ends on another
        // thread and its result reaches the screen only when the main looper is idled.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requires both a cleared pendingItem and a showing AlertDialog before reading the
            // dialog.
            if (screen.pendingItem == null && dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A hidden view reads as an empty string, so a test can assert that a field is not shown,
        // as the asset test does for artist_text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void startShowsTheExpandedPlaylistAndIdleControls() {
        assertEquals("Sounds and Podcasts", screen.getSupportActionBar().getTitle());
        // The expanded playlist has four rows: three sounds, with the live stream last.
        assertEquals(4, rows().getChildCount());
        assertEquals("Chime", rowTitle(0));
        assertEquals("Live radio", rowTitle(3));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // The start found no saved playlist, expanded it from the resources and saved it.
        assertEquals(PlaylistStatus.SAVED, Audio574448_PlaylistManager.readStatus(screen));
        assertTrue(app.getFileStreamPath("Audio574448_playlist.json").exists());
    }

    @Test
    public void playPauseAndNextGoThroughTheBoundService() {
        // The same service instance is kept for the whole test, so each state read after a click
        // comes from it.
        AudioService player = services.get(AudioService.class);
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals("Bell", text(R.id.track_title));
        // After next, the second row is the one marked activated.
        assertTrue(rows().getChildAt(1).isActivated());

        // A tap on a row plays that row.
        rows().getChildAt(2).performClick();
        services.runStarted();
        assertEquals("Beep", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreSavedAndShown() {
        SharedPreferences prefs = app.getSharedPreferences(PKG + "AudioActivity", Activity.MODE_PRIVATE);
        // From the starting state one tap gives ONE_TRACK and a second gives ALL_TRACKS; each tap
        // is written to preferences straight away.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // The options menu sets OFF directly instead of stepping through the cycle.
        option(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        // A fresh menu is created and prepared so its checked states can only come from the saved
        // choices.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // A new screen starts with the saved choices.
        Audio574448 again = Robolectric.buildActivity(Audio574448.class).setup().get();
        services.runStarted();
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageButton) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, services.get(AudioService.class).getPlaylist().order);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        contextItem(6, 0);
        View info = trackInfo();
        // The tag reader's artist is joined to the title after a blank line, while the separate
        // artist field stays hidden.
        assertEquals("Chime\n\nMivorio", text(info, R.id.title_text));
        assertEquals("A rising chime", text(info, R.id.description_text));
        assertEquals("", text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        // A one-element array lets the server handler, a lambda, read the page after the test
        // changes it.
        final String[] page = {"3,1,7,100,12,128,Evening News"};
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html is served; StreamInfoTask builds that path from the stream's scheme, host
        // and port, so the "/live" path is never requested.
        server.createContext("/7.html", exchange -> {
            byte[] body = ("<html><body>" + page[0] + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream of the shipped playlist, at this test's server.
        Playlist playlist = Audio574448_PlaylistManager.getCurrentPlaylist();
        // Points the shipped live stream row at this test's server so its status page is fetched
        // here.
        playlist.getItem(3).uri = "http://localhost:" + server.getAddress().getPort() + "/live";

        contextItem(6, 3);
        View info = trackInfo();
        assertEquals("Live radio\n\nEvening News", text(info, R.id.title_text));
        // With the fields 3,1,7,100,12,128, listeners read "3 of 12" (current of unique), 1 makes
        // the stream online, 7 is the peak, 100 the maximum and 128 the bitrate.
        assertEquals("Stream is online\nListeners: 3 of 12\nPeak listeners: 7\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android at every show.
        screen.removeDialog(Audio574448.DIALOG_TRACK_INFO);

        // Six commas make exactly seven fields: every number is empty or 0, giving offline and 0
        // of 0, and the empty song title leaves the title as the row name alone.
        page[0] = ",0,,,,,";
        contextItem(6, 3);
        info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is offline\nListeners: 0 of 0"));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        // Mounted external storage and an errored write-settings mode make the screen ask for both
        // permissions in turn.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        // First the system's write-settings screen, granted there.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, granted.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The grant is delivered by hand with request code 1, after which the started services run
        // and a default ringtone is set.
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        services.runStarted();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // Before anything plays, sharing names the first row.
        assertTrue(option(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Chime", send.getStringExtra(Intent.EXTRA_TEXT));

        // Next then play moves the shared title to the second row.
        click(R.id.next);
        click(R.id.play);
        option(R.id.share);
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing a stream row from its context menu adds the row's URI after its title.
        contextItem(4, 3);
        assertEquals("Listening to Live radio http://localhost:8000/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void boundCacheIsSyncedWithItsFilesWhenTheScreenComesBack() throws Exception {
        // The cache entry points at a file that is never created, and its autoplay flag is set.
        AudioCacheService cache = services.get(AudioCacheService.class);
        String stream = "http://localhost:8000/live";
        cache.cache.setPath(stream, new File(app.getFilesDir(), "gone.mp3").getPath());
        cache.setItemAutoplay(stream, true);
        // Stopping and starting the screen brings it back to the bound cache service, which then
        // checks the entry's file.
        controller.stop().start();
        services.runStarted();
        // Polls up to 200 rounds of 20 ms because the check ends on another thread.
        for (int i = 0; i < 200 && cache.getCacheItem(stream).autoplay; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Its file is gone, so the cached copy may no longer play in place of the stream.
        assertFalse(cache.getCacheItem(stream).autoplay);
    }

    @Test
    public void refreshExpandsAndSavesThroughThePlaylistManager() {
        // Refresh must build a new Playlist object whose content equals the old one, keep the four
        // rows, and leave the status SAVED.
        Playlist before = Audio574448_PlaylistManager.getCurrentPlaylist();
        assertTrue(option(R.id.refresh));
        Playlist after = Audio574448_PlaylistManager.getCurrentPlaylist();
        assertTrue(after != before && after.isEqualTo(before));
        assertEquals(4, rows().getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio574448_PlaylistManager.readStatus(screen));
    }
}
