package com.selvario.kou.adam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.selvario.kou.adam.Playlist.PlaylistBuilder;
import com.selvario.kou.adam.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that runs on a separate thread to load, expand and save
 * playlists. The playlists are expanded from string array resources.
 */
public class Audio567248_PlaylistManager extends IntentService {


	/**
	 * Set only during an EXPAND intent; onStartCommand and onDestroy read it from other threads to
	 * cancel the running expansion, hence volatile.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Static so the playlist outlives one service instance and is shared by the LOAD, EXPAND and
	 * SAVE intents and by getLoadedPlaylist().
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent; it
	 * is never reset to false within an instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Also written to shared preferences by setStatus, since the in-memory value is lost when the
	 * service is destroyed.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	
	
	public Audio567248_PlaylistManager() 
	{
		super("Audio567248_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	
	
	

	// ---------------------------------
	//      STATIC UTILITY METHODS
	// ---------------------------------
	
	/**
	 * Creates an intent that can be used to load an previously-saved playlist.
	 * The maximum age is set to 0, so the saved playlist is never considered stale.
	 * 
	 * @param context
	 * 		The context used to create the intent.
	 * @param filename
	 * 		The filename of the saved playlist.
	 * @return
	 * 		An intent that can be used to load the playlist.
	 */
	static
	Intent createLoadIntent(Context context, String filename) {
		
		// The action string must match the LOAD branch in onHandleIntent exactly, or the intent is
		// ignored.
		Intent intent = new Intent(
				"com.selvario.kou.adam.Audio567248.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audio567248_PlaylistManager.class
		);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the staleness check in loadPlaylist off; leaving the extra out
		// gives the 86400000 ms (24 h) default instead.
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}


	
	
	/**
	 * Returns null on stale, missing or unreadable files and when the loader is already cancelled
	 * or finished; the reason is left in status for the caller.
	 */
	private
	Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		
		PlaylistLoader loader = null;

		
		// Published in the field before opening, so a CANCEL arriving in onStartCommand can reach
		// this loader.
		playlistLoader = new PlaylistLoader();
		loader = playlistLoader;
		
		
		if (loader == null)
			return null;
		

		Playlist playlist = null;

		
		try {

			// Time is taken before load() so the time spent loading is not counted in the age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);

			
			// If the loading was cancelled or has already finished, then exit
			// immediately.
			if (loader.isCancelled() || loader.isFinished())
				return playlist;
			
			
			// Check whether the saved playlist has recently been saved.
			long ageMillis = currentTimeMillis - loader.timestamp;
			
			// Handle the case when the playlist is considered stale.
			if (maxAgeMillis > 0) {
				// A negative age means the file's timestamp lies in the future; that is treated as
				// stale too. Example: max 86400000, age 90000000 gives STALE.
				if (ageMillis < 0 || ageMillis > maxAgeMillis) {
				
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// Hand over the playlist that was just loaded to the audio service.
			AudioService.onPlaylistLoaded(playlist);
		
		}
		
		catch (FileNotFoundException e) {
			// Missing file is kept apart from other IO errors so receivers can tell NOT_FOUND from
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		
		return playlist;
	}
	
	
	
	
	/**
	 * Reads the status of the playlist manager from the persistent store.
	 * This keeps the status available after the service has been destroyed.
	 * 
	 * @param context
	 * 		The context (calling activity) used to obtain a handle to the
	 * 		persistent store.
	 * @return
	 * 		The status of the playlist manager, or {@link PlaylistStatus#UNKNOWN}
	 * 		if none has been stored.
	 */
	static
	PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.selvario.kou.adam.Audio567248.PlaylistManager", 
				Context.MODE_PRIVATE
		);

		// The contains() check avoids parsing a default; an unknown stored name would still make
		// valueOf throw IllegalArgumentException.
		return (preferences == null || !preferences.contains("STATUS")) ? 
				defaultStatus : 
				PlaylistStatus.valueOf(
						preferences.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()
						)
				);
	}
	
	
	
	public static 
	String getActionPrefix() {
		return "com.selvario.kou.adam.Audio567248.PlaylistManager.";
	}
	
	
	
	
	/**
	 * Convenience method that sets the playlist.  The setter method is given
	 * default access instead of private access.
	 * 
	 * @param playlist The playlist that becomes the loaded playlist.
	 */
	static 
	void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	
	
	// ---------------------------------
	//      CLASS METHODS
	// ---------------------------------
	
	/**
	 * Saves the specified playlist into the given filename.
	 * 
	 * @param playlist The playlist that will be saved.
	 * @param filename The filename of the file used to store the playlist.
	 */
	private
	void savePlaylist(Playlist playlist, String filename) {
	
		// An empty or null filename is rejected before a loader is made, so nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy can see it; onDestroy leaves a loader alone while
		// status is SAVING.
		PlaylistLoader loader = (playlistLoader = new PlaylistLoader(playlist));
		
		if (loader == null)
			return;
		
		
		try {
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);

		} 
		
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
	
	
	
	/**
	 * Every status change is written with commit(), so it is on disk before the next step, where
	 * the static is* helpers can read it.
	 */
	private
	void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.selvario.kou.adam.Audio567248.PlaylistManager", 
				Context.MODE_PRIVATE
		);

		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
		
	}
	
	
	
	
	private
	void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so setStatus must be called before broadcastError for receivers to get
		// the right reason.
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
		
	}
	
	
	
	
	/** 
	 * Returns the currently loaded playlist.
	 */
	static
	Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	
	
	/**
	 * Returns true if the stored status of the playlist manager is expanding.
	 * 
	 * @param context
	 * 		The context (calling activity) used for reading from the persistent 
	 * 		store.
	 * @return
	 * 		True if the previous status of the playlist was 
	 * 		{@link PlaylistStatus#EXPANDING PlaylistStatus.EXPANDING}.
	 */
	static
	boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	static
	boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return 
				(status == PlaylistStatus.LOADING)
				||
				(status == PlaylistStatus.EXPANDING)
		;
		
	}
	
	
	
	
	static
	boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return 
				(status == PlaylistStatus.SAVING)
				||
				(status == PlaylistStatus.EXPANDING)
		;
		
	}
	
	
	
	
	@Override
	public 
	void onCreate() {
		super.onCreate();

		
		// Must be set here: every broadcast in onHandleIntent uses it, and the worker thread runs
		// only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	
	
	
	
	@Override
	public 
	void onDestroy() {

		// A loader that is saving the playlist is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		
		// Interrupt the expanding task only if it is running or pending.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}


		super.onDestroy();
		
	}
	

	
	@Override
	protected 
	void onHandleIntent(Intent intent) {
		// A null intent is ignored rather than treated as an unknown action.
		if (intent == null)
			return;

		final String action = intent.getAction();
		

		// ===============================================
		//  HANDLE ACTION_LOAD
		// -----------------------------------------------
		if ("com.selvario.kou.adam.Audio567248.PlaylistManager.action.LOAD".equals(action)) {
		
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra(
					"com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS
			);
			
			
			// The error broadcast carries no filename extra here, since the filename is null or
			// empty.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist.
			Playlist playlist = loadPlaylist(filename, /* maxAge */ maxAgeMillis);
			
			// Cancelling is checked after loading, so a CANCEL during the read still ends in
			// CANCELLED_LOADING and not in a loaded broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				Intent notLoaded = new Intent();
				notLoaded.setAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
				notLoaded.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);				
				broadcastManager.sendBroadcast(notLoaded);
				return;
			}
			
			// Broadcast the loaded playlist.
			if (playlist != null) {
				Intent loaded = new Intent();
				loaded.setAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The static is set before the broadcast goes out, so receivers calling
				// getLoadedPlaylist() see the new playlist.
				loadedPlaylist = playlist;
				loaded.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
				loaded.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(loaded);
			}
			
			return;
		}
		// /ACTION_LOAD
		// -----------------------------------------------
		

		
		// ===============================================
		//  HANDLE ACTION_EXPAND
		// -----------------------------------------------
		if ("com.selvario.kou.adam.Audio567248.PlaylistManager.action.EXPAND".equals(action)) {

			// Retrieve the currently loaded playlist.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = loadedPlaylist;
			
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			
			// Retrieve the resource ids used to expand the playlist.
			final String playlistId				= playlist.id;
			// A missing resource id extra defaults to 0, and getStringArray throws
			// Resources.NotFoundException for it.
			final int filesResId 					= intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId 					= intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId 		= intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId			= intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename				= intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
			// Saving needs both a filename and the boolean flag; an empty filename turns it off, a
			// null one leaves it on and savePlaylist then rejects it.
			final boolean saveAfterExpanding= 
					("".equals(filename) || false == intent.getBooleanExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) 
					? false : true;
			
					
			
			
			
			Playlist expandedPlaylist = null;
			
			// A cancel received before this point skips expanding and ends the request here.
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			
			else if (playlist != null) {

				final Resources resources = getResources();
				
				if (resources != null) {
					// Published in the field before the build, so CANCEL or onDestroy can stop it
					// mid-build.
					playlistExpander = new PlaylistBuilder(
							playlist.id, 
							playlist.source
					);
					if (playlistExpander != null) {
						
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.files = playlist.files;
						playlistExpander.titles = playlist.titles;
						playlistExpander.descriptions = playlist.descriptions;
						playlistExpander.trackTypes = playlist.trackTypes;
						
						expandedPlaylist = playlistExpander.addTracks(
								files, 
								titles, 
								descriptions, 
								trackTypes
						).build();
					}
				}
			}
			
			
			// Checked after building, so a cancelled build is reported as CANCELLED_EXPANDING and
			// not as EXPANDED.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			
			if (expandedPlaylist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			else {
				
				// Update the playlist manager's status.
				setStatus(PlaylistStatus.EXPANDED);
				
				
				// Hand over the playlist to the audio service.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				
				// Broadcast a notification that the playlist had been expanded.
				if (expandedPlaylist != null) {
					Intent expanded = new Intent();
					expanded.setAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The static is replaced before the broadcast, so receivers and a later SAVE
					// see the expanded playlist.
					loadedPlaylist = expandedPlaylist;
					expanded.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(expanded);
				}
				
				
				// Save the playlist after finished notifying activities.
				if (saveAfterExpanding) {
					// The save runs on this same worker thread after the EXPANDED broadcast, so
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			
			
			return;
		}
		// /ACTION_EXPAND
		// -----------------------------------------------
		
		

		// ===============================================
		//  HANDLE ACTION_SAVE
		// -----------------------------------------------
		if ("com.selvario.kou.adam.Audio567248.PlaylistManager.action.SAVE".equals(action)) {
						
			// The loaded playlist may be null here; savePlaylist then sets ERROR_SAVING and
			// broadcasts an error.
			setStatus(PlaylistStatus.SAVING);
			// get the currently loaded playlist.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
			return;
		}
		// /ACTION_SAVE
		// -----------------------------------------------
		
		
		
		// ===============================================
		//  HANDLE ACTION_CANCEL
		// -----------------------------------------------
		// The cancel action is handled during onStartCommand() at the beginning.
		if ("com.selvario.kou.adam.Audio567248.PlaylistManager.action.CANCEL".equals(action)) 
			return;
		// /ACTION_CANCEL
		// -----------------------------------------------
		
		
		
	}
	

	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running load or
	 * expand at once instead of waiting its turn.
	 */
	@Override 
	public 
	int onStartCommand(Intent intent, int flags, int startId) {				
		
		// Quick (but important) pre-processing of the Intent 
		if (intent != null) {
			final String action = intent.getAction();
			
			
			// Handle the case when the service receives an ACTION_CANCEL intent.
			if ("com.selvario.kou.adam.Audio567248.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// The intent is still passed on and queued; onHandleIntent simply returns for
				// CANCEL.
				stopSelf();
			}
			
		}
		
		
		return super.onStartCommand(intent, flags, startId);
	}

			
	
}
