/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action, and reports each outcome to in-process listeners through
 * LocalBroadcastManager. Every phase change goes through setStatus, which keeps the status in a
 * volatile field and in shared preferences, so other components can poll it with readStatus and
 * the is... helpers. A static currentPlaylist carries a loaded playlist into later expand or save
 * requests, and a successful expand replaces it. Cancel requests are caught in onStartCommand on
 * the main thread; they set flags on the loader and expander, and the worker checks those flags
 * after each long step.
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

/**
 * Requests queue behind one another on a single worker thread, so a cancel request would wait
 * behind the work it means to stop; that is why cancellation acts in onStartCommand rather than in
 * onHandleIntent.
 */
public class Audio567234_PlaylistManager extends IntentService {
	/**
	 * Actions are matched with equals in onHandleIntent and onStartCommand. Extras use a different
	 * prefix, without the Audio567234 segment.
	 */
	static final String ACTION_PREFIX = "com.selvario.kou.adam.Audio567234.PlaylistManager.action.";
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "CANCEL";
	static final String EXTRA_PREFIX = "com.selvario.kou.adam.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Names the preferences file that holds the status, and also serves as the prefix for every
	 * broadcast action. getPrefix returns it with a trailing dot.
	 */
	static final String PREFS_NAME = "com.selvario.kou.adam.Audio567234.PlaylistManager";
	static final String PREFS_KEY_STATUS = "STATUS";
	static final String BROADCAST_ACTION_PREFIX = PREFS_NAME + ".broadcast.";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared here, so it lasts for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance, which is destroyed once its queue empties. An
	 * expand or save request therefore works on whatever an earlier load, expand or
	 * setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Used for both loading and saving; each call of loadPlaylist or savePlaylist replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio567234_PlaylistManager() {
		super("Audio567234_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist. An intent that
	 * lacks this extra instead gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(Audio567234_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
				Audio567234_PlaylistManager.class);
		intent.putExtra(Audio567234_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio567234_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			// The load ends in exactly one broadcast: ERROR for an empty or missing filename or a
			// cancel, PLAYLIST_LOADED on success, PLAYLIST_NOT_LOADED otherwise.
			if(Audio567234_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio567234_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(Audio567234_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading entirely and yields ERROR_LOADING.
				final boolean invalid = (filename == null || "".equals(filename));
				boolean abort = false;
				Playlist newPlaylist = null;

				if(!invalid) {
					newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

					// A cancellation request discards the result, even if loading has already finished.
					if(this.cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						abort = true;
						newPlaylist = null;
					}
				}

				if(invalid) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else if(abort) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else {
					// A null result without a cancel leaves the status that loadPlaylist set, such
					// as STALE, NOT_FOUND or ERROR_LOADING. That status travels in EXTRA_STATUS,
					// so a receiver can tell a stale file from a missing one.
					if(newPlaylist != null) {
						if(newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio567234_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success; a failed or cancelled load
							// keeps the previous playlist.
							Audio567234_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(Audio567234_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio567234_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio567234_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio567234_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio567234_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if(Audio567234_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Rebuilds currentPlaylist with tracks read from four string-array resources whose
				// ids come from the intent.
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// With no current playlist, the request goes straight to ERROR_EXPANDING, and the
				// broadcast has no playlist id.
				final Playlist playlist = Audio567234_PlaylistManager.currentPlaylist;
				String playlistId = null;

				if(playlist != null) {
					playlistId = playlist.id;
					// A missing resource-id extra arrives as 0.
					final int filesResId = intent.getIntExtra(Audio567234_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio567234_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio567234_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = intent.getIntExtra(Audio567234_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(Audio567234_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still passes this test,
					// but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							Audio567234_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false));

					// Checked before any resources are read, so a cancel that arrived earlier
					// costs no work.
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						final Resources res = this.getResources();

						if(res != null) {
							// Stored in the field before addTracks runs, so onStartCommand and
							// onDestroy can cancel it from the main thread.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if(this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The rebuilt playlist keeps the old id, name and metadata; only
								// the tracks come from the resources.
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								this.expander.author = playlist.author;
								this.expander.artwork = playlist.artwork;
								newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may be cancelled from onStartCommand while addTracks runs; a
					// partial result is then dropped.
					if(this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if(newPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);

							if(newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio567234_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio567234_PlaylistManager.currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(Audio567234_PlaylistManager.EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								this.savePlaylist(newPlaylist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if(Audio567234_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds now. If it is null, the request ends as
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio567234_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Audio567234_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if(Audio567234_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel can therefore
	 * reach a loader or expander while the worker is busy with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			if(Audio567234_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {
				this.cancelled = true;
				
				if(this.loader != null) {
					// Sets the loader state directly. The load path sees it through isCancelled
					// after load returns.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(this.expander != null) {
					this.expander.cancel();
				}

				// stopSelf lets onDestroy cancel any loader or expander that is still running.
				this.stopSelf();
			}
		}

		// Every intent, cancel included, is still queued. A cancel therefore reaches
		// onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough. Every other outcome returns null with the status set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if(this.loader != null) {
			try {
				// Taken before load runs, so the age is measured from when the request started,
				// not from when loading finished.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				// A cancelled but not failed load leaves the status at LOADING; the caller's abort
				// check then marks it CANCELLED_LOADING.
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = (now - this.loader.timestamp);

					// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// is STALE. A timestamp later than now gives a negative age and also counts as
					// stale. A max age of 0 accepts any age.
					if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(final FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Replaces the loader field with one that wraps the playlist. onDestroy leaves that loader
	 * alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = ((playlist != null) && (filename != null) && !"".equals(filename));

		if(ok) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			ok = (this.loader != null);

			if(ok) {
				try {
					this.loader.save(this, filename);
					// SAVED and the SAVED broadcast happen only when save returns without
					// throwing.
					this.setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(Audio567234_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio567234_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
				} catch(final IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}

		// Both a bad argument and an I/O failure end here with one ERROR broadcast that carries
		// the filename.
		if(!ok) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Static and reads only preferences, so callers can check progress without a service instance.
	 * The result is UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				Audio567234_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

		if((preferences != null) && preferences.contains(Audio567234_PlaylistManager.PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(Audio567234_PlaylistManager.PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}

	/**
	 * commit writes before it returns, unlike apply, so the stored status is in place before any
	 * broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(Audio567234_PlaylistManager.PREFS_NAME,
				MODE_PRIVATE);

		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if(editor != null) {
				editor.putString(Audio567234_PlaylistManager.PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is read from the field, so callers must set the status first. That status is
	 * the only thing that tells, for example, CANCELLED_LOADING apart from ERROR_LOADING under the
	 * shared ERROR action.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(Audio567234_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio567234_PlaylistManager.EXTRA_STATUS, this.status.name());

		if(filename != null) {
			intent.putExtra(Audio567234_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if(id != null) {
			intent.putExtra(Audio567234_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent and broadcastError use it without a null check.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. Otherwise, a running loader or expander is cancelled
	 * so its result gets discarded.
	 */
	@Override
	public void onDestroy() {
		if(this.status != PlaylistStatus.SAVING) {
			if(this.loader != null) {
				if(this.loader.isLoading() || this.loader.isSaving()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(this.expander != null) {
			if(this.expander.isStarted() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Shared across service instances because the field is static.
	 */
	static Playlist getCurrentPlaylist() {
		return (Audio567234_PlaylistManager.currentPlaylist);
	}

	/**
	 * The helpers below read the persisted status, not the instance field, so they work from any
	 * context.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio567234_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio567234_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio567234_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio567234_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Gives the preference name followed by a dot, the same prefix the broadcast actions begin
	 * with.
	 */
	public static String getPrefix() {
		return (Audio567234_PlaylistManager.PREFS_NAME + ".");
	}
}
