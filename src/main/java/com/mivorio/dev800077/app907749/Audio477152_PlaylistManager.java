/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * writing each step's PlaylistStatus to shared preferences so other components can poll it through
 * the static is* helpers, and reporting outcomes as local broadcasts. The current playlist sits in
 * a static field shared by every instance in the process: load and expand replace it, while expand
 * and save read it. Cancel intents are caught in onStartCommand on the main thread, which sets the
 * cancelled flag, cancels the running loader or expander and stops the service; onHandleIntent
 * then treats that action as a no-op.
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

// IntentService that loads, expands and saves playlists in the background
public class Audio477152_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held only in memory, so it lasts as long as the process, not across restarts.
     */
    private static Playlist currentPlaylist;

    public Audio477152_PlaylistManager() {
        super("Audio477152_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is positive, so any saved playlist is accepted; an intent without this extra gets
     * the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio477152_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, the data is stale, or an IOException
     * occurs. Only the fresh path hands the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // if the playlist's age is no longer than maxAgeMillis, return the
        // saved playlist data
        // otherwise, return null
        Playlist result = null;
        PlaylistStatus errStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here, so the status stays LOADING
                // from onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 100000, timestamp 40000, max 50000 gives age 60000, which is
                    // stale; a negative age, from a timestamp in the future, is stale as well.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0) {
                        if ((age < 0) || (age > maxAgeMillis)) {
                            // this loader is stale, return null
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // errStatus stays UNKNOWN on the fresh and silent-null paths, so the status already
            // set there is kept.
            if (errStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errStatus);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Drops the trailing '.' of ACTION_PREFIX for the preferences name; setStatus builds the
        // same name, so both use one file. A stored name that is not a PlaylistStatus constant
        // makes valueOf throw.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREF_KEY))) {
            String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below, and
        // so does an IOException while saving.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // send "Playlist saved" broadcast message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference write, and commit writes synchronously, so a
        // readStatus right after this call sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always sent; filename and playlist id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in onHandleIntent goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled.
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null)
            && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // Intents built without this extra, unlike those from createLoadIntent, accept
                // saved data up to one day old.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loaded = loadPlaylist(filename, maxAge);
                // Any of the three cancellation signals gives CANCELLED_LOADING, even when loading
                // returned a playlist.
                if (!cancelled
                    && ((loader == null) || !loader.isCancelled())
                    && ((expander == null) || !expander.isCancelled())) {

                    if (loaded != null) {
                        if (loaded != null) {
                            // send "Playlist loaded" broadcast message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(loaded);
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // send "Playlist NOT loaded!" broadcast message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader was cancelled or failed.
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get the Playlist ID this expansion will apply to
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String filename = "";
                Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // get resource IDs
                    int filesId, titlesId, descriptionsId, trackTypesId;
                    // A missing id extra reads as 0, which is not a valid resource id, so
                    // getStringArray would throw for it.
                    filesId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                    // A null filename also passes this test, since "".equals(null) is false, and
                    // is then rejected by savePlaylist.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any work, so a cancel that arrived first skips expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's metadata and runs
                            // synchronously on this thread; onStartCommand can cancel it
                            // meanwhile.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expander.className = playlist.className;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Checked again after expand returns, to catch a cancel that came during
                    // expansion.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also replaces the current
                        // one just below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // send "Playlist expanded" broadcast message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast; a failed save replaces EXPANDED with
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so neither a filename nor an id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // Saves whatever playlist the last load or expand left current; when there is
                // none, the result is ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * These helpers read the status stored in preferences, so callers need no connection to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request that
        // is already running.
        if ((intent != null) && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without an id stops the service even with intents still queued, and
            // onDestroy then cancels the helpers again.
            stopSelf();
        }
        // The cancel intent is still queued here and handled in onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev800077.app907749.Audio477152.PlaylistManager.";

    // broadcasts
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR_BROADCAST = "broadcast.ERROR";

    // load actions
    private static final String ACTION_LOAD = "action.LOAD";

    // expander actions
    private static final String ACTION_EXPAND = "action.EXPAND";

    // save actions
    private static final String ACTION_SAVE = "action.SAVE";

    // misc actions
    private static final String ACTION_CANCEL = "action.CANCEL";

    /**
     * Extras use their own prefix, not the action prefix, so both have to match whatever builds or
     * reads these intents.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev800077.app907749.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "STATUS";
    /**
     * The status is stored under the same key that is used as its broadcast extra name.
     */
    private static final String STATUS_PREF_KEY = EXTRA_STATUS;
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, which fits in int arithmetic before widening to long.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day of milliseconds
}
