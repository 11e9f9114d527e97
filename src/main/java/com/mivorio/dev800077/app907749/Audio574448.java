/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns button, options-menu and long-press choices into Intents or direct
 * calls to AudioService, AudioCacheService, SetRingtoneService and Audio574448_PlaylistManager.
 * onStart binds the two services and registers three local broadcast receivers, and onStop undoes
 * all of it, so service state reaches the screen only between those calls. Playlist loads and
 * expansions finish asynchronously: PlaylistManagerReceiver swaps in the new list, syncs it with
 * the bound service and redraws. Shuffle and repeat choices live in a named preference file and
 * are applied to both this playlist and the service's playlist. Track info is fetched by
 * MetadataTask subclasses behind a progress dialog, and the results fill the fields that the info
 * dialog shows.
 */
package com.mivorio.dev800077.app907749;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio574448 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * True when the track resources describe a playlist that Audio574448_PlaylistManager must
	 * expand. It decides whether onStop saves the list and whether onRestart reloads or re-expands
	 * it. It is kept across recreation under the PlaylistIsExpandable key.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or onServiceConnected starts track 0 once both the playlist
	 * and the service are present, and then clears the flag. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfiguration; // to track orientation change

	/**
	 * Holds the track rows. Its adapter is the PlaylistAdapter made in refreshPlaylistView. Many
	 * handlers call notifyDataSetChanged on it after they change the playlist or cache state.
	 * onCreate assumes R.id.recycler exists and dereferences it without a null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list this screen shows. It is replaced when PlaylistManagerReceiver gets a loaded or
	 * expanded list. In onServiceConnected it is replaced by the service's own instance when both
	 * are the same list, so that screen and service then share one object and its current index.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle, even when the view was not found. It restores the title
	 * after recreation and lets the state handlers tell whether the title currently reads the
	 * no_track string.
	 */
	private String statusText;

	/**
	 * Refresh action found in onCreateOptionsMenu. It is null until the menu is built, and stays
	 * null when needRefreshAction has removed the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set by showRefreshAction when the refresh item does not exist yet, so that
	 * onCreateOptionsMenu shows the spinner as soon as it finds the item. It is saved in the
	 * instance state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set true only on the
	 * expandable-playlist paths of onCreate and is restored from the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be visible. onPrepareDialog fills that dialog only
	 * while the flag is set. After recreation, onCreate uses it to load the cached playlist with a
	 * zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * Cleared in onStop and looked up again by refreshPlaybackUi. Its progress uses the same units
	 * as audioService.getPosition and getDuration, and both are passed through TimeFormat.format
	 * for display.
	 */
	private SeekBar seekBar;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy. Every use checks
	 * it for null, because controls can be pressed before any binding has arrived.
	 */
	private AudioService audioService;
	/**
	 * Taken from the binder in cacheServiceConnection. While it is null, download and delete
	 * requests fall back to starting AudioCacheService with an Intent instead of calling it
	 * directly.
	 */
	private AudioCacheService audioCacheService;
	private TextView trackTitleView;
	private boolean cacheBound;

	private TextView totalTimeView;
	private TextView currentTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The value -1 means not yet resolved. onCreate fills it from AppInfo, and both share paths
	 * use the app name as the text when a track yields an empty message.
	 */
	int appNameRes = -1;
	/**
	 * Each of these receivers is created and registered on the local broadcast manager in onStart,
	 * then unregistered and set to null in onStop. The null checks stop a second onStart from
	 * registering a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cache reconciliation started when the cache service connects. onStop cancels it and drops
	 * the reference, so its onPostExecute skips the redraw.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
	 * fields, and onSaveInstanceState reads its ScrollView offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Values shown by the track info dialog. showTrackInfo sets them and the instance-state bundle
	 * keeps them. A null or empty value hides that field's heading, separator line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
	 * to choose the fetch, and showTrackInfo clears it. It is saved as a Parcelable, and onCreate
	 * treats its presence as a fetch in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch. Cancelling the progress dialog or destroying the activity cancels it and
	 * sets it to null.
	 */
	MetadataTask metadataTask;
	/**
	 * URL compared by differsFromLastBad. A live item whose uri equals it gets an empty result
	 * instead of a StreamInfoTask. It is saved in the instance state, and because it is volatile a
	 * write on any thread is seen by later reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * The GROUP_ value and track index of a sound request that is waiting on a permission dialog
	 * or the system settings screen. The value -1 means none is waiting, and both are reset once
	 * the request is carried out, refused or cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Sound kinds sent to SetRingtoneService as RINGTONE_TYPE and turned into names by
	 * getSoundTypeName. They are 1, 2 and 4, which are distinct bits.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Context menu group ids. Every item's id is its track position, so onContextItemSelected
	 * reads the action from the group and the track from the item id. The ringtone, notification
	 * and alarm groups also serve as permission request codes.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_DOWNLOAD_CANCEL = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_STREAM_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_MARK_AS_UNPLAYED = 18;
	private static final int GROUP_REMOVE_DOWNLOAD = 19;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Ids for showDialog. DIALOG_PROGRESS starts the metadata fetch in onPrepareDialog, and
	 * DIALOG_TRACK_INFO shows its result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;


	/**
	 * Static, so one helper serves every instance of this screen. isParentReachable asks it
	 * whether the current theme is material.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;

	/**
	 * Last swatch colour passed to onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Tint for play, pause, prev, next and the time and title texts, and for shuffle and repeat
	 * while they are on. applyToolbarColors recomputes it from the toolbar theme or from a swatch,
	 * and sets inactiveColor from it.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * audioServiceBound is set once the connection arrives. audioServiceBindRequested stops
	 * onStart from binding again while a bind is still outstanding. onStop clears both after
	 * unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	/**
	 * Gate which long-press entries onCreateTrackContextMenu adds. onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, it shows the item as an
	 * action with the share icon.
	 */
	private boolean shareOptionEnabled = true;
	/**
	 * The visibility the next blink tick applies to currentTimeView. It flips on every tick, so
	 * the text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Toggles the elapsed-time text on each tick so it blinks while playback is paused.
	 * stopBlinking stops it and makes the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity, so the runnables posted to it run on the
	 * main thread. showTrackInfo and onPrepareDialog use it to touch dialogs after task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and elapsed-time text. It reposts itself on
	 * the seek bar every 1000 ms while the service is playing, so the loop ends by itself once
	 * playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching Intent's AutoPlayTrack extra, or -1 when the extra is absent.
	 * It is played once both the playlist and the service are ready, then reset to -1 so it plays
	 * only once.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null) {
			return;
		}
		// Positions outside the playlist produce no menu, so onContextItemSelected never sees
		// them.
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);

			contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled) {
			if (hasPhoneRadio()) {
				contextMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			contextMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio574448_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only under the material theme, as reported by the static helper.
		return activityHelper.checkTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches the music-control buttons by view id. Ids that match no branch are ignored.
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play gives this screen's playlist to the service and asks it to play the playlist's
			// current index, or 0 when there is no playlist. PLAYER_TYPE 0 is the same value that
			// onStart uses.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// The action string comes from the service and the target is the service's own
				// class, so startService delivers the command to the same service this screen is
				// bound to.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev800077.app907749.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev800077.app907749.extra.PLAYER_TYPE", 0);
				startService(intent);
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			// When the service plays this playlist, the step goes through the service so that
			// playback follows. Otherwise only the local selection moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// MANUAL marks a step the user asked for, as opposed to one triggered by a
					// track ending.
					playlist.advance(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored preference rather than the playlist, so it always flips
			// whatever value was last saved.
			Playlist.PlaylistOrder mode = getShuffleModePref();
			if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
			// shows a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatModePref();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu, and an id of -1 goes
		// straight to the superclass. Every handled group returns true even when nothing was done,
		// for example when there is no playlist.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case GROUP_PLAY_TRACK:
			case GROUP_STREAM_TRACK:
				playTrack(position);
				return true;

			case GROUP_PAUSE_TRACK:
				// Pause acts only when the service's playlist is this one and the chosen row is
				// its current track. startIndex and the start-playing flag are reset before the
				// action is sent.
				if (audioService != null && playlist != null) {
					boolean servicePlaysTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentTrack(position)) {
							servicePlaysTrack = true;
						}
					}
					if (servicePlaysTrack) {
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			case GROUP_STOP_TRACK:
				if (audioService != null && playlist != null) {
					boolean servicePlaysTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentTrack(position)) {
							servicePlaysTrack = true;
						}
					}
					if (servicePlaysTrack) {
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			// For the service's current track this also seeks to 0. In both cases the cached
			// progress for the track's uri becomes 0 and the list redraws. Without a cache
			// service, only the current track can be reset.
			case GROUP_MARK_AS_UNPLAYED:
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// Download-then-play builds a PLAY intent for this track and wraps it in a
			// PendingIntent. It passes that PendingIntent to the cache service as the autoplay
			// action for the download. A second PendingIntent for loading the saved playlist file
			// travels inside the PLAY intent. Live sources and non-downloadable items are skipped.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Separate IdGenerator request codes keep the two PendingIntents from
						// matching each other or earlier ones. The system reuses a PendingIntent
						// whose intent and request code are equal.
						int uniqueKey = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev800077.app907749.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev800077.app907749.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev800077.app907749.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_ID", currentPlaylist.className);
						}
						intent.putExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_MANAGER_PREFIX", Audio574448_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev800077.app907749.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio574448_PlaylistManager.createLoadIntent(this, "Audio574448_playlist.json");
						intent.putExtra("com.mivorio.dev800077.app907749.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, uniqueKey, intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev800077.app907749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;

			// Plain download. It goes through the bound cache service when there is one, otherwise
			// through a DOWNLOAD intent with AUTOPLAY false.
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev800077.app907749.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev800077.app907749.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				return true;

			// Cancelling needs the bound cache service. There is no Intent fallback here, unlike
			// download and delete.
			case GROUP_DOWNLOAD_CANCEL:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				return true;

			// Deletes the downloaded copy of the track, directly or through a DELETE intent when
			// the cache service is not bound.
			case GROUP_REMOVE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.mivorio.dev800077.app907749.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev800077.app907749.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				return true;

			// Stores the item and shows the progress dialog. onPrepareDialog for DIALOG_PROGRESS
			// starts the fetch that pendingItem selects.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;

			// Setting a sound first needs write-settings access and then storage permission. Each
			// step records the request in pendingPermissionType and pendingPermissionTrack, so the
			// result callbacks can resume it.
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(GROUP_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(GROUP_RINGTONE, position);
					}
				}
				return true;

			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(GROUP_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
					}
				}
				return true;

			case GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(GROUP_ALARM, position);
					} else {
						requestWriteSettingsPermission(GROUP_ALARM, position);
					}
				}
				return true;

			// Shares the row's text as plain text through ACTION_SEND. When the built text is
			// empty, the app name is used instead. A missing playlist or item shows an error toast
			// and starts nothing.
			case GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							String message = buildShareText(trackItem);
							if (message.length() == 0) {
								String appName = AppInfo.getAppName(this, appNameRes);
								message = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio574448_activity_title);

		// The controls layout is inflated into the stub at runtime. With NO_ID, the inflated view
		// keeps the id its own layout gives it.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause fields may already be set, so they are looked up only when null.
		// updatePlayPauseButtons relies on the same lazy lookup.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so item changes skip a full relayout of the list.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// True when recreation happens during a fetch. Like showingTrackInfo, it makes the cached
		// playlist load with a zero max age.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys here must match those written in onSaveInstanceState, or the values come
			// back as null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is made, and its
		// broadcast will deliver the list. Expandability is recomputed only on a fresh start,
		// because restored state already carries it. The spinner shows only while an expansion is
		// running.
		if (Audio574448_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio574448_track_types, R.array.Audio574448_track_files);
			}
			if (Audio574448_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// When the manager is idle, an expandable list is loaded from the cached playlist
			// file, and the manager's answer arrives in PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio574448_track_types, R.array.Audio574448_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The cache age limit is 0 while the track-info dialog is showing or being
				// fetched, and a day (DAY_IN_MILLIS) otherwise.
				if (showingTrackInfo || gettingTrackInfo) {
					loadPlaylistFromCache(0L);
				} else {
					loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
				}
			} else {
				// A non-expandable list is built at once from the four track arrays, with the
				// stored shuffle and repeat modes and the automatic source. It is shown without
				// waiting for any service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio574448/playlist_907749_800077_574448";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio574448_track_files, R.array.Audio574448_track_titles, R.array.Audio574448_track_descriptions, R.array.Audio574448_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getShuffleModePref();
				resourceExpander.repeatMode = getRepeatModePref();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors take the active colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater dialogInflater = LayoutInflater.from(this);
				trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so onPrepareDialog and the saved
				// state stop treating the dialog as visible.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and uses removeDialog rather
				// than dismiss, so the next showDialog builds a fresh dialog. All of this happens
				// only while a task is recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Its reference lets
		// showRefreshAction swap in a spinner, including one that was requested before the menu
		// existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, layout);
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.isLoaded()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += audioItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						int currentTrack = playlist.getCurrentIndex();
						if (currentTrack != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							message = buildShareText(audioItem);
						}
					}
				}
				// An empty message falls back to the listening_to string with the app name.
				if (message.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameRes);
					message = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Saves the scroll position first, so the re-expanded list can return to the same row.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;

			// The repeat choices count as handled only when a playlist exists. Otherwise they fall
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		// Returns true for handled items. Otherwise it returns whatever the superclass answers.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The info fields are filled only while showingTrackInfo is set, so the dialog's views
			// are left as they are when the flag is false.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleField = trackInfoView.findViewById(R.id.title_text);
				if (titleField != null) {
					String dialogTitle = "";

					if (trackInfoTitle != null) {
						dialogTitle = trackInfoTitle;
					}
					// A null or empty title shows the track_has_no_title string.
					if (dialogTitle.length() == 0) {
						dialogTitle = getString(R.string.track_has_no_title);
					}
					titleField.setText(dialogTitle);
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistField = trackInfoView.findViewById(R.id.artist_text);
				// Each optional field follows the same rule: a null or empty value hides its
				// heading, separator line and text, and any other value fills and shows all three.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistField != null) {
						artistField.setVisibility(View.GONE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistField != null) {
						artistField.setText(trackInfoArtist);
						artistField.setVisibility(View.VISIBLE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumField = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumField != null) {
						albumField.setVisibility(View.GONE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumField != null) {
						albumField.setText(trackInfoAlbum);
						albumField.setVisibility(View.VISIBLE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearField = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearField != null) {
						yearField.setVisibility(View.GONE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearField != null) {
						yearField.setText(trackInfoYear);
						yearField.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastField = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastField != null) {
						shoutcastField.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastField != null) {
						shoutcastField.setText(trackInfoShoutcast);
						shoutcastField.setVisibility(View.VISIBLE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionField = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionField != null) {
						descriptionField.setVisibility(View.GONE);
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionField != null) {
						descriptionField.setText(trackInfoDescription);
						descriptionField.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after layout, once the ScrollView
						// knows its content height. trackInfoScrollY holds the offset from the
						// saved state, or 0 after a new fetch.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				}
			}

		} else if (id == DIALOG_PROGRESS) {
			// Chooses the fetch for the pending item. Live sources use StreamInfoTask, assets use
			// AssetMetadataTask on an asset file descriptor, and everything else uses
			// StreamMetadataTask on the uri.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// A live stream whose uri equals lastBadHtml skips the network request and shows
				// the item's own title and description with an empty result.
				if (audioItem.source.isLive()) {
					if (differsFromLastBad(audioItem.uri)) {
						MetadataTask.Callbacks streamCallbacks = new MetadataTask.Callbacks() {
							@Override
							public void onMetadataLoaded(ItemResult result) {
								showTrackInfo(audioItem, result);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallbacks);
						metadataTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
						return;
					}
					showTrackInfo(audioItem, ItemResult.empty());
					return;
				}

				MetadataTask.Callbacks callbacks = new MetadataTask.Callbacks() {
					@Override
					public void onMetadataLoaded(ItemResult result) {
						showTrackInfo(audioItem, result);
					}
				};

				// Asset paths are relative to the playlist folder when one is set: folder music
				// and uri a.mp3 open music/a.mp3. When openFd throws, the task is dropped and an
				// empty result is posted, so the info dialog still appears.
				if (audioItem.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callbacks);
					metadataTask = assetMetadataTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetMetadataTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									showTrackInfo(audioItem, ItemResult.empty());
								}
							});
						}
						return;
					}
				}
				StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callbacks);
				metadataTask = streamMetadataTask;
				streamMetadataTask.execute(audioItem.uri);
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			// The removal is posted so it runs after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	// Whether the URL differs from the last one remembered as bad.
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * A named preference file for the shuffle and repeat choices (keys PLAYLIST_MODE and
	 * REPEAT_MODE). It is separate from getPreferences(MODE_PRIVATE), which holds the list position.
	 */
	private SharedPreferences getPlaybackModePreferences() {
		return getSharedPreferences("com.mivorio.dev800077.app907749.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the order to this playlist and to the service's playlist, then stores it. The
	 * service's list is shuffled again only when its items differ from this playlist's. When the
	 * items match, only the first shuffle runs.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String toastString) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				boolean sameAsOurs = false;
				if (playlist != null) {
					sameAsOurs = audioServicePlaylist.hasSameItems(playlist);
				}
				if (!sameAsOurs) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);

		SharedPreferences prefs = getPlaybackModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so the next getShuffleModePref call already reads
				// the new value.
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes the tint. Every other order resets the
	 * drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the mode to the service and to this playlist, redraws the indicator and stores the
	 * mode. Passing a null or empty toast string shows no toast, which the options-menu path uses.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlaybackModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon but tints it as
	 * active, and OFF tints it as inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Runs from task callbacks, so all dialog work is posted to the main-thread handler. A
	 * non-null result that is not the ItemResult.empty() object adds the now-playing text and a
	 * five-line status. Artist, album and year are blanked so their sections hide.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ItemResult result) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String status;
					if (result != null && result != ItemResult.empty()) {
						String newLine = System.getProperty("line.separator");
						// For example, a title Radio with now-playing text Song gives Radio, a
						// blank line, then Song.
						if (result.getNowPlaying().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + result.getNowPlaying();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// The status lines are online or offline, then current and total
						// listeners, peak, maximum and bitrate, joined with the system line
						// separator. They are shown in the shoutcast section.
						status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						status = "";
					}
					trackInfoShoutcast = status;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A new result always opens at the top, whatever offset an earlier dialog had.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}

	}

	void handleResult(AudioItem item, ItemResult result) {
		showTrackInfo(item, result);
	}

	/**
	 * After this, every optional section of the info dialog hides and the title falls back to
	 * track_has_no_title.
	 */
	void clearTrackInfo() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	// Ends the track info fetch, as showTrackInfo does.
	void resetPendingActions() {
		metadataTask = null;
		pendingItem = null;
	}

	// The dialog opens at its top, as showTrackInfo opens it.
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Settings.System.canWrite exists from API 23 on. Earlier versions report true without asking.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}

		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh icon with a spinning ProgressBar. If the menu is not built yet, it
	 * records the request for onCreateOptionsMenu instead.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Restores the refresh icon and clears any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleModePref() == Playlist.PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio574448_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
				}
				break;

			case GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
				}
				break;

			case GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, SOUND_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev800077.app907749.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev800077.app907749.extra.PLAYER_TYPE", 0);
			// Binds with the START action intent and BIND_AUTO_CREATE, so the service is created
			// if it is not running.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app907749.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev800077.app907749.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev800077.app907749.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev800077.app907749.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev800077.app907749.broadcast.ERROR");
			// The filters add CATEGORY_DEFAULT, so a broadcast must carry no category or that one
			// to match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app907749.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev800077.app907749.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio574448_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// onServiceConnected starts the blink again after the next start.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The bind-requested flag is cleared along with the bound flag, so the next onStart binds
		// again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are dropped so the next refreshPlaybackUi and setTrackTitle look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int useActiveColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(useActiveColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * inactiveColor starts equal to activeColor and is replaced by the theme's inactive variant
	 * when a toolbar theme resolves. Shuffle and repeat start out inactive here, and their update
	 * methods tint them active later.
	 */
	private void applyToolbarColors(int useActiveColor) {
		if (useActiveColor == -1) {
			int themeIdentifier = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (themeIdentifier != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.newTheme(this, themeIdentifier));
			}
		} else {
			activeColor = useActiveColor;
		}

		inactiveColor = activeColor;
		int themeIdentifier = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeIdentifier != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.newTheme(this, themeIdentifier), activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Records the request and then takes one of three paths. It shows a rationale dialog, asks for
	 * WRITE_EXTERNAL_STORAGE with the GROUP_ value as request code, or, when access is already
	 * granted, sets the sound at once and clears the record.
	 */
	private void requestStoragePermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// The request code comes from the stored field, which still
									// holds this call's permissionType unless another request
									// replaced it while the dialog was open.
									ActivityCompat.requestPermissions(Audio574448.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								} else {
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
			return;
		}
		switch (permissionType) {
			case GROUP_RINGTONE:
				setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION:
				setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM:
				setAsSound(trackIndex, SOUND_TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Opens the system write-settings screen for this package. The answer arrives in
	 * onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS, which resumes the stored request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev800077.app907749"));
							startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						} else {
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE.
	 * Dismissing the dialog another way calls the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not live, and that a ringtone has a phone radio. Each failure shows
	 * a toast. Otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneRadio() && type == SOUND_TYPE_RINGTONE) {
							String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev800077.app907749.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev800077.app907749.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev800077.app907749.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}

			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the shared text. A title with details becomes Song (A, 1999) when artist is A and
	 * year is 1999, and the album joins with a comma when present. Remote items append the uri
	 * after a space. With no title, only the uri is used. The result is wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					} else {
						if (haveAlbum) {
							details += album;
							if (haveYear) {
								details += ", " + year;
							}
						} else {
							if (haveYear) {
								details += year;
							}
						}
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					trackInfo = title;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Only the three SOUND_TYPE_ values are accepted, and any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case SOUND_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case SOUND_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case SOUND_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The view is looked up lazily and kept. Text set before the layout has the view is dropped.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so that saved state and the no_track
	 * checks see the intended title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's cached path exists.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	// Carries the service's current track and player state over to the given playlist, then hands it to the service.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service's list equals the shown one, the new list simply replaces it. When it
		// differs and is not the same list, nothing happens. Otherwise the current index carries
		// over, and the player state and new list go to the service; a missing service list hands
		// the new list over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if its item still matches the service's
					// current item. Otherwise the item is searched in the new list by identity and
					// then by uri, and -1 leaves the new list's index alone.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles each cached track's autoplay flag and state with the network policy, the file's
	 * presence and what the service is playing. It reads the playlist and both services through
	 * activity, which must be set before execute, and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio574448 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// allowCache decides whether cached files may be played automatically.
				// allowDownload decides whether queued items may start downloading now.
				boolean allowCache = NetworkPolicy.allowsCache();
				boolean allowDownload = NetworkPolicy.allowsDownload();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands as the current
					// item, so no row matches it.
					AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An autoplay item loses the flag when caching is disallowed or
								// its file is missing. A DOWNLOADED item without the flag gains it
								// when both hold, and otherwise falls back to NONE.
								if (cacheItem.autoplay) {
									if (!(allowCache && activity.isCacheFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemAutoplay(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemAutoplay(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when the policy allows. A row
								// still marked PLAYING or STREAMING that is not the service's
								// current track becomes STOPPED.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other service state leaves
							// the row unchanged.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the autoplay rules run. continue skips rows that
					// need no change, so updated stays false for them.
					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.autoplay) {
									if (allowCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemAutoplay(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemAutoplay(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatedBoolean = (Boolean) result;
			if (!isCancelled() && updatedBoolean && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced. A service with no
				// playlist counts as playing this one, so it receives the new list.
				boolean samePlayerPlaylist = false;
				if (audioService != null) { // is player playing the current playlist?
					samePlayerPlaylist = true;
					Playlist playerPlaylist = audioService.getPlaylist();
					if (playerPlaylist != null && !playerPlaylist.isSameAs(playlist)) {
						samePlayerPlaylist = false;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.PlaylistOrder order = getShuffleModePref();
				Playlist loadedPlaylist = Audio574448_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					// A loaded list is written back through the manager after syncing. An expanded
					// list is not, because the expansion already saves it.
					savePlaylist();
					if (samePlayerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					// After a reload, a paused service that plays this list restarts the
					// elapsed-time blink.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no list could be loaded, it is expanded from the track resources instead.
				expandPlaylist();

			} else if ("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlayerPlaylist = false;
				if (audioService != null) { // is player playing the current playlist?
					samePlayerPlaylist = true;
					Playlist playerPlaylist = audioService.getPlaylist();
					if (playerPlaylist != null && !playerPlaylist.isSameAs(playlist)) {
						samePlayerPlaylist = false;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.PlaylistOrder order = getShuffleModePref();
				Playlist expandedPlaylist = Audio574448_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());

					if (samePlayerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner hides whether or not the manager supplied a list.
				hideRefreshAction();

			} else if ("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						case ERROR_LOADING:
						case ERROR_SAVING:
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev800077.app907749.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.STATE");

				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// On Stopped, the title is cleared unless it already reads no_track.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused is the only state that starts the blink; Stopped, Preparing and
					// Playing all stop it through stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				// The list redraws after every state broadcast, so rows can show the new play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev800077.app907749.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar reference is set, which
				// means between refreshPlaybackUi and onStop.
				if (seekBar != null) {
					final int seekPos = intent.getIntExtra("com.mivorio.dev800077.app907749.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			} else if ("com.mivorio.dev800077.app907749.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. A non-empty text arriving while the service is
				// stopped blanks the title instead, unless it already reads no_track.
				String title = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev800077.app907749.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev800077.app907749.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev800077.app907749.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Marks the track current, gives the playlist to the service and sends the play action with
	 * the index. Nothing happens when the adapter has no item there or no service is held. If the
	 * service is not bound yet, the same intent is used to bind, and onServiceConnected redraws
	 * the controls.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setStartPlaying(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev800077.app907749.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Dropping the title view makes the next setTrackTitle look it up again.
				trackTitleView = null;

				if (!audioServiceBound) {
					audioServiceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The list itself goes through the manager's static current-playlist slot, not through the
	 * Intent, which carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.action.SAVE", null,
				this, Audio574448_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.FILENAME", "Audio574448_playlist.json");

		Audio574448_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds. DAY_IN_MILLIS allows a file up to a day old, and 0 asks for a
	 * fresh one. PlaylistManagerReceiver handles the manager's answer.
	 */
	private void loadPlaylistFromCache(long maxAge) {
		String filename = "Audio574448_playlist.json";
		Intent intent = new Intent("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.action.LOAD", null,
				this, Audio574448_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * When the service plays this playlist, the seek bar max becomes the duration and the progress
	 * becomes the position. The one-second progress loop starts while playing, and user drags seek
	 * the service. Otherwise every control resets to idle values, the title shows no_track, and
	 * the blink stops.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The service title is taken when the title view has not been found yet, or
					// when the stored title is null or reads no_track. A real title already on
					// screen is kept.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only moves made by the user seek. Changes made by code leave the service alone.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same list as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible. A playing state counts only while the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean stillPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (stillPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (stillPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes to the activity's own preferences, separate from the mode file. The first fully
	 * visible row is stored, or 0 when no row is fully visible. The player state and current track
	 * are stored only when a playlist exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The stop and the visibility reset happen only once currentTimeView is known, so the blink
	 * can continue when the view was never looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of waiting behind the
	 * last one. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Puts a new playlist with the stored modes and automatic source into the manager's static
	 * slot. The Intent carries the resource ids of the four track arrays and the file name, with
	 * SAVE_AFTER_EXPANDING true. The spinner shows until PlaylistManagerReceiver hears back.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev800077.app907749.Audio574448.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio574448_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio574448/playlist_907749_800077_574448";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.className = getClass().getName();
		Audio574448_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574448_track_files);
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574448_track_titles);
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574448_track_descriptions);
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574448_track_types);
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.FILENAME", "Audio574448_playlist.json");
		intent.putExtra("com.mivorio.dev800077.app907749.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, and after that only swaps its playlist. It then scrolls to
	 * the saved row and runs any pending autoplay once both the playlist and the service exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574448));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service reports itself active, or is paused on
				// another playlist. The requested index is cleared in either case.
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The stored name defaults to OFF when absent, and valueOf throws for an unknown stored name.
	 * The playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		SharedPreferences prefs = getPlaybackModePreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatPref();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The stored name defaults to SEQUENTIAL. The fallbacks follow the same rule as
	 * getRepeatModePref.
	 */
	private Playlist.PlaylistOrder getShuffleModePref() {
		SharedPreferences prefs = getPlaybackModePreferences();
		Playlist.PlaylistOrder mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
			mode = Playlist.PlaylistOrder.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.order;
			}
			if (audioService != null) {
				return audioService.getOrderPref();
			}
			mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return mode;
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			audioServiceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty playlist that is the same list, its
				// instance replaces this screen's, so both share one index and state. When it
				// holds none or an empty one, this screen's list is given to it.
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					if (playlist.isSameAs(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes. The service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentCacheFile("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio574448_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio574448.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
		}
	};

}
