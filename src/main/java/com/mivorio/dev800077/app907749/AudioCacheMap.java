package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The track cache: a CacheItem for each remote URI, the directory the cached files lie in, and
 * the JSON form a cache file holds. The records sit in a ConcurrentHashMap because the screen's
 * CacheSyncTask and the saver read them off the main thread while the service changes them.
 */
class AudioCacheMap {

    interface CacheDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * This map, read from a file, takes in the other map's records. The other map is the newer:
     * the one this session has been changing while this one was read, or the current cache when
     * an older file is merged into it. So its record wins for a URI both hold, unless it has no
     * file while this one has (a record made only by a state or progress change must not drop a
     * download). A file that only the losing record pointed at is deleted, and the delete
     * listener hears the outcome.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem mine = items.get(key);
            CacheItem theirs = entry.getValue();
            CacheItem winner = hasPath(theirs) || mine == null || !hasPath(mine) ? theirs : mine;
            CacheItem loser = winner == mine ? theirs : mine;
            items.put(key, winner);
            if (loser != null && hasPath(loser) && !loser.path.equals(winner.path) && new File(loser.path).exists()) {
                final String path = loser.path;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (deleteListener != null) deleteListener.onDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    private static boolean hasPath(CacheItem item) {
        return item.path != null && item.path.length() > 0;
    }

    /**
     * The record, or CacheItem.empty() when there is none; a record is made only by the setters.
     */
    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Downloaded and with a path.
     */
    boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && hasPath(item);
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The status listener hears only a state that differs from the one before.
     */
    void setState(String key, CacheItem.CacheState state) {
        CacheItem item = record(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    }

    void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    void setDownloaded(String key, boolean downloaded) {
        record(key).downloaded = downloaded;
    }

    /**
     * Whether the cached file may be played instead of the remote one.
     */
    void setAutoplay(String key, boolean autoplay) {
        record(key).autoplay = autoplay;
    }

    /**
     * "" when the item has no file.
     */
    String getPath(String key) {
        String path = getItem(key).path;
        return path != null ? path : "";
    }

    void setPath(String key, String path) {
        CacheItem item = record(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * "AudioCache" in the app's own directory on external storage (the one
     * Context.getExternalFilesDir names), built from Environment because the map has no Context.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev800077.app907749/files/AudioCache").getPath();
    }

    /**
     * A file in the cache directory that does not exist yet: a hash of the URI, the time and the
     * URI's extension. A fresh name matters because the service hands FileDownloader OVERWRITE false,
     * which reports an existing file (say a failed download's remains) as downloaded.
     */
    String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        long time = System.currentTimeMillis();
        File file;
        do {
            file = new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + Long.toHexString(time++) + extension);
        } while (file.exists());
        return file.getPath();
    }

    /**
     * Writes the records to the app's file of that name, as a JSON object keyed by URI.
     */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("autoplay", item.autoplay)
                        .put("path", item.path)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the records of the app's file of that name, as write wrote them; the status listener
     * hears nothing of them. A missing file throws FileNotFoundException.
     */
    void read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject itemJson = json.getJSONObject(key);
            CacheItem item = record(key);
            item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
            item.downloaded = itemJson.getBoolean("downloaded");
            item.autoplay = itemJson.getBoolean("autoplay");
            item.progress = itemJson.getInt("progress");
            if (itemJson.has("path")) setPath(key, itemJson.getString("path"));
        }
    }
}
