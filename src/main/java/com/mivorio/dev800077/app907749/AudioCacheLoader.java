package com.mivorio.dev800077.app907749;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files into a new AudioCacheMap, registers
 * that map with AudioCacheService under the same name and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was stopped while reading) or ERROR, with FILENAME and MERGE_AND_DELETE
 * as they were given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread by onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, filename);
            if (cancelled) {
                action = "com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.setCacheMap(filename, map);
                action = "com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.ERROR";
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev800077.app907749.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
