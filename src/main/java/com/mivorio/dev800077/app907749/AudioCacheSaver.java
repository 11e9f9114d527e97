package com.mivorio.dev800077.app907749;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO(issue 5) skeleton.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
