/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is written as a PlaylistStatus name to
 * private SharedPreferences, so other components can poll it through the static status helpers. A
 * loaded or expanded playlist is kept in the static currentPlaylist and also handed to
 * AudioService; expand and save both work on whatever currentPlaylist holds, so a load must
 * succeed before either does anything useful. A cancel intent is handled on the main thread in
 * onStartCommand and reaches the busy worker through volatile fields.
 */
package com.selvario.kou.adam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567235_PlaylistManager extends IntentService {

	/**
	 * The trailing dot lets action and broadcast names be appended directly; with the dot
	 * stripped, the same string is the SharedPreferences file name used by getStatus and
	 * setStatus.
	 */
	private static final String PREFIX = "com.selvario.kou.adam.Audio567235.PlaylistManager.";

	public static String getPrefix() {
		return PREFIX;
	}

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use their own fixed prefix rather than PREFIX, so receivers must use these
	 * constants rather than building names from getPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.selvario.kou.adam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.selvario.kou.adam.PlaylistManager.extra.STATUS";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance and can be read by other classes
	 * between intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns null unless the loader finished and the file is fresh enough; on every other path
	 * only the status records the reason, and onHandleIntent turns that into a broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = PlaylistStatus.FRESH;
			try {
				// The time is taken before loading, so a slow load does not count towards the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						status = PlaylistStatus.ERROR_LOADING;
						setStatus(status);
					}
					return playlist;
				}
				// Example with maxAgeMillis at the one-day default of 86400000: a timestamp
				// 90000000 ms old gives STALE and no playlist. A timestamp in the future gives a
				// negative age and is also STALE. A maxAgeMillis of zero or less skips the check.
				final long ageMillis = now - loader.timestamp;
				if ((maxAgeMillis > 0)
						&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					status = PlaylistStatus.STALE;
					setStatus(status);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(status);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING plus
	 * an error broadcast; PLAYLIST_SAVED is sent only after save returns normally.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * A max age of 0 turns off the staleness check, so a playlist loaded through this intent is
	 * used however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio567235_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the last status written by any instance. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFIX.substring(0,
						PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = this
				.getSharedPreferences(PREFIX
						.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one most recently set, so callers set the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	public Audio567235_PlaylistManager() {
		super("Audio567235_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancelling is skipped while status is SAVING, so a save in progress is not cut off when the
	 * service is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isFinished())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService queues every intent for the worker, so a cancel is acted on here first and is
	 * still queued afterwards, where onHandleIntent ignores it. Once cancelled is set, this class
	 * never clears it again.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is one day; createLoadIntent sends 0 to turn the
				// age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success; a failed or stale load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// This covers stale, not found and load errors; receivers read the reason
						// from EXTRA_STATUS.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is read once into a local, so a concurrent setCurrentPlaylist does
				// not change what this pass expands.
				final Playlist playlistToExpand = currentPlaylist;
				boolean error = false;
				String playlistId = null;
				Playlist playlist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Each resource ID defaults to 0 when its extra is missing, and every one is
					// passed to getStringArray, so callers must supply all four as string-array
					// resources.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && (intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false));
					// This check comes after EXPANDING was stored, so a cancel that arrives first
					// still overwrites that status with CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlistId = playlistToExpand.id;
						playlist = null;
						broadcastError(null, playlistId);
						return;
					} else if (playlistToExpand == null) {
						playlistId = null;
						playlist = null;
						error = true;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									playlistToExpand.id,
									playlistToExpand.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The builder is given the existing tracks before addTracks, so
								// the new entries are built on top of what the loaded playlist
								// already holds.
								expander.url = playlistToExpand.url;
								expander.type = playlistToExpand.type;
								expander.description = playlistToExpand.description;
								expander.tracks = playlistToExpand.tracks;
								playlist = expander.
										addTracks(files, titles,
												descriptions, trackTypes).
										build();
							} else {
								error = true;
							}
						} else {
							error = true;
						}
					}

					// error is cleared on this path and on the final else so the shared error
					// block below does not send a second broadcast.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						error = false;
						playlist = null;
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						error = false;
						playlist = null;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					error = true;
				}
				// error is still true here only when currentPlaylist was null, because every path
				// inside the non-null branch clears it.
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// save playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}
