package com.mivorio.dev800077.app907749;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to the app's file of
 * that name and broadcasts SAVED, CANCELLED (the service was stopped before writing) or ERROR
 * (nothing registered, or the write failed), with FILENAME. It is started with
 * startForegroundService, so it goes to the foreground as it is created.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Apart from AudioCacheService's download notification (R.id.audio_download_notification).
     */
    private static final int NOTIFICATION_ID = 9077491;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while in the foreground, on the
     * "audio_cache" channel that AudioCacheService, which starts them both, creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            action = "com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                action = "com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
