/*
 * A broadcast receiver whose onReceive is empty, so any intent delivered to it has no effect.
 */
package com.mivorio.dev800077.app907749;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
