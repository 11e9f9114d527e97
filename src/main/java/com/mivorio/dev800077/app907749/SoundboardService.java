/*
 * Plays soundboard clips as a started and bound service built on AudioService, and supplies the
 * action strings, focus type and player type 1 that the base class asks for. onStartCommand
 * matches each intent's action string and routes it to an inherited playback method. PLAY first
 * seeks back to zero when a clip is already playing. Audio focus goes through the inherited
 * audioFocusHelper: the bare hint before Android O, and a cached AudioFocusRequest from O on.
 * focusState prevents repeated requests and releases. A receiver registered in onCreate and
 * removed in onDestroy turns the audio-becoming-noisy broadcast into a PAUSE command.
 */
package com.mivorio.dev800077.app907749;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev800077.app907749.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev800077.app907749.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev800077.app907749.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev800077.app907749.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev800077.app907749.soundboard.action.REWIND";
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    /**
     * Runs once the MediaPlayer has prepared. The state is set to Playing before the notification
     * text is built from the title plus the localized playing label, and only then does playback
     * start.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        setPlayerState(PlayerState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onPositionChanged(String source, long position) {

    }

    @Override
    protected final void onPlayerPrepared() {

    }

    @Override
    protected final void onPlayerStopped() {

    }

    @Override
    protected final void onPlayerPaused() {

    }

    @Override
    protected final void onPlayerCompleted() {

    }

    /**
     * The conditions are checked left to right, so seekTo is reached only with a non-null
     * controller that reports SEEK_TO support. super.play runs in every case.
     */
    @Override
    final void play(Intent intent) {
        // Restart from the beginning when a sound is already playing.
        if(playerState == PlayerState.Playing && playbackController != null
                && playbackController.supportsAction(PlaybackController.PlaybackAction.SEEK_TO)) {
            playbackController.seekTo(0);
        }
        super.play(intent);
    }

    /**
     * Built lazily and then reused, so requestAudioFocus and abandonAudioFocus hand the same
     * instance to the helper on Android O and later.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Asks for transient focus that lets others duck, and accepts a delayed gain.
            // setWillPauseWhenDucked(true) tells the system that the listener handles ducking
            // itself instead of having the volume lowered automatically.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    // region Audio Focus

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older versions pass the bare focus hint.
        // In both branches nothing is requested when focus is already held or no helper is set,
        // and focusState becomes FOCUSED only when the helper reports success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        // Mirrors requestAudioFocus. A release is tried only while FOCUSED, and the state drops to
        // NO_FOCUS only on a successful abandon. A failed abandon leaves FOCUSED, so a later call
        // tries again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    // endregion

    // region Service Binder

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY on every path means the system does not
        // recreate the service after killing it.
        if (intent == null) return START_NOT_STICKY;
        // equals is called on the literal, so a null or unknown action falls through every branch
        // and does nothing.
        final String action = intent.getAction();
        if ("com.mivorio.dev800077.app907749.soundboard.action.PLAY".equals(action)) {
            play(intent);
        } else if ("com.mivorio.dev800077.app907749.soundboard.action.PAUSE".equals(action)) {
            pause(true);
        } else if ("com.mivorio.dev800077.app907749.soundboard.action.SKIP".equals(action)) {
            skip();
        } else if ("com.mivorio.dev800077.app907749.soundboard.action.STOP".equals(action)) {
            stop();
        } else if ("com.mivorio.dev800077.app907749.soundboard.action.REWIND".equals(action)) {
            rewind();
        } else if ("com.mivorio.dev800077.app907749.soundboard.action.URL".equals(action)) {
            handleUrl(intent);
        } else if ("com.mivorio.dev800077.app907749.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.mivorio.dev800077.app907749.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    // endregion

    // region Becoming Noisy Receiver

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only this action, so every broadcast
            // delivered here passes the check.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The PAUSE intent is handed straight to this instance's onStartCommand rather
                // than sent to start a service, so it goes through the same dispatch as an outside
                // PAUSE.
                Intent pauseIntent = new Intent("com.mivorio.dev800077.app907749.soundboard.action.PAUSE", null,
                        context, AudioService.class);
                // Do not do any pausing if already stopped.
                pauseIntent.putExtra("com.mivorio.dev800077.app907749.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context. Any exception is swallowed, so the service still
        // starts, only without noisy handling.
        try {
            getApplicationContext().registerReceiver(becomingNoisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, for
        // example after registration failed in onCreate. The catch absorbs it.
        try {
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ignore) {
        }
    }

    // endregion
}
