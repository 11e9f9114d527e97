/*
 * Robolectric tests that drive AudioService and SoundboardService through start intents, as the
 * app's screens send them, and check the results through broadcasts and getters. setUp registers
 * the two asset tracks with ShadowMediaPlayer so playback can be timed on the looper clock. It
 * also registers a local receiver that turns every broadcast into one string in events. Each test
 * first calls service(), which stores the controller that send() later uses; play() then advances
 * the clock so tracks run to their end. states() reduces events to the player state names.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Ends with a dot so that action, extra and class names can be written as PKG plus a suffix.
     */
    private static final String PKG = "com.mivorio.dev800077.app907749.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order, with state names, now-playing titles and error
     * messages mixed together; tests compare it whole or through states().
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the controller of the service built most recently; send() starts commands through it,
     * whatever service argument it is given.
     */
    private ServiceController<? extends AudioService> controller;

    @Before
    public void setUp() throws Exception {
        // The device's part: the player knows the two assets (by their place in the apk) and
        // their lengths, chime 1 s and bell 2 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"chime", "bell"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio574448/" + name + ".ogg");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new ShadowMediaPlayer.MediaInfo(name.equals("chime") ? 1000 : 2000, 0));
            afd.close();
        }
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + "broadcast.ERROR");
        // A filter without the default category rejects any intent that carries a category, so
        // adding it lets broadcasts sent with that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Chooses the extra by the action's ending: STATE for state changes, ERROR_MESSAGE
                // for errors, and NOW_PLAYING_TEXT otherwise; String.valueOf records a missing
                // extra as "null" rather than failing.
                events.add(String.valueOf(extras.get(PKG + (intent.getAction().endsWith("STATE_CHANGED") ? "extra.STATE"
                        : intent.getAction().endsWith("ERROR") ? "extra.ERROR_MESSAGE" : "extra.NOW_PLAYING_TEXT"))));
            }
        }, filter);
    }

    /**
     * Builds the two-track playlist, chime then bell, as assets; the four arrays passed to expand
     * are matched by index (files, titles, empty descriptions, types).
     */
    private static Playlist playlist(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio574448/test", "Test");
        expander.repeatMode = mode;
        expander.className = PKG + "Audio574448";
        return expander.expand(new String[]{"chime.ogg", "bell.ogg"}, new String[]{"Chime", "Bell"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).getPlaylist();
    }

    /**
     * Creates the service, keeps its controller for send(), and gives it the playlist before any
     * command arrives; a null playlist leaves the service to obtain one itself.
     */
    private <T extends AudioService> T service(Class<T> type, Playlist playlist) {
        ServiceController<T> created = Robolectric.buildService(type).create();
        controller = created;
        created.get().setPlaylist(playlist);
        return created.get();
    }

    private void send(AudioService service, Intent intent) {
        // Every command reuses start id 1; idling the main looper afterwards lets posted work and
        // broadcasts finish before the test asserts.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void send(AudioService service, String action, int track) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(PKG + "extra.TRACK_INDEX", track);
        send(service, intent);
    }

    /**
     * ShadowMediaPlayer positions follow the looper clock, so play(1000) runs the 1000 ms chime to
     * its completion.
     */
    private static void play(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>(events);
        // retainAll keeps the order and any repeats of the state names and drops the titles.
        states.retainAll(Arrays.asList("Stopped", "Preparing", "Playing", "Paused"));
        return states;
    }

    @Test
    public void playsThePlaylistOnByRepeatMode() {
        AudioService service = service(AudioService.class, playlist(Playlist.RepeatMode.OFF));
        send(service, PKG + "audio.action.PLAY", 0);
        // PLAY of track 0 is expected to broadcast Preparing, then the title, then Playing.
        assertEquals(Arrays.asList("Preparing", "Chime", "Playing"), events);
        assertEquals(1000, service.getDuration());
        // Trace with repeat OFF: after 1000 ms the chime ends and the bell (2000 ms) starts; after
        // another 2000 ms the last track ends, giving Stopped and a position of -1.
        play(1000);
        assertEquals("Bell", service.getTitle());
        assertEquals(2000, service.getDuration());
        play(2000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
        assertEquals(-1, service.getPosition());

        // At the end of the last track: ONE_TRACK plays it again, ALL_TRACKS the first.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS}) {
            service = service(AudioService.class, playlist(mode));
            // Starts at index 1, the last track, so the 2000 ms that follow reach the end of the
            // list.
            send(service, PKG + "audio.action.PLAY", 1);
            play(2000);
            // ONE_TRACK is expected to restart the bell and ALL_TRACKS to wrap around to the
            // chime; either way the player stays Playing.
            assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? "Bell" : "Chime", service.getTitle());
            assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        }
    }

    @Test
    public void pauseKeepsThePlaceAndStopUnloads() {
        AudioService service = service(AudioService.class, playlist(Playlist.RepeatMode.OFF));
        send(service, PKG + "audio.action.PLAY", 0);
        play(300);
        send(service, new Intent(PKG + "audio.action.PAUSE"));
        // While paused, the extra 500 ms must not move the position away from 300.
        play(500);
        assertEquals(300, service.getPosition());
        // The play button sends PLAY for the current track: it resumes where it paused.
        send(service, PKG + "audio.action.PLAY", 0);
        // PLAY with the paused track's index resumes at 300 instead of restarting at 0.
        assertEquals(300, service.getPosition());
        send(service, new Intent(PKG + "audio.action.STOP"));
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals(-1, service.getPosition());
        // After STOP both getters report -1, since nothing is loaded.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void soundboardRestartsOnPlayAndPausesWhenNoisy() {
        SoundboardService service = service(SoundboardService.class, playlist(Playlist.RepeatMode.OFF));
        // SoundboardService takes actions under its own soundboard prefix.
        send(service, PKG + "soundboard.action.PLAY", 0);
        play(400);
        assertEquals(400, service.getPosition());
        send(service, PKG + "soundboard.action.PLAY", 0);
        // Unlike AudioService, a PLAY of the track already playing restarts it from 0.
        assertEquals(0, service.getPosition());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Becoming noisy is a system broadcast, so it is sent through the application context
        // rather than the local broadcast manager.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states());
    }

    @Test
    public void focusLossPausesAndOnlyThatPauseResumesOnGain() {
        AudioService service = service(AudioService.class, playlist(Playlist.RepeatMode.OFF));
        send(service, PKG + "audio.action.PLAY", 0);
        // The listener on the service's last focus request stands in for the system: calling it is
        // how focus changes reach the service.
        AudioManager.OnAudioFocusChangeListener system = shadowOf(app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A user PAUSE while focus is lost marks the pause as the user's own, so the following
        // GAIN is expected to leave the player Paused.
        send(service, new Intent(PKG + "audio.action.PAUSE"));
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylist() throws Exception {
        // The screen's download-and-play intent, sent to a service holding no playlist.
        AudioService service = service(AudioService.class, null);
        // The intent names the playlist to wait for, the manager's action prefix, the title to
        // show, and a pending intent that starts the manager's load.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", PKG + "Audio574448");
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio574448_PlaylistManager.getActionPrefix());
        play.putExtra(PKG + "extra.TITLE", "Bell");
        Intent load = Audio574448_PlaylistManager.createLoadIntent(app, "Audio574448_playlist.json");
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // No playlist file: the manager can't load it, and the play is given up.
        send(service, play);
        // Robolectric only records started services, so the load intent the player fired is taken
        // from the queue and run by hand.
        load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio574448_PlaylistManager.class, load).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // The title is broadcast first; the failed load then yields the no-playlist error string
        // and nothing plays.
        assertEquals(Arrays.asList("Bell", app.getString(R.string.error_no_playlist)), events);

        events.clear();
        // Saving the playlist file lets the second load succeed, after which the player is
        // expected to start track 1, the 2000 ms bell.
        new Playlist.PlaylistLoader(playlist(Playlist.RepeatMode.OFF)).save(app, "Audio574448_playlist.json");
        send(service, play);
        Robolectric.buildIntentService(Audio574448_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Bell", "Preparing", "Bell", "Playing"), events);
        assertEquals(2000, service.getDuration());
    }
}
