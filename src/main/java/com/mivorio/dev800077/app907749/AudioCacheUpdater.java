package com.mivorio.dev800077.app907749;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished after its cache file stopped being the current
 * one: KEY becomes downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map registered
 * under that name, else the file read afresh, else a new map) and the file is written. It
 * broadcasts SAVED, CANCELLED (the service was stopped before writing) or ERROR with the extras
 * it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, it
 * goes to the foreground as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Apart from AudioCacheService's and AudioCacheSaver's notifications.
     */
    private static final int NOTIFICATION_ID = 9077492;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev800077.app907749.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.KEY");
        String action = "com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: it is written with this record alone.
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev800077.app907749.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                action = "com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.write(this, filename);
                action = "com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
