/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and through a status that is also stored in shared preferences.
 * A load reads a file with Playlist.PlaylistLoader, checks the file's age and, on success, stores
 * the result as the static current playlist. An expand rebuilds that current playlist with tracks
 * taken from string-array resources using Playlist.PlaylistBuilder, and can save it afterwards.
 * Expand and save both read the static current playlist, so a load or setCurrentPlaylist must come
 * first.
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

public class Audio567236_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance and is shared with package callers through
	 * getCurrentPlaylist. onHandleIntent sets it after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because these fields are written in onHandleIntent on the worker thread and read in
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the status. setStatus also stores it in preferences so the static helpers
	 * can read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    // Codes for Intent actions this service will handle
	public static String getActionPrefix() {
		return "com.selvario.kou.adam.Audio567236.PlaylistManager.";
	}
    private static String getActionLoad() { return getActionPrefix() + "action.LOAD"; }
    private static String getActionExpand() { return getActionPrefix() + "action.EXPAND"; }
    private static String getActionSave() { return getActionPrefix() + "action.SAVE"; }
	private static String getActionCancel() { return getActionPrefix() + "action.CANCEL"; }

    // Codes for values of extras for Intent actions this service will handle
    private static String getExtraFilename() { return "com.selvario.kou.adam.PlaylistManager.extra.FILENAME"; }
    private static String getExtraMaxAge() { return "com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS"; }
    private static String getExtraFilesResId() { return "com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID"; }
    private static String getExtraTitlesResId() { return "com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID"; }
    private static String getExtraDescriptionsResId()
		{ return "com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }
    private static String getExtraTrackTypesResId()
		{ return "com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID"; }
    private static String getExtraSaveAfterExpanding()
		{ return "com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }

    // Codes for broadcast messages this service will send
    private static String getActionPlaylistLoaded()
		{ return "com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_LOADED"; }
    private static String getActionPlaylistNotLoaded()
		{ return "com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; }
    private static String getActionPlaylistExpanded()
		{ return "com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; }
    private static String getActionPlaylistSaved()
		{ return "com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_SAVED"; }
    private static String getActionError()
		{ return "com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.ERROR" ; }

    // Codes for values of extras for broadcast Intent actions this service will send
    private static String getExtraPlaylistId() { return "com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID"; }
    private static String getExtraStatus() { return "com.selvario.kou.adam.PlaylistManager.extra.STATUS"; }

	
    public Audio567236_PlaylistManager() {
        super("Audio567236_PlaylistManager");
    }
    
	/**
	 * Max age 0 makes loadPlaylist accept any timestamp; an intent without this extra falls back
	 * to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(getActionLoad(), null, context, Audio567236_PlaylistManager.class);
		load.putExtra(getExtraFilename(), filename);
		load.putExtra(getExtraMaxAge(), 0L);
		return load;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast that
	 * carries the filename. Otherwise the loader field is replaced by a loader wrapping the
	 * playlist, so a cancel during the save reaches this loader. An IOException also ends in
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = true;
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			ok = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);          
				} catch (IOException e) { ok = false; e.printStackTrace(); }
			} else {
				return;
			}
		}
		if (ok) {
			Intent saved = new Intent();
			saved.setAction(getActionPlaylistSaved());
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(getExtraFilename(), filename);
			localBroadcastManager.sendBroadcast(saved);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status so that it can be read through readStatus()
		SharedPreferences prefs = getSharedPreferences("com.selvario.kou.adam.Audio567236.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value is turned back into the
	 * enum by its name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.selvario.kou.adam.Audio567236.PlaylistManager",
				MODE_PRIVATE
			);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				);
		}
		return status;
	}

	/**
	 * Like the helpers below, this checks the stored status rather than the in-memory field, so
	 * any ContextWrapper can call it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write can finish; an active loader is
		// otherwise stopped by setting its state to CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * maxAgeMillis is a max age in milliseconds; 0 or less accepts any timestamp. With
	 * maxAgeMillis = 86400000 and a file saved 90000000 ms ago, age exceeds maxAgeMillis and the
	 * status is STALE, so null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Example: with maxAgeMillis 86400000 and a file saved 3600000 ms ago, age
						// is within range and the playlist is returned as FRESH; with maxAgeMillis
						// 0 the age test is skipped.
						long age = now - loader.timestamp;
						// A negative age means the stored timestamp is in the future, which is
						// also treated as stale.
						if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent makes this playlist
							// current.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			  catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}

	/**
	 * The status extra is the status at call time, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(getActionError());
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(getExtraStatus(), status.name());
		if (filename != null) {
			error.putExtra(getExtraFilename(), filename);
		}
		if (playlistId != null) {
			error.putExtra(getExtraPlaylistId(), playlistId);
		}
		localBroadcastManager.sendBroadcast(error);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (getActionCancel().equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}
			}
		}
		// The super call still queues every intent, including cancels, which onHandleIntent then
		// skips.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;

			if (getActionLoad().equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(getExtraFilename());
				// An intent without this extra accepts files up to one day old; createLoadIntent
				// passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(getExtraMaxAge(), DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load sends an
					// ERROR broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoaded = new Intent();
						notLoaded.setAction(getActionPlaylistNotLoaded());
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(getExtraStatus(), status.name());
						notLoaded.putExtra(getExtraFilename(), filename);
						localBroadcastManager.sendBroadcast(notLoaded);
					} else if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(getActionPlaylistLoaded());
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						loaded.putExtra(getExtraFilename(), filename);
						loaded.putExtra(getExtraPlaylistId(), playlist.id);
						localBroadcastManager.sendBroadcast(loaded);
					}
				}
				
			} else if (getActionExpand().equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expand works on the static current playlist; if it is null the result is
				// ERROR_EXPANDING and an error broadcast with no filename or id.
				playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				if (playlist != null) {
					// All four ids go to getStringArray below, so each one must name a
					// string-array resource.
					filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
					titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
					descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
					trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
					filename = intent.getStringExtra(getExtraFilename());
					// Saving needs the flag set to true and a filename that is not empty; a
					// missing filename is null, passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
						&&(intent.getBooleanExtra(getExtraSaveAfterExpanding(), false));
					String playlistId = playlist.id;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies id, name and the other metadata from the current
							// playlist, then adds one track per entry of the four arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled from onStartCommand takes priority; a null result
					// without cancellation falls through to ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The callback receives the expanded playlist, which becomes current just
						// after.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent expanded = new Intent();
						expanded.setAction(getActionPlaylistExpanded());
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						expanded.putExtra(getExtraPlaylistId(), expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expanded);
						// The save runs after the EXPANDED broadcast, so listeners see the
						// expansion before any PLAYLIST_SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (getActionSave().equals(action)) {

				// Saves the current playlist under the given filename; a null current playlist or
				// a missing filename gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(getExtraFilename());
				savePlaylist(getCurrentPlaylist(), filename);
				
			} else if (getActionCancel().equals(action)) {

				// Cancellation is managed in the onStartCommand override
				
			} else {
				// Ignore unknown actions
			}
		}
	}

}
