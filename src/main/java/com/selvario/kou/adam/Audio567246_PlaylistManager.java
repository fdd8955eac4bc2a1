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

/**
 * An IntentService subclass for handling asynchronous loading, expanding or
 * saving of a playlist and storing it in the instance holder that stores the
 * current Playlist globally throughout the application.
 */
public class Audio567246_PlaylistManager extends IntentService {
	/**
	 * Namespace shared by the keys below; callers can read it through getPrefix().
	 */
	private static final String PREFIX =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the last request status, so other components
	 * can read it through readStatus().
	 */
	private static final String PREFERENCES_NAME =
			"com.selvario.kou.adam.Audio567246.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			"com.selvario.kou.adam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.selvario.kou.adam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum playlist age used when a load request does not specify one.
	 */
	private static final long LOAD_DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Getter for the intent that must be sent to the PlaylistManager service
	 * in order to load a playlist.
	 * 
	 * @param context The context within which the return intent must be used.
	 * @param filename The file name of the playlist.
	 * @return An intent that can be sent to the PlaylistManager in order to load
	 * a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio567246_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load returns the
		// file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Load a playlist from a file saved locally on this device.
	 * 
	 * @param filename The file name of the playlist.
	 * @param maxAge The maximum age, measured in milliseconds, after which the 
	 * playlist will be considered stale and will not be returned (unless the
	 * max age is 0 or less).
	 * @return A Playlist instance loaded from the file, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when cancelled, failed, stale, missing or unreadable, and sets the status
		// for each case except cancellation.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();				

		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the playlist's
				// measured age.
				long time = System.currentTimeMillis();
		
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					
					return playlist;
				}
				
				long difference = time - loader.timestamp;
				
				// Staleness is checked only when maxAge is positive. A timestamp in the future
				// (negative difference) also counts as stale. For example, with maxAge 86400000
				// and a timestamp 25 hours old, the difference is 90000000, which is stale.
				if (maxAge > 0 && (difference < 0 || difference > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}
				
				// The file is parsed only after the age check passes, so stale playlists are never
				// read.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the last status stored in the shared preferences.
	 * 
	 * @param contextWrapper The ContextWrapper used to retrieve the status 
	 * from the internal private app storage using shared preferences.
	 * @return The current state of the aggregate playlist request.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, 
						MODE_PRIVATE);
		
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// PlaylistStatus constant.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * The loader instance used to load or save the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The expander instance used to expand the playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The status of the current request.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Flag to indicate whether the request has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Broadcast manager instance used to send responses off to interested 
	 * receivers.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The instance that stores the current playlist which may have already 
	 * been loaded and expanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Getter for the current aggregate playlist instance.
	 * 
	 * @return The current aggregate playlist instance, or null if no playlist
	 * is currently loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Indicates whether the current aggregate playlist request is in the 
	 * middle of expanding the playlist.
	 * 
	 * @param contextWrapper The ContextWrapper used to retrieve the status 
	 * from the internal private app storage using shared preferences.
	 * @return Whether the current aggregate playlist request is currently
	 * expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the current aggregate playlist request is in the 
	 * middle of fetching or expanding the playlist.
	 * 
	 * @param contextWrapper The ContextWrapper used to retrieve the status 
	 * from the internal private app storage using shared preferences.
	 * @return Whether the current aggregate playlist request is currently
	 * fetching or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates whether the current aggregate playlist request is in the 
	 * middle of saving or expanding the playlist.
	 * 
	 * @param contextWrapper The ContextWrapper used to retrieve the status 
	 * from the internal private app storage using shared preferences.
	 * @return Whether the current aggregate playlist request is currently
	 * saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Setter for the global current aggregate playlist instance.
	 * 
	 * @param newPlaylist The new playlist instance.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Save a Playlist instance into a file in the specified path.
	 * 
	 * @param playlist The playlist instance to be saved.
	 * @param filename The playlist file's file name or path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null target file name fails before any loader is created, and still
		// broadcasts an error.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent response = new Intent();
			response.setAction(ACTION_PLAYLIST_SAVED);
			response.addCategory(Intent.CATEGORY_DEFAULT);
			response.putExtra(EXTRA_FILENAME, filename);
			// SAVED is stored before the broadcast, so receivers that call readStatus see the
			// final state.
			broadcaster.sendBroadcast(response);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Setter for the latest state of the request, which is also stored in
	 * the shared preferences.
	 * 
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// The status is mirrored into preferences so the static is...() queries can read it from
		// other components.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 
				MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit() writes synchronously, so a readStatus call after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the error status and information about the issue along with 
	 * the playlist that was being worked on.
	 * 
	 * @param filename The file name of the playlist being worked on.
	 * @param playlistId The ID of the playlist being worked on.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(ACTION_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent along with the error so receivers can tell which stage
		// failed.
		response.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			response.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(response);	
	}
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio567246_PlaylistManager() {
		super("Audio567246_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written. Only loading
		// and parsing are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isLoading() || loader.isParsing())) {
			// Cancel loading and parsing when the service goes away, unless
			// saving.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					LOAD_DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// The cancel flag is checked after loading, so a cancel that arrives during the load
			// turns its result into CANCELLED_LOADING.
			if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			// No status is set here because loadPlaylist already stored STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent response = new Intent();
				response.setAction(ACTION_PLAYLIST_NOT_LOADED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra(EXTRA_STATUS, status.name());
				response.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(response);
				
				return;
			}
			
			if (playlist != null) {
				Intent response = new Intent();
				response.setAction(ACTION_PLAYLIST_LOADED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				// The global playlist is replaced only on a successful load, so failures keep the
				// earlier one.
				currentPlaylist = playlist;
				response.putExtra(EXTRA_FILENAME, filename);
				response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(response);
			}
			
			return;
		}
				
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// The resource ids default to 0 when missing. getStringArray(0) then throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);			
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			
			// A null file name also passes this test. The save flag is then read, and savePlaylist
			// rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if (cancelled) {
				// Skip expanding when the request has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
			
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id, 
							playlist.name);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = 
								resources.getStringArray(descriptionsResId);
						String[] trackTypes = 
								resources.getStringArray(trackTypesResId);
						expander.author = playlist.author;
						expander.info = playlist.info;
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;

						expandedPlaylist = expander.addTracks(files, titles, 
								descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is checked before the null result, so a cancelled build reports
			// CANCELLED_EXPANDING rather than an error.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
			
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null) {
				Intent response = new Intent();
				response.setAction(ACTION_PLAYLIST_EXPANDED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the global one before any save, and whether or
				// not that save succeeds.
				currentPlaylist = expandedPlaylist;
				response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(response);
			}
			
			if (!saveAfterExpanding) {
				return;
			}
			
			// Saving runs on this same worker thread, after the expanded broadcast has been sent.
			savePlaylist(expandedPlaylist, filename);
												
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, on the main thread, because onHandleIntent runs queued
		// requests one at a time and could not reach the work already running.
		if (intent != null) {
			String action = intent.getAction();
			 
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never cleared, so any request still queued on this instance sees it
				// as cancelled.
				cancelled = true;
				
				if (loader != null) {
					// Cancel loading and parsing when requested.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}
}
