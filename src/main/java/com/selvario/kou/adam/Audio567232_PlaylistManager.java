/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each stage is recorded as a PlaylistStatus, both in a field and in SharedPreferences, so
 * that the static checks can be made from other components without a service instance. Results go
 * out as local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread and sets
 * flags that the worker checks between steps. The loaded or expanded playlist lives in a static
 * field that outlives the service, so EXPAND and SAVE rely on an earlier LOAD or a call to
 * setCurrentPlaylist.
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

public class Audio567232_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name in this class is built from this prefix, so senders and
	 * receivers must use it.
	 */
	public static String getActionPrefix() { return "com.selvario.kou.adam.Audio567232.PlaylistManager."; }
	
	/**
	 * Reads the status last persisted by setStatus, and returns UNKNOWN if none has been written
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the "STATUS" key must match the ones used in setStatus.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.selvario.kou.adam.Audio567232.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(
        			settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		
		return status;
	}
	
	/**
	 * True while a load or an expansion is in progress, as seen from the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a save is running; EXPANDING counts too, because an expansion may end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra would default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, 
				Audio567232_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * broadcastError also reads it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it holds for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so the playlist survives the service stopping and is shared with setCurrentPlaylist
     * and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
	public Audio567232_PlaylistManager() {
		super("Audio567232_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save that is under way
		// is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null &&
				(playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This check runs here rather than in onHandleIntent, which would see CANCEL only
            // after the current job had finished. The intent still goes to super and is queued,
            // but onHandleIntent ignores it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	cancelled = true;
        		if (playlistLoader != null)
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (playlistExpander != null)
        			playlistExpander.cancel();
        		stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(
        				"com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
            	// Falls back to one day when the sender gave no max age.
            	long maxAgeMillisecs = intent.getLongExtra(
        				"com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS",
        				DateUtils.DAY_IN_MILLIS);
            	
            	// A null or empty filename skips loading and is reported as ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	
	            	// Cancellation is checked first, so a playlist that finished loading just
	            	// before a cancel is still discarded.
	            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	            			(playlistExpander != null && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		if (playlist != null) {
			            	Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	// The playlist is stored before the broadcast, so receivers that call
			            	// getCurrentPlaylist already see it.
			            	currentPlaylist = playlist;
			            	broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
	            	} else {
		            	Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist last set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	// Expanding builds a new playlist from the current one's metadata plus tracks
            	// taken from four string-array resources named in the intent.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	
            	if (currentPlaylist != null) {
	            	String playlistId = currentPlaylist.id;
	            	int filesResId = intent.getIntExtra(
	            			"com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra(
	            			"com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra(
	            			"com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra(
	            			"com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra(
	            			"com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
	            	// The "".equals test lets a null filename through. savePlaylist then rejects
	            	// it and reports ERROR_SAVING.
	            	boolean saveAfterExpanding = (!"".equals(filename) && 
	            			intent.getBooleanExtra(
	            					"com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	            							false));
	            	
	            	// A cancel that arrived before building starts ends the job here with
	            	// CANCELLED_EXPANDING.
	            	if (cancelled) {
	            		playlist = null;
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylist.id);
	            		return;
	            	} else {
		            	Resources resources = currentPlaylist != null ? getResources() : null;
		            	
		            	if (resources != null) {
			            	// The builder takes only the id and name, so the remaining metadata is
			            	// copied across field by field.
			            	playlistExpander = new Playlist.PlaylistBuilder(
			            			currentPlaylist.id, currentPlaylist.name);
			            	
			            	if (playlistExpander != null) {
			            		String[] files = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				            	String[] descriptions = resources.getStringArray(descriptionsResId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResId);
				                
				            	playlistExpander.description = currentPlaylist.description;
				            	playlistExpander.author = currentPlaylist.author;
				            	playlistExpander.category = currentPlaylist.category;
				            	playlistExpander.version = currentPlaylist.version;
				            	// The four arrays are passed side by side, and build() yields the
				            	// expanded playlist.
				            	playlist = playlistExpander.addTracks(
			            				files, titles, descriptions, trackTypes).build();
			            	}
		            	}
	            	}
	            	
	            	// Cancellation wins even when build() returned a playlist.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
                    	// AudioService is told about the expanded playlist, which replaces
                    	// currentPlaylist just after.
                    	AudioService.onPlaylistExpanded(playlist);
	            		if (playlist != null) {
			            	Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	currentPlaylist = playlist;
			            	broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                broadcaster.sendBroadcast(broadcastIntent);
	            		}
		                
		                // Saving moves the status on from EXPANDED to SAVING, and then to SAVED or
		                // ERROR_SAVING.
		                if (saveAfterExpanding)
		                	savePlaylist(playlist, filename);
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	                }
            	} else {
            		// There is no current playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        		// This saves currentPlaylist as it stands. If it is null, or the filename is
        		// missing, savePlaylist reports ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(currentPlaylist, intent.getStringExtra(
        				"com.selvario.kou.adam.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
	 * it returns null and leaves the reason in status. A cancelled load sets no status, and the
	 * caller's cancellation check reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long millisecondsOld = 
						currentTime - playlistLoader.timestamp;
					
					// Example: with a one-day max age of 86,400,000 ms and a timestamp 90,000,000
					// ms old, the playlist is STALE. A timestamp in the future gives a negative
					// age and is also STALE.
					if (maxAgeMillisecs > 0 && (millisecondsOld < 0 || 
							millisecondsOld > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                	
						// AudioService gets the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Only a successful save returns early. Every other path, whether a bad argument or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader, so onDestroy and CANCEL now act on the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
	                Intent intent = new Intent();
		            intent.setAction(
		            		getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
	                broadcaster.sendBroadcast(intent);
	                
	                return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first and then persisted with commit, which writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences settings = getSharedPreferences("com.selvario.kou.adam.Audio567232.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString("STATUS", newStatus.name());
            	editor.commit();
            }
        }
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the error status before calling
	 * this, as every call here does.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Lets other components install a playlist for later EXPAND or SAVE intents.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
