/*
 * A background intent service that loads, expands and saves a Playlist on one worker thread, and
 * reports each outcome through local broadcasts and a status kept in shared preferences. Load,
 * expand and save requests are queued and handled one at a time in onHandleIntent. Cancel requests
 * are acted on at once in onStartCommand on the main thread, so the volatile fields are shared
 * between the two threads. A successful load or expansion replaces the static current playlist,
 * which later expand and save requests read, so an expand needs a loaded or set playlist first.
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

public class Audio567253_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Shared by every action and broadcast name, and with its trailing dot removed it also names
	 * the preferences file.
	 */
	private static final String ACTION_PREFIX 
	= "com.selvario.kou.adam.Audio567253.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED 
	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = "com.selvario.kou.adam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.selvario.kou.adam.PlaylistManager.extra.STATUS";

	/**
	 * Drops the final dot, so the preferences file is the prefix without it.
	 */
	public static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, which compares ages only when the
	 * limit is positive; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio567253_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it is shared by every instance of the service and is still there after the
	 * service is destroyed, as long as the process lives.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Used for both loading and saving. It is written on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel request and not reset, so once set it affects every later request
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	public Audio567253_PlaylistManager() {
		super("Audio567253_PlaylistManager");
	}

	/** sets and persists the status */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/** reads the persisted status */
	static 
	PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(SHARED_PREFS_STATUS_KEY, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reads the persisted status, so callers can check progress without a reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	/** sends the error broadcast with the relevant extras */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/** returns the last playlist loaded or generated */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** updates the current playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** attempts to load a playlist from local storage */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// if playlist has expired discard it
					if (maxAgeMillis > 0) {
						long age = now - playlistLoader.timestamp;
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** attempts to save a playlist to local storage */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			boolean playlistSaved = false;

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					playlistSaved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (playlistSaved) {
				setStatus(PlaylistStatus.SAVED);
				// Broadcast notification of playlist save
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast in this class goes
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// try to abort any loading or expanding still in progress
		// (except while saving)
		if (status != PlaylistStatus.SAVING) {
			if( null != playlistLoader ) {
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				{ playlistExpander.cancel(); }
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The load counts as cancelled if this instance has had any cancel request, or
					// if the loader or an expander left from an earlier request is cancelled.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null 
							|| !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Broadcast notification of playlist load
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, 
										playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Broadcast notification that the playlist was not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a copy of the static reference, so the expansion works from one playlist
				// even if another thread replaces it.
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					// All four array ids must be supplied; a missing extra gives 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId 
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId 
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has been broadcast.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander 
								= new Playlist.PlaylistBuilder(
										original.id, 
										original.name);
							if (playlistExpander != null) {
								String[] files 
									= res.getStringArray(filesResId);
								String[] titles 
									= res.getStringArray(titlesResId);
								String[] descriptions 
									= res.getStringArray(descriptionsResId);
								String[] trackTypes 
									= res.getStringArray(trackTypesResId);
								// The builder is created with the original id and name, and here
								// it also copies the descriptive fields, so the expanded playlist
								// keeps the original's identity and metadata and only its tracks
								// change.
								playlistExpander.description = original.description;
								playlistExpander.category = original.category;
								playlistExpander.author = original.author;
								playlistExpander.artwork = original.artwork;
								playlist = playlistExpander.addTracks(
										files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					// A cancel that arrives while the builder is running is found here, after
					// build has returned.
					if (playlistExpander == null 
							|| !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							{ AudioService.onPlaylistExpanded(playlist); }

							// Broadcast notification of playlist expansion
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
								.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, 
										playlist.id);
								localBroadcastManager.sendBroadcast(
										broadcast);
							}
							// Saving comes after the expanded broadcast, so receivers get EXPANDED
							// before SAVED or the save error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the time this queued request is handled.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel requests included, for onHandleIntent, where
		// a cancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
