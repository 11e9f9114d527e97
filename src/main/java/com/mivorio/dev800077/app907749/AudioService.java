package com.mivorio.dev800077.app907749;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the items of a playlist with one MediaPlayer, moves on through the playlist
 * when a track completes, holds audio focus while it plays and shows a foreground notification.
 * The screen binds it, hands it its playlist and sends it the action intents handled in
 * onStartCommand; the service reports its state back with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        NO_FOCUS, FOCUSED
    }

    /**
     * The running instance, which onPlaylistLoaded and onPlaylistExpanded hand playlists to.
     */
    static AudioService instance;

    /**
     * The playlist index a PLAY without a TRACK_INDEX extra plays.
     */
    public int startIndex;
    PlayerState playerState = PlayerState.Stopped;
    PlaybackController playbackController;
    AudioFocusHelper audioFocusHelper;
    FocusState focusState = FocusState.NO_FOCUS;

    private static final int NOTIFICATION_ID = 4;
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item last given to the player; null while stopped.
     */
    private AudioItem currentItem;
    private LocalBroadcastManager broadcaster;
    private AudioFocusRequest focusRequest;
    /**
     * A PLAY whose playlist is not the service's one waits here, startPlaying set, until the
     * playlist manager has loaded that playlist. The receiver hears the manager fail to.
     */
    private boolean startPlaying;
    private Intent waitingPlay;
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * Called by the playlist managers, on their worker thread, with a playlist they loaded: a PLAY
     * waiting for that playlist (same className) plays it, on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.isWaitingFor(playlist.className)) {
                    Intent intent = service.waitingPlay;
                    service.setPlaylist(playlist);
                    service.play(intent);
                }
            }
        });
    }

    /**
     * Called by the playlist managers, on their worker thread, with the playlist they expanded: a
     * PLAY waiting for that playlist plays it, as a loaded one.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    int getPlayerType() {
        return 0;
    }

    public String getPlayAction() {
        return "com.mivorio.dev800077.app907749.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev800077.app907749.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev800077.app907749.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev800077.app907749.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev800077.app907749.audio.action.REWIND";
    }

    public String getNextAction() {
        return "com.mivorio.dev800077.app907749.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.mivorio.dev800077.app907749.audio.action.PREV";
    }

    // region Hooks

    /**
     * A new source was given to the player.
     */
    protected void onSourceChanged(String source) {
        broadcast(new Intent("com.mivorio.dev800077.app907749.broadcast.TRACK_CHANGED"));
    }

    /**
     * The source is prepared: playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        setPlayerState(PlayerState.Playing);
        onPlayerPrepared();
        updateNotification(getPlayingText());
        startPlayer();
    }

    /**
     * The player was moved to a position.
     */
    protected void onPositionChanged(String source, long position) {
        Intent intent = new Intent("com.mivorio.dev800077.app907749.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev800077.app907749.extra.SEEK_POSITION", (int) position);
        broadcast(intent);
    }

    // The four below are for subclasses; the service itself does its work around them.

    protected void onPlayerPrepared() {
    }

    protected void onPlayerStopped() {
    }

    protected void onPlayerPaused() {
    }

    protected void onPlayerCompleted() {
    }

    // endregion

    /**
     * Plays the playlist item at TRACK_INDEX (startIndex without it). The item already in the
     * player is not reloaded: a paused one resumes, a playing or preparing one goes on. A PLAY
     * naming another playlist (PLAYLIST_ID) waits for that playlist to be loaded.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.className))) {
            waitForPlaylist(intent);
            return;
        }
        endWaiting();
        int index = intent.getIntExtra("com.mivorio.dev800077.app907749.extra.TRACK_INDEX", startIndex);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (playerState != PlayerState.Stopped && AudioItem.isSame(item, currentItem)) {
            if (playerState == PlayerState.Paused) {
                resume();
            }
        } else {
            playItem(item);
        }
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once: abandoning focus must pass the request that gained it.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // focusState changes only on success, so a failed request is tried again on the next play.
        if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getFocusType())
                : audioFocusHelper.requestFocus(getAudioFocusRequest()))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus()
                : audioFocusHelper.abandonFocus(getAudioFocusRequest()))) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        final String action = intent.getAction();
        if ("com.mivorio.dev800077.app907749.audio.action.PLAY".equals(action)) {
            play(intent);
        } else if ("com.mivorio.dev800077.app907749.audio.action.PAUSE".equals(action)) {
            pause(true);
        } else if ("com.mivorio.dev800077.app907749.audio.action.NEXT".equals(action)
                || "com.mivorio.dev800077.app907749.audio.action.SKIP".equals(action)) {
            skip();
        } else if ("com.mivorio.dev800077.app907749.audio.action.STOP".equals(action)) {
            stop();
        } else if ("com.mivorio.dev800077.app907749.audio.action.PREV".equals(action)
                || "com.mivorio.dev800077.app907749.audio.action.REWIND".equals(action)) {
            rewind();
        } else if ("com.mivorio.dev800077.app907749.audio.action.URL".equals(action)) {
            handleUrl(intent);
        } else if ("com.mivorio.dev800077.app907749.audio.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.mivorio.dev800077.app907749.audio.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }
        // START (the bind intent) and unrecognised actions do nothing.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayerCompleted();
                // The playlist moves on by its repeat mode only from its own current item (not
                // from a URL played alone); at its end, or without a next item, playing stops.
                if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem())
                        && playlist.advance(Playlist.PlaylistTrigger.COMPLETION)) {
                    playItem(playlist.getCurrentItem());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                sendError(getString(R.string.error_could_not_get_selected_item));
                return true;
            }
        });
        playbackController = new PlaybackController(player);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        endWaiting();
        if (playerState != PlayerState.Stopped) {
            stop();
        }
        player.release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Sets the state, in the playlist too, and broadcasts it.
     */
    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        playbackController.prepared = state == PlayerState.Playing || state == PlayerState.Paused;
        Intent intent = new Intent("com.mivorio.dev800077.app907749.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev800077.app907749.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev800077.app907749.extra.PLAYER_TYPE", getPlayerType());
        broadcast(intent);
    }

    /**
     * Shows the text in the service's foreground notification, which opens the screen.
     */
    void updateNotification(String text) {
        Intent screen = new Intent(this, Audio574448.class);
        screen.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    void startPlayer() {
        requestAudioFocus();
        player.start();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Pauses a playing track; in any other state, stopped included, nothing happens, so a PAUSE
     * carrying IGNORE_PAUSE_IF_STOPPED (the becoming-noisy pause) is kept by itself. byUser is
     * false for a pause by a loss of audio focus, which the return of focus may undo.
     */
    void pause(boolean byUser) {
        if (byUser) {
            audioFocusHelper.resumeOnGain = false;
        }
        if (playerState != PlayerState.Playing) {
            return;
        }
        player.pause();
        setPlayerState(PlayerState.Paused);
        onPlayerPaused();
        updateNotification(getTitle());
    }

    /**
     * Moves to the next playlist item and plays it.
     */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    void stop() {
        player.reset();
        currentItem = null;
        setPlayerState(PlayerState.Stopped);
        onPlayerStopped();
        abandonAudioFocus();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Moves to the previous playlist item and plays it.
     */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Plays the one URL the intent gives (extras URL and TITLE), outside the playlist.
     */
    void handleUrl(Intent intent) {
        String url = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.URL");
        if (url != null && url.length() > 0) {
            playItem(new AudioItem(url, intent.getStringExtra("com.mivorio.dev800077.app907749.extra.TITLE"), "",
                    AudioItem.Source.REMOTE));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * Resumes a paused track where it paused; the intent names nothing more to play.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            resume();
        }
    }

    /**
     * The title of the current item, its URI when it has none, or "no track".
     */
    public String getTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * Position in milliseconds, -1 when nothing is loaded.
     */
    public int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in milliseconds, -1 when nothing is loaded.
     */
    public int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    /**
     * The item in the player, or else the playlist's current item.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /**
     * True unless a track is paused. The screen auto-plays a track when this is true, or when the
     * service is paused on another playlist: so it never replaces a track the user paused on the
     * same playlist, and otherwise may play whether the service is stopped, preparing or playing.
     */
    public boolean isActive() {
        return playerState != PlayerState.Paused;
    }

    /**
     * A source is prepared in the player: playing or paused.
     */
    public boolean isLoaded() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /**
     * Playing a remote file or a live stream.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    /**
     * Seeks when the source allows it (prepared, not live) and broadcasts the new position.
     */
    public void seekTo(int position) {
        if (playbackController.supportsAction(PlaybackController.PlaybackAction.SEEK_TO)) {
            playbackController.seekTo(position);
            onPositionChanged(currentItem.uri, position);
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playerState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Clearing it drops a PLAY waiting for its playlist.
     */
    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
        if (!startPlaying) {
            endWaiting();
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatPref() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getOrderPref() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    // Gives the item to the player and prepares it; onPrepared starts it.
    private void playItem(AudioItem item) {
        player.reset();
        currentItem = item;
        playbackController.live = item.source.isLive();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            stop();
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        setPlayerState(PlayerState.Preparing);
        onSourceChanged(item.uri);
        sendNowPlayingText(getTitle());
        player.prepareAsync();
    }

    private void resume() {
        setPlayerState(PlayerState.Playing);
        updateNotification(getPlayingText());
        startPlayer();
    }

    private String getPlayingText() {
        return getTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    // Keeps the PLAY, shows its TITLE and asks the playlist manager (through the intent's
    // PLAYLIST_LOAD_INTENT) to load its playlist; the manager's failure gives the PLAY up.
    private void waitForPlaylist(Intent intent) {
        endWaiting();
        waitingPlay = intent;
        startPlaying = true;
        sendNowPlayingText(intent.getStringExtra("com.mivorio.dev800077.app907749.extra.TITLE"));
        String prefix = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    endWaiting();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(playlistManagerReceiver, filter);
        }
        sendLoadIntent();
    }

    private boolean isWaitingFor(String className) {
        return startPlaying && waitingPlay != null && className != null
                && className.equals(waitingPlay.getStringExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_ID"));
    }

    private void sendLoadIntent() {
        PendingIntent load = waitingPlay.getParcelableExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                endWaiting();
                sendError(getString(R.string.error_no_playlist));
            }
        }
    }

    private void endWaiting() {
        startPlaying = false;
        waitingPlay = null;
        if (playlistManagerReceiver != null) {
            broadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.mivorio.dev800077.app907749.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev800077.app907749.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent("com.mivorio.dev800077.app907749.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev800077.app907749.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
