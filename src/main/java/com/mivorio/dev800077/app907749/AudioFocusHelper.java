package com.mivorio.dev800077.app907749;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * TODO(issue 4) skeleton.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    boolean requestFocus(int focusType) { throw new UnsupportedOperationException("TODO"); }
    boolean requestFocus(AudioFocusRequest request) { throw new UnsupportedOperationException("TODO"); }
    boolean abandonFocus() { throw new UnsupportedOperationException("TODO"); }
    boolean abandonFocus(AudioFocusRequest request) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public void onAudioFocusChange(int focusChange) { throw new UnsupportedOperationException("TODO"); }
}
