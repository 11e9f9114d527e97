/*
 * Keeps the per-item records of cached audio downloads for one current cache file and drives the
 * helper services that fetch, save and load them, each of which answers by local broadcast.
 * Requests come in through the bound AudioCacheApi methods or start-command actions. Downloads go
 * to FileDownloader and its replies update item states and the foreground progress notification.
 * Saving goes to AudioCacheSaver, loading and merging to AudioCacheLoader, and downloads for other
 * cache files to AudioCacheUpdater. The static map registry hands maps to those services by file
 * name, while loadingFile and savingFile stop duplicate requests and the two timestamps decide
 * whether a save is due.
 */
package com.mivorio.dev800077.app907749;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Cache maps keyed by cache file name, static so a map outlives this service instance;
	 * switchCache publishes a map here and passes only its name to the saver. It is created lazily
	 * by setCacheMap, so it is null until the first registration.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;
	/**
	 * Name of the cache file whose map is in cache; the empty string means none is chosen yet, and
	 * setCurrentCacheFile then merges instead of saving first.
	 */
	private String currentFile = "";
	/**
	 * Number of downloads holding the foreground notification: downloadFile adds one and
	 * finishDownload takes one off, stopping the foreground when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Cache file with a loader request in flight; loadFile will not ask for the same name again
	 * until a reply resets this to the empty string.
	 */
	private String loadingFile;
	/**
	 * Cache file with a saver request in flight; switchCache drops a second save of the same name
	 * until the saver's reply clears this.
	 */
	private String savingFile;
	private String nextFile = "";
	/**
	 * hasChanged compares this with lastSaveTime. For example, a change at 1000 and a save at 900
	 * give true; a SAVED reply at 1200 then gives false until the next change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	private AudioCacheApi.StatusListener clientStatusListener;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose download replies this service still waits for. It is null when empty, because
	 * removeDownload drops the set once its last entry goes.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	/**
	 * A null map removes the entry for that name, and a null or empty name is ignored.
	 */
	public static void setCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length()>0) {
			if (audioCacheMaps==null)
				audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (audioCacheMaps != null) {
				if (cacheMap != null)
					audioCacheMaps.put(filename, cacheMap);
				else
					audioCacheMaps.remove(filename);
			}
		}
	}
	/**
	 * Returns null for an empty name or before anything was registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length()>0 && audioCacheMaps != null)
			return audioCacheMaps.get(filename);
		return null;
	}
	/**
	 * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying the path
	 * in its message.
	 */
	private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean result) {
			if (result)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
		}
	};
	AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);
	/**
	 * Each status change stamps lastChangeTime so that hasChanged reports unsaved work. The state
	 * is then broadcast by its enum name together with the item URI.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
	{

		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev800077.app907749.extra.STATUS", status.name());
			i.putExtra("com.mivorio.dev800077.app907749.extra.FILE",fromUri);
			broadcastManager.sendBroadcast(i);
			if (clientStatusListener != null)
				clientStatusListener.onStatusChanged(fromUri, status);
		}
	};
	/**
	 * Saves the current map under currentFile only when something changed after the last confirmed
	 * save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			switchCache(currentFile, cache);
		}
	}
	/**
	 * Records in the service's private preferences under "notfound_" plus the name, which
	 * loadIfNotFound reads so it doesn't ask the loader for that file again. apply() writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_"+filename, true);
					edit.apply();
				}
			}
		}
	}
	/**
	 * The map is registered before the saver starts, because the intent carries only the file
	 * name. ContextCompat starts it as a foreground service on API 26 and later.
	 */
	private void switchCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length()>0 && cacheMap != null && !filename.equals(savingFile)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			setCacheMap(filename, cacheMap);
			saverIntent.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME",filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this,saverIntent);
		}
	}
	/**
	 * With no registered map, the current map (an empty one unless merging) is registered at once
	 * and the loader is asked for the file. The LOADED reply calls this again with merge true, and
	 * the current map is then passed to merge on the registered one before that map replaces it.
	 */
	private void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			if (!merge)
				cache = new AudioCacheMap(cacheDeleteListener);
			cache.statusListener = cacheStatusListener;
			setCacheMap(filename, cache);
			loadFile(filename);
		} else {
			map.deleteListener = cacheDeleteListener;
			map.statusListener = cacheStatusListener;
			if (merge && cache != null && map != cache)
				map.merge(cache);
			cache = map;
		}
		currentFile = filename;
	}
	/**
	 * Worked as a timestamp comparison, so a change made during a save that is later confirmed can
	 * still be newer than lastSaveTime.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused so later progress and text updates replace the same notification.
		// The channel id must match the one created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void saveCache(String file) {
		switchCache(file, cache);
	}
	/**
	 * ArraySet ignores duplicates, so adding a URI twice still needs only one removeDownload.
	 */
	private void addPending(String file)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(file);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager must be set before any receiver is registered or any status is
		// broadcast, since every method here sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)	{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// EMPTY is a shared map, so it is replaced by a private map before listeners are attached
		// to it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(cacheDeleteListener);
		cache.statusListener = cacheStatusListener;
		// Registers one receiver per helper service. Each one is registered only if absent, so a
		// repeated onCreate on the same instance doesn't register it twice.
		if (downloaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app907749.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev800077.app907749.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any save-in-flight marker so the first save after creation isn't blocked
				// by switchCache's same-name check.
				savingFile = "";
			}
		}
		if (loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// loadingFile starts as null, so it is set to the empty string here like
				// savingFile.
				loadingFile = "";
			}
		}
		if (updaterReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy()
	{
		// The receivers are removed first so no helper reply arrives during teardown. The final
		// saveIfChanged then still sees the current map.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay reachable through the static registry, so its listeners are detached to
		// stop it calling into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache= null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. START_NOT_STICKY at the end means the system does not
		// restart the service after killing it.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev800077.app907749.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev800077.app907749.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
			// An empty or missing file name falls back to currentFile. If both are empty,
			// switchCache ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, a save runs only when hasChanged is true; without it, the
			// save always runs.
			if (!intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.ONLY_IF_CHANGED", false) || hasChanged())
				saveCache(filename);

		} else if (action.equals("com.mivorio.dev800077.app907749.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadFile(filename);

		} else if (action.equals("com.mivorio.dev800077.app907749.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev800077.app907749.AudioCache.action.DOWNLOAD")) {
			downloadFile(intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.mivorio.dev800077.app907749.AudioCache.action.DELETE")) {
			deleteFile(intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI"));

		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Sends an ERROR broadcast with an empty FILE extra, used where the failure is not tied to one
	 * item.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev800077.app907749.extra.FILE","");
		broadcastManager.sendBroadcast(i);
	}
	final void loadFile(String filename) {
		// A request for the name already loading is ignored, so repeated LOAD_CACHE actions start
		// the loader only once per reply.
		if (filename != null && filename.length()>0 && !filename.equals(loadingFile)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME",filename);
			loadingFile = filename;
			startService(loaderIntent);


			if (filename.equals(nextFile))
				nextFile = "";
		}
	}
	/**
	 * This and the other item setters act on the current map only and do nothing once onDestroy
	 * has cleared cache.
	 */
	@Override
	public final void updateProgress(String key, int progress)
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}
	@Override
	public final void setItemState(String key, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setState(key, status);
	}
	@Override
	public final boolean deleteFile(final String fromUri)
	{
		// Works only when the network policy allows it and the URI has a cached record; otherwise
		// it returns false. It returns true whenever it goes past this check, even when the stored
		// path is empty and nothing changes.
		if (cache != null && fromUri != null && fromUri.length()>0 && NetworkPolicy.isAllowed() && cache.isCached(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			if (toPath != null && toPath.length()>0) {
				if (new File(toPath).exists()) {
					// The file is deleted on a background task. The record is reset to not
					// downloaded and READY only in the callback, after deletion succeeds, and a
					// failure leaves the record untouched.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onComplete(boolean success)
						{
							if (success) {
								cache.setDownloaded(fromUri, false);
								cache.setState(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, toPath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
							}
						}
					}).execute(toPath);
					return true;
				}
				// The file is already gone, so only the record is reset, at once and without a
				// broadcast.
				cache.setDownloaded(fromUri, false);
				cache.setState(fromUri, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		// Falls back to CacheItem.empty() rather than null when there is no map.
		if (cache != null)
			return cache.getItem(fromUri);
		return CacheItem.empty();
	}
	@Override
	public final boolean isDownloaded(String fromUri) {
		if (cache != null)
			return cache.hasItem(fromUri);
		return false;
	}
	@Override
	public final boolean isCached(String fromUri) {
		if (cache != null)
			return cache.isCached(fromUri);
		return false;
	}
	/**
	 * Where a cache item's file, named fileName, lies in the cache directory.
	 */
	final String getCachedFilePath(String fileName) {
		return new File(cache.getDirectory(), fileName).getPath();
	}
	@Override
	public final String getCachePath(String fromUri) {
		if (cache != null)
			return cache.getPath(fromUri);
		return "";
	}
	@Override
	public final void setItemAutoplay(String key, boolean autoplay)
	{
		if (cache != null)
			cache.setAutoplay(key, autoplay);
	}
	@Override
	public final boolean downloadFile(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI that is already pending returns true at once, without a second downloader request
		// or another foreground count.
		if (isPending(fromUri))
			return true;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The count rises before any check, so every exit that does not hand a download to
		// FileDownloader calls finishDownload to balance it. Starting the foreground here covers
		// the later start of the downloader.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if (cache != null && fromUri != null && fromUri.length()>0) {
			String toPath = null;
			// Unless overwrite is requested, an existing cached file is reported with
			// ALREADY_IN_CACHE instead of being fetched again.
			if (!overwriteExisting && cache.isCached(fromUri)) {
				toPath = cache.getPath(fromUri);
				if (new File(toPath).exists()) {
					cache.setState(fromUri, CacheItem.CacheState.READY);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI",fromUri);
					i.putExtra("com.mivorio.dev800077.app907749.extra.TO_PATH",toPath);
					broadcastManager.sendBroadcast(i);
					// Nothing is downloaded, so the foreground started above ends here.
					finishDownload();
					return true;
				}
			}
			// Downloads start only when the network policy allows. Otherwise control falls through
			// to finishDownload and the method returns false.
			if (NetworkPolicy.isAllowed()) {
				cache.setState(fromUri, CacheItem.CacheState.QUEUED);
				// The cache directory is created first so the downloader can write to the new
				// path.
				new File(cache.getDirectory()).mkdirs();
				toPath = cache.createPath(fromUri);
				// The new path is stored in the record before the intent reads it back, so the
				// record and the downloader agree on the target file.
				cache.setPath(fromUri, toPath);

				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", fromUri);
				i.putExtra("com.mivorio.dev800077.app907749.extra.TO_PATH", cache.getPath(fromUri));
				i.putExtra("com.mivorio.dev800077.app907749.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY", autoplay);
				// The current cache file name travels with the request, and the replies echo it
				// back so FileDownloaderReceiver can tell whether a download belongs to this map.
				i.putExtra("com.mivorio.dev800077.app907749.extra.AUDIO_CACHE_FILENAME", currentFile);
				i.putExtra("com.mivorio.dev800077.app907749.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					i.putExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY_INTENT", autoplayIntent);
				i.putExtra("com.mivorio.dev800077.app907749.extra.OVERWRITE", false);
				ArrayList<String> dontAccept = new ArrayList<>();
				dontAccept.add("text/html");
				i.putStringArrayListExtra("com.mivorio.dev800077.app907749.extra.UNACCEPTABLE_MIME_TYPES", dontAccept);
				startService(i);
				// The URI is marked pending only after the downloader is started. Replies use this
				// mark to decide whether to call finishDownload, which lowers the foreground
				// count.
				addPending(fromUri);
				return true;
			}
		}
		// Nothing is downloaded, so the foreground started above ends here.
		finishDownload();
		return false;
	}
	@Override
	public final boolean download(String fromUri)
	{
		return downloadFile(fromUri, false,false, null);
	}
	@Override
	public final void cancelDownload(String fromUri)
	{
		// Only items in QUEUED or DOWNLOADING state get a cancel request. The downloader's
		// CANCELLED reply then updates the state and the count.
		if (cache != null && fromUri != null && fromUri.length()>0) {
			CacheItem.CacheState status = cache.getState(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent i = new Intent("com.mivorio.dev800077.app907749.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", fromUri);
				i.putExtra("com.mivorio.dev800077.app907749.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.mivorio.dev800077.app907749.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(i);
			}
		}
	}
	@Override
	public final void loadIfNotFound(String filename)
	{
		// Asks the loader to merge another cache file into this one (MERGE_AND_DELETE). It skips
		// files earlier marked not found and the current file. This request does not set
		// loadingFile.
		boolean notFound = false;
		if (filename.length()>0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_"+filename, false);
			if (!notFound && !filename.equals(currentFile)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME",filename);
				loaderIntent.putExtra("com.mivorio.dev800077.app907749.extra.MERGE_AND_DELETE",true);
				startService(loaderIntent);
			}
		}
	}
	@Override
	public final void setCurrentCacheFile(String filename)
	{
		// With no current file yet, the in-memory map is kept and merged into the one being
		// chosen. Otherwise the old map is registered and saved under its own name, and a fresh
		// map is started for the new file. For example, switching from "a" to "b" saves "a" and
		// then loads "b" into an empty map.
		if (filename.length()>0) {
			if (cache != null) {
				if (filename.equals(currentFile))
					return;
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				// The old map is registered under the old name before saving, because saveCache
				// hands the saver only that name.
				setCacheMap(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentFile(filename, false);
		}
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI",fromUri);
		i.putExtra("com.mivorio.dev800077.app907749.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI",fromUri);
		i.putExtra("com.mivorio.dev800077.app907749.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev800077.app907749.extra.ERROR_MESSAGE",errorMessage);
		i.putExtra("com.mivorio.dev800077.app907749.extra.FILE",fromUri);
		broadcastManager.sendBroadcast(i);
	}
	final boolean isPending(String fromUri) {
		// True only for URIs added by downloadFile or seen in a DOWNLOADING reply and not yet
		// removed.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	private void removeDownload(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}
	private void finishDownload() {
		// The count is clamped at zero, so extra calls can't make it negative. For example, with
		// two downloads the first finish leaves 1 and keeps the foreground; the second reaches 0,
		// saves if changed and removes the notification.
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Handles replies for downloads that were recorded into another cache file by
	 * AudioCacheUpdater. Only a pending URI lowers the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.KEY");
				if (fromUri != null && fromUri.length()>0) {
					String path = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.PATH");
					// The autoplay intent is sent only when the reply asks for it. A cancelled
					// PendingIntent is ignored because there is nothing left to start.
					if (intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ce) {
								// ignore
							}
						}
					}
					if (isPending(fromUri)) {
						removeDownload(fromUri);
						broadcastDownloaded(fromUri, path);
						finishDownload();
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.KEY");
				if (fromUri != null && fromUri.length()>0) {
					if (isPending(fromUri)) {
						removeDownload(fromUri);
						finishDownload();
					}
				}
			} else if ("com.mivorio.dev800077.app907749.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.KEY");
				if (fromUri != null && fromUri.length()>0) {
					if (isPending(fromUri)) {
						removeDownload(fromUri);
						finishDownload();
					}
				}
			}
		}
	}
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.AUDIO_CACHE_FILENAME");
			// cacheMatch is true when the reply names the current cache file. Each branch also
			// accepts a reply whose URI has a record in the current map.
			boolean cacheMatch = filename != null && filename.equals(currentFile);
			if ("com.mivorio.dev800077.app907749.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					if (cacheMatch || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.TO_PATH");
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Marks the URI pending here too, so a download this service did not start
						// itself still gets its finish handled by later replies.
						addPending(fromUri);
						Intent i = new Intent();
						i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI",fromUri);
						i.putExtra("com.mivorio.dev800077.app907749.extra.TO_PATH",toPath);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.mivorio.dev800077.app907749.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					boolean downloadFinished = false;
					if (cacheMatch || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ce) {
									// ignore
								}
							}
						}
						// Computed before removeDownload, which would make isPending false.
						downloadFinished = cacheMatch || isPending(fromUri);
						removeDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (downloadFinished) {
							finishDownload();
						}
					}
					// When the reply names another cache file, it is forwarded to
					// AudioCacheUpdater with its original extras plus KEY and PATH so that file's
					// record is updated. This runs even if the current map also had the URI.
					if (!cacheMatch) {
						// The download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.TO_PATH");
						if (filename == null || filename.isEmpty() || toPath == null || toPath.isEmpty())
							return;
						Intent updaterIntent = new Intent("com.mivorio.dev800077.app907749.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.mivorio.dev800077.app907749.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.mivorio.dev800077.app907749.extra.KEY", fromUri);
						updaterIntent.putExtra("com.mivorio.dev800077.app907749.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.mivorio.dev800077.app907749.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					if (cacheMatch || cache.hasItem(fromUri)) {
						long progress = intent.getLongExtra("com.mivorio.dev800077.app907749.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev800077.app907749.extra.TOTAL_BYTES", 0);
						String filepath = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.TO_PATH");
						if (filepath == null)
							filepath = "";
						else {
							// Only the file name is shown in the notification. For example,
							// "/data/x/song.mp3" becomes "song.mp3"; a backslash is tried when
							// there is no slash.
							int slashPos = filepath.lastIndexOf('/');
							if (slashPos < 0)
								slashPos = filepath.lastIndexOf('\\');
							if (slashPos >= 0)
								filepath = filepath.substring(slashPos + 1);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filepath)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev800077.app907749.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					if (cacheMatch || cache.hasItem(fromUri)) {
						// The item is marked ERROR first. A message from the downloader is passed
						// on; without one, the generic error broadcast is sent.
						cache.setState(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length()>0) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev800077.app907749.extra.ERROR_MESSAGE",errorMessage);
							i.putExtra("com.mivorio.dev800077.app907749.extra.FILE",fromUri);
							broadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}
						if (cacheMatch || isPending(fromUri)) {
							removeDownload(fromUri);
							finishDownload();
						}
					}
				}
			} else if ("com.mivorio.dev800077.app907749.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0) {
					if (cacheMatch || cache.hasItem(fromUri)) {
						// A cancelled download becomes CANCELLED, and the foreground count falls
						// only for a current-file or pending download.
						cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
						if (cacheMatch || isPending(fromUri)) {
							removeDownload(fromUri);
							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Replies are matched against savingFile, so a reply for an earlier or unknown save is
	 * ignored. Each matching reply clears the marker so the next save of that file can start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Recording the save time makes hasChanged false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction("com.mivorio.dev800077.app907749.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev800077.app907749.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(i);
					savingFile = "";
					if (nextFile != null && nextFile.length()>0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (nextFile != null && nextFile.length()>0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev800077.app907749.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (nextFile != null && nextFile.length()>0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}
	/**
	 * A LOADED reply in merge mode takes the map the loader registered for another file, merges
	 * the current items into it and makes it current under currentFile. It then deletes and
	 * forgets that other file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
				if (filename != null && filename.length()>0) {
					if (intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if (filename != null && filename.length()>0) {
							// Merging the current file into itself is skipped, and a missing
							// registered map leaves merged false so nothing is broadcast.
							if (!filename.equals(currentFile)) {
								AudioCacheMap map = getCacheMap(filename);
								if (map != null) {
									map.deleteListener = cacheDeleteListener;
									map.statusListener = cacheStatusListener;
									if (map != cache && cache != null)
										map.merge(cache);
									cache = map;
									// The merged map is stored under the current file name so
									// later saves write it there.
									setCacheMap(currentFile, cache);
									// The merged file lies in the app's private files directory.
									// It is deleted in the background and then marked not found,
									// so loadIfNotFound won't request it again.
									File cacheFile = getFileStreamPath(filename);
									final String path = cacheFile.getAbsolutePath();
									if (cacheFile.exists()) {
										new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
										{
											@Override
											public final void onComplete(boolean success)
											{
												// The result of deleting the merged file is not needed
											}
										}).execute(path);
									}
									markNotFound(AudioCacheService.this, filename);
									if (audioCacheMaps!=null) {
										// Removing the other name from the registry stops later
										// lookups from returning the map that is now current.
										audioCacheMaps.remove(filename);
									}
									merged = true;
								}
							}
						}
						if (merged) {
							// Marking the merge as a change makes the next saveIfChanged persist
							// the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load counts only if it is still for the current file.
						// setCurrentFile with merge true then keeps items gathered while loading.
						if (filename.equals(currentFile)) {
							setCurrentFile(filename, true);
							if (filename.equals(nextFile))
								nextFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
				// Only a reply for the file being loaded clears loadingFile, so a stale reply
				// cannot unblock a newer request.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
				// In merge mode a missing file is just remembered as not found; a missing file for
				// a plain load sends an error.
				if (intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev800077.app907749.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.FILENAME");
				// Errors in merge mode are ignored, leaving the current map unchanged.
				if (!intent.getBooleanExtra("com.mivorio.dev800077.app907749.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
}
