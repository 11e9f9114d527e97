/*
 * An IntentService that loads, expands and saves playlists on its worker thread, with the Intent
 * action choosing the path. Each status change is kept in a volatile field and in
 * SharedPreferences, so the static helpers can read it from other components, and results and
 * errors are sent out through LocalBroadcastManager. The static currentPlaylist links the paths: a
 * successful load or expand stores its playlist there, and expand and save work on whatever it
 * holds. A cancel request is handled in onStartCommand on the main thread, so it can flag the
 * loader or expander that onHandleIntent is still running.
 */
package com.mivorio.dev800077.app907749;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574448_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the last status under PREF_KEY_STATUS; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Returned by getActionPrefix; every action and broadcast name below begins with this string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for the values carried in request and broadcast Intents.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev800077.app907749.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev800077.app907749.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev800077.app907749.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev800077.app907749.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev800077.app907749.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev800077.app907749.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev800077.app907749.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev800077.app907749.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev800077.app907749.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it keeps its value after the service is destroyed; the next expand or save intent
     * uses it as input.
     */
    private static Playlist currentPlaylist;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load Intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private final static long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request, and once true it stays true for this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile so that a cancel on the main thread reaches the loader the worker thread is using;
     * savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio574448_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null if it was cancelled, failed, stale, missing or
     * unreadable. On cancel or hasFailed it returns before any status is set, so the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                //check max age..
                long diff = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, diff
                // exceeds maxAge and the result is STALE. A negative diff means the timestamp is
                // in the future, and that is also treated as stale.
                if ((maxAgeMilliSecs > 0) && ((diff < 0) || (diff > maxAgeMilliSecs))) { //too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                //ok, we have a fresh load
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. If a stored string does not match a constant
     * name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they show the last value written by any instance,
     * not just the running one.
     */
    static boolean isExpanding(ContextWrapper c) {
        //this is how we know if we are currently expanding...
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio574448_PlaylistManager() {
        super("Audio574448_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //cancel is handled here so that it reaches a loader or expander
                //that onHandleIntent is still busy with
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; an explicit 0 or a negative
                // value turns off the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation is checked first, so a playlist that finished loading just as a
                // cancel arrived is dropped.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(ACTION_PLAYLIST_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                } else {
                    Intent bIntent = new Intent();
                    bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                    // loader failed without throwing.
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // Expansion starts from whatever playlist the last load or expand left in
                // currentPlaylist.
                Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlist = null;
                }

                // A missing extra reads as 0, so callers need to supply all four array resource
                // ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set it reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    playlist = null;
                    return;
                } else if (orig != null) {
                    Resources r = this.getResources();
                    if (r != null) {
                        // The expander takes orig's id and title, and the metadata copied below
                        // carries over into the expanded playlist.
                        expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descr = r.getStringArray(descripResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.artist = orig.artist;
                            expander.imageUrl = orig.imageUrl;
                            expander.album = orig.album;
                            expander.genre = orig.genre;
                            expander.className = orig.className;
                            playlist = expander.expand(files, titles, descr, trackTypes).getPlaylist();
                        }
                    }
                }
                // Checked after expand returns, because a cancel can arrive while it runs.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast, and currentPlaylist is then
                    // replaced by the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                    // Saving follows the broadcast, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, orig.id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; if nothing has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) { // cancelled in onStartCommand
            }
        }

    }

    /**
     * Reports errors only through the status and an error broadcast, and never throws to the
     * caller. The loader field now points at the saving loader, and onDestroy leaves that loader
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent bIntent = new Intent();
            bIntent.setAction(ACTION_PLAYLIST_SAVED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(bIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is updated before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(ACTION_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(bIntent);
    }

    @Override
    public void onDestroy() {
        // A save that is still running is not cancelled at teardown; only a loader that is running
        // or pending for a load is.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isRunning()) || (loader.isPending()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
            if ((expander.isRunning()) || (expander.isPending()))
                expander.cancel();
        }

        super.onDestroy();

    }

}
