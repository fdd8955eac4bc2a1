/*
 * Handles playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, choosing the work by the intent action. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * helpers can report progress from any ContextWrapper. Results go out as local broadcasts. A
 * loaded or expanded playlist is kept in a static field, and the EXPAND and SAVE actions read from
 * it, so a successful load must come before them. CANCEL intents are caught in onStartCommand on
 * the main thread, so they can flag and cancel the running loader or builder while the worker is
 * busy.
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

public class Audio567237_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.selvario.kou.adam";
    private static final String ACTION_PREFIX = PACKAGE + ".Audio567237.";
    private static final String EXTRA_PREFIX = PACKAGE + ".";
    private static final String BROADCAST_PREFIX = PACKAGE + ".Audio567237.";
    /**
     * A preferences file of its own that holds only the status name under STATUS_PREF_KEY, so it
     * outlives this service instance.
     */
    private static final String STATUS_PREF_NAME = "com.selvario.kou.adam.Audio567237.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Action strings matched in onHandleIntent and onStartCommand; the Intent factory uses LOAD.
     */
    private static final String LOAD = ACTION_PREFIX +
            "PlaylistManager.action.LOAD";
    private static final String SAVE = ACTION_PREFIX +
            "PlaylistManager.action.SAVE";
    private static final String EXPAND = ACTION_PREFIX +
            "PlaylistManager.action.EXPAND";
    private static final String CANCEL = ACTION_PREFIX +
            "PlaylistManager.action.CANCEL";
    /**
     * Extra keys; FILENAME, PLAYLIST_ID and STATUS are used both on request intents and on the
     * result broadcasts.
     */
    private static final String FILENAME = EXTRA_PREFIX +
            "PlaylistManager.extra.FILENAME";
    private static final String FILES_RESOURCE_ID = EXTRA_PREFIX +
            "PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESOURCE_ID = EXTRA_PREFIX +
            "PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = EXTRA_PREFIX +
            "PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE = EXTRA_PREFIX +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = EXTRA_PREFIX +
            "PlaylistManager.extra.STATUS";
    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = BROADCAST_PREFIX +
            "PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it survives between service instances; set after a successful load or expand and
     * read by EXPAND, SAVE and getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcasts report this in-memory copy of the status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loading and saving, which is why onDestroy checks for SAVING
     * before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, and LOAD and EXPAND both check it.
     */
    private volatile boolean cancelled;

    /**
     * Stops before the "action." segment, so the result is a prefix of all four action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a running
     * instance; a status stays stored until the next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);

        if(prefs != null) {
            if(prefs.contains(STATUS_PREF_KEY)) {
                String statusName = (prefs.getString(STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name()));

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public Audio567237_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio567237_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result path sends a broadcast, so the manager must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED by setting its state directly, but not
        // while SAVING, because the loader then holds the save in progress.
        if(status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The builder is cancelled whatever the status is.
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing MAX_AGE extra means a one-day limit; createLoadIntent sends 0, which
                // turns the age check off.
                final long maxAge = intent.getLongExtra(MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading returns, so a playlist loaded by then
                    // is dropped and sharedPlaylist stays unchanged.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast is sent, so
                            // receivers calling getSharedPlaylist see the new one.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // STATUS carries the reason loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = sharedPlaylist;

                // Expansion works on the current shared playlist, so a load or earlier expand must
                // have set it.
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Each id names a string-array resource; the four arrays go to addTracks together,
                // in files, titles, descriptions, track types order.
                final int filesResId = intent.getIntExtra(
                        FILES_RESOURCE_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        TITLES_RESOURCE_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        DESCRIPTIONS_RESOURCE_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        TRACK_TYPES_RESOURCE_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // A save follows only when the flag is set and filename is not the empty string.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a CANCEL that came in earlier skips
                // the build entirely.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if(playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The new builder keeps the shared playlist's id and name, and the lines
                        // below copy its basePath, author, description and version.
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.name);
                        if(expander != null) {
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            expander.basePath = playlist.basePath;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expandedPlaylist = expander
                                    .addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancellation seen after the build wins over any result, so a built playlist is
                // thrown away.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist, which replaces sharedPlaylist below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs straight away on the same worker thread, so the status goes
                    // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if(action != null && CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context,
                Audio567237_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 means playlists of any age are accepted.
        intent.putExtra(MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null unless the load succeeds and passes the age check. A cancelled but not failed
     * load returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before load. With maxAge of one day, 86,400,000 ms, a
                // timestamp 90,000,000 ms before now gives age greater than maxAge, so the result
                // is STALE and null.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // a positive max age rejects playlists older than it
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader with one that wraps the playlist to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();

                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returns early on success; any IOException falls through to the shared error
                    // report.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and then the error broadcast has no FILENAME extra.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast sent next reports the new status.
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit writes synchronously, so readStatus called right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller calls setStatus first, and the error
        // broadcast names the specific failure or cancellation.
        broadcastIntent.putExtra(STATUS, status.name());
        // Only the identifiers the caller has are added. Load errors pass a filename and expand
        // errors a playlist id, and an expand with no shared playlist passes neither.
        if(filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
