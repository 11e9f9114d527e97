package com.mivorio.dev800077.app907749;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * TODO(issue 4) skeleton: the signatures its callers need.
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

    public int startIndex;
    PlayerState playerState = PlayerState.Stopped;
    PlaybackController playbackController;
    AudioFocusHelper audioFocusHelper;
    FocusState focusState = FocusState.NO_FOCUS;

    static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    int getFocusType() { throw new UnsupportedOperationException("TODO"); }
    int getPlayerType() { throw new UnsupportedOperationException("TODO"); }
    public String getPlayAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPauseAction() { throw new UnsupportedOperationException("TODO"); }
    public String getStopAction() { throw new UnsupportedOperationException("TODO"); }
    public String getSkipAction() { throw new UnsupportedOperationException("TODO"); }
    public String getRewindAction() { throw new UnsupportedOperationException("TODO"); }
    public String getNextAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPrevAction() { throw new UnsupportedOperationException("TODO"); }

    protected void onSourceChanged(String source) { throw new UnsupportedOperationException("TODO"); }
    @Override
    public void onPrepared(MediaPlayer player) { throw new UnsupportedOperationException("TODO"); }
    protected void onPositionChanged(String source, long position) { throw new UnsupportedOperationException("TODO"); }
    protected void onPlayerPrepared() { throw new UnsupportedOperationException("TODO"); }
    protected void onPlayerStopped() { throw new UnsupportedOperationException("TODO"); }
    protected void onPlayerPaused() { throw new UnsupportedOperationException("TODO"); }
    protected void onPlayerCompleted() { throw new UnsupportedOperationException("TODO"); }

    void play(Intent intent) { throw new UnsupportedOperationException("TODO"); }
    AudioFocusRequest getAudioFocusRequest() { throw new UnsupportedOperationException("TODO"); }
    void requestAudioFocus() { throw new UnsupportedOperationException("TODO"); }
    void abandonAudioFocus() { throw new UnsupportedOperationException("TODO"); }

    @Override
    public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("TODO"); }

    void setPlayerState(PlayerState state) { throw new UnsupportedOperationException("TODO"); }
    void updateNotification(String text) { throw new UnsupportedOperationException("TODO"); }
    void startPlayer() { throw new UnsupportedOperationException("TODO"); }
    AudioAttributes getAudioAttributes() { throw new UnsupportedOperationException("TODO"); }
    void pause(boolean byUser) { throw new UnsupportedOperationException("TODO"); }
    void skip() { throw new UnsupportedOperationException("TODO"); }
    void stop() { throw new UnsupportedOperationException("TODO"); }
    void rewind() { throw new UnsupportedOperationException("TODO"); }
    void handleUrl(Intent intent) { throw new UnsupportedOperationException("TODO"); }
    void pauseIfPlaying() { throw new UnsupportedOperationException("TODO"); }
    void playIfPaused(Intent intent) { throw new UnsupportedOperationException("TODO"); }

    public String getTitle() { throw new UnsupportedOperationException("TODO"); }
    public int getPosition() { throw new UnsupportedOperationException("TODO"); }
    public int getDuration() { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public PlayerState getPlayerState() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
    public boolean isActive() { throw new UnsupportedOperationException("TODO"); }
    public boolean isLoaded() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
    public void seekTo(int position) { throw new UnsupportedOperationException("TODO"); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
    public void setStartPlaying(boolean startPlaying) { throw new UnsupportedOperationException("TODO"); }
    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("TODO"); }
    public Playlist.RepeatMode getRepeatPref() { throw new UnsupportedOperationException("TODO"); }
    public Playlist.PlaylistOrder getOrderPref() { throw new UnsupportedOperationException("TODO"); }
}
