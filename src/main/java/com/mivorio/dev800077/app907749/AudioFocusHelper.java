package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The player's audio focus: asks the AudioManager for focus and gives it back, each call telling
 * whether it was granted, and listens for focus changes. A loss of focus pauses a playing service;
 * getting focus back resumes only a track that such a loss paused.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * True while a track paused by a focus loss waits for focus to come back. A pause by the user
     * clears it.
     */
    boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int focusType) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.focusState = AudioService.FocusState.FOCUSED;
                if (resumeOnGain) {
                    resumeOnGain = false;
                    service.playIfPaused(null);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Without focus the next play asks for it again.
                service.focusState = AudioService.FocusState.NO_FOCUS;
                if (service.isPlaying()) {
                    service.pause(false);
                    resumeOnGain = true;
                }
                break;
        }
    }
}
