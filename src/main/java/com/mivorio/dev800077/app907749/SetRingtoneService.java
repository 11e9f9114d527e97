package com.mivorio.dev800077.app907749;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO(issue 6) skeleton.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
