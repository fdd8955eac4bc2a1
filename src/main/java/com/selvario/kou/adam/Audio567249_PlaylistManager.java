/*
 * Runs playlist loading, expanding and saving as requests handled one at a time on a background
 * service worker, and reports each result as a local broadcast. Each request first writes a
 * PlaylistStatus, which is kept in a field and also persisted to private preferences, so static
 * helpers such as readStatus, isExpanding and isLoadingOrExpanding can query it from any context.
 * A load stores its result in the static loadedPlaylist field, and expand and save then work on
 * that field, so a load or setLoadedPlaylist must come first. Cancel requests are acted on in
 * onStartCommand, which flags the current loader and expander while the worker is busy.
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
 * IntentService delivers each start intent to onHandleIntent on one worker thread in arrival
 * order, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio567249_PlaylistManager extends IntentService
{
    // Statuses
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Loaded playlist.
    private static Playlist loadedPlaylist;
    
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    // Cancelable loader and expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader and expander are replaced by each load, save or expand and stay set afterwards, so
     * the main-thread methods can reach whatever the worker is running; volatile makes the new
     * reference visible across threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    // Set when a cancel action arrives.
    private volatile boolean cancelled;

    /**
     * Name of the private preferences file that holds the STATUS key written by setStatus and read
     * by readStatus.
     */
    private static final String PREFS_NAME =
        "com.selvario.kou.adam.Audio567249.PlaylistManager";

    /**
     * getActionPrefix exposes this for intent filters; every ACTION_ and BROADCAST_ string below
     * starts with it.
     */
    private static final String ACTION_PREFIX =
        "com.selvario.kou.adam.Audio567249.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";

    // Actions
    public static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    // Expand params
    public static final String EXTRA_FILES_RES_ID =
        "com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Load/save params
    public static final String EXTRA_FILENAME =
        "com.selvario.kou.adam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast values
    public static final String EXTRA_STATUS =
        "com.selvario.kou.adam.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    public static final String BROADCAST_ERROR = 
        ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public Audio567249_PlaylistManager()
    {
        super("Audio567249_PlaylistManager");
    }

    /**
     * Creates a load intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(
            Audio567249_PlaylistManager.ACTION_LOAD, null,
            context, Audio567249_PlaylistManager.class
        );
        result.putExtra(
            Audio567249_PlaylistManager.EXTRA_FILENAME,
            filename
        );
        // A zero max age makes loadPlaylist skip the staleness check, so a playlist of any age
        // loads; an intent without this extra gets DAY_IN_MILLIS in onHandleIntent instead.
        result.putExtra(
            Audio567249_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L
        );
        return result;
    }

    /**
     * Loads a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stored in the shared field before loading starts, so onStartCommand or onDestroy can
        // cancel this load.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        
        if (loader != null)
        {
            try
            {
                // Get current time.
                long now = System.currentTimeMillis();
    
                // Load.
                loader.load(this, filename);
                
                // Check for cancellation or abort.
                if (loader.isCancelled() == true ||
                    loader.hasFailed() == true)
                {
                    // On cancel no status is written here; onHandleIntent checks for
                    // cancellation next and sets CANCELLED_LOADING. An abort is ERROR_LOADING.
                    if (loader.hasFailed() == true)
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
    
                // Check for playlist too old.
                long delta = now - loader.timestamp;
                // The age is measured from the time read before the load started. With a limit of
                // 86,400,000 (one day) and a timestamp 90,000,000 ms before now, delta exceeds the
                // limit and the result is STALE; a timestamp in the future gives a negative delta
                // and is STALE too. A zero or negative limit turns the check off.
                if (maxAgeMillisecs > 0
                    && (delta < 0 || delta > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    // onHandleIntent turns this null into a NOT_LOADED broadcast carrying STALE.
                    return null;
                }
    
                // Get loaded playlist.
                result = loader.getPlaylist(this);
                    
                // Lastly, set status to fresh.
                setStatus(PlaylistStatus.FRESH);
                
                // Notify of playlist loaded.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the load fails, is cancelled or is stale.
        return result;
    }

    /**
     * Reads saved status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has been saved yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(
                Audio567249_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE
            );
        if (prefs != null)
        {
            if (prefs.contains("STATUS") == true)
            {
                String statusName = prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
                );
                // The stored name must match a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException otherwise.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
    
    /**
     * Returns prefix for all actions (intent filter).
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Sets loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        // Lets other code install the playlist that EXPAND and SAVE requests work on, without a
        // load.
        loadedPlaylist = playlist;
    }

    /**
     * Saves playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename ends the save with ERROR_SAVING; the
        // error broadcast includes the filename only when it is non-null.
        if (playlist == null ||
            filename == null || "".equals(filename) == true)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The playlist is wrapped in a loader kept in the shared field, so a cancel request can
        // reach the save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        // Save the playlist.
        try
        {
            loader.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Success is reported both as the persisted SAVED status and as a PLAYLIST_SAVED broadcast
        // with the filename.
        setStatus(PlaylistStatus.SAVED);

        // Notify of saved.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is what broadcastError and onDestroy read; the preference copy is what
        // readStatus and the static helpers see from other components.
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(
                Audio567249_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE
            );
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Set status and save.
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error
     */
    private void broadcastError(
        String filename, String playlistId)
    {
        // Notify failure.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers call setStatus first and the broadcast reports that
        // status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns loaded playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        // Null until a load succeeds or setLoadedPlaylist is called; replaced after each
        // successful load or expand.
        return loadedPlaylist;
    }

    /**
     * Returns true if currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Read from preferences, so the answer reflects the last status written, which remains
        // stored after the service stops.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if currently loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper); 
        // True for EXPANDING as well as LOADING.
        return (
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Returns true if currently saving or merging.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper); 
        // True for SAVING or EXPANDING.
        return (
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING
        );
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, since every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is loading, or saving while the status is not SAVING, is marked CANCELLED
        // by writing its state directly; while the status is SAVING the loader is left alone, so
        // that save can finish.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isLoading() == true ||
             loader.isSaving() == true))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whether it is still running or expanding.
        if (expander != null &&
            (expander.isRunning() == true ||
             expander.isExpanding() == true))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action) == true)
        {
            // LOADING is written before the intent is checked, so isLoadingOrExpanding is true while the
            // request is handled.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the age limit is one day; createLoadIntent passes 0 to turn the
            // limit off.
            long maxAgeMillisecs =
                intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS
                );
            // A missing or empty filename fails at once, without creating a loader.
            if (filename == null || "".equals(filename) == true)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                // Load the playlist.
                Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns: a set cancel flag, a cancelled loader or a
                // cancelled expander turns the request into CANCELLED_LOADING, and any playlist
                // that was loaded is neither stored nor broadcast.
                if (cancelled == true ||
                    (loader != null && loader.isCancelled() == true) ||
                    (expander != null && expander.isCancelled() == true))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    // We have a playlist.
                    if (playlist != null)
                    {
                        // Notify of playlist change.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_LOADED
                        );
                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT
                        );
                        // Stored before the broadcast is sent, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
                        broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id
                        ); 
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Don't have a playlist---notify.
                    // Notify of failure.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS carries the status loadPlaylist wrote, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action) == true)
        {
            // EXPANDING is persisted first, so isExpanding and the other helpers report it during
            // the merge.
            setStatus(PlaylistStatus.EXPANDING);
            // Get the loaded playlist.
            Playlist playlist = loadedPlaylist;

            if (playlist != null)
            {
                // Kept apart because playlist may be set to null below, and the cancel and error
                // broadcasts still need the id.
                String playlistId = playlist.id;
                // Read expand parameters.
                int filesResId =
                    intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0
                    );
                // Each resource id defaults to 0 when its extra is absent; all four are read as
                // string arrays below and passed together to addTracks.
                int titlesResId =
                    intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0
                    );
                int descriptionsResId =
                    intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0
                    );
                int trackTypesResId =
                    intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0
                    );
                boolean saveAfterExpanding = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving after expanding; a null one passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename) == false)
                {
                    saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                    );
                }

                // Merge from resources---the base playlist.
                Resources resources = null;
                // A cancel that arrived before the merge started stops the request here with
                // CANCELLED_EXPANDING.
                if (cancelled == true)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else if (playlist != null &&
                    (resources = getResources()) != null)
                {
                    // The new builder keeps the loaded playlist's id and name, and is stored in
                    // the shared field so onStartCommand or onDestroy can cancel it.
                    expander = new Playlist.PlaylistBuilder(
                            playlist.id,
                            playlist.name
                    );
                    if (expander != null)
                    {
                        // Get resource-defined playlist.
                        String[] resourcePlaylistFiles =
                            resources.getStringArray(filesResId);
                        String[] resourcePlaylistTitles =
                            resources.getStringArray(titlesResId);
                        String[] resourcePlaylistDescriptions =
                            resources.getStringArray(
                                descriptionsResId
                            );
                        String[] resourcePlaylistTrackTypes =
                            resources.getStringArray(
                                trackTypesResId
                            );

                        // Carry over the playlist's settings.
                        expander.currentIndex = playlist.currentIndex;
                        expander.currentPosition = playlist.currentPosition;
                        expander.order = playlist.order;
                        expander.mode = playlist.mode;

                        // Merge from the resource-specified playlist.
                        playlist = expander.addTracks(
                            resourcePlaylistFiles, resourcePlaylistTitles,
                            resourcePlaylistDescriptions, resourcePlaylistTrackTypes
                        ).build();
                    }
                }
                else
                {
                    playlist = null;
                }

                // A cancel during addTracks or build is caught here; the result is discarded and
                // loadedPlaylist keeps its previous value.
                if (expander != null && expander.isCancelled() == true)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    // Notify service.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is notified with the merged playlist, which replaces the
                    // static field just after.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify caller/UI of playlist change.
                    if (playlist != null)
                    {
                        // Notify of playlist merged and changed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_EXPANDED
                        );
                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT
                        );
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    if (saveAfterExpanding)
                    {
                        // Runs after the EXPANDED broadcast on the same worker thread, moving the
                        // status on to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // Failed to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when no merged playlist was produced.
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // No current playlist to extend.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Nothing is loaded to expand, so the error carries neither a filename nor an id.
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action) == true)
        {
            // Saves whatever loadedPlaylist holds at this moment, under the filename from the
            // intent.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME)
            );
        }
        else if (ACTION_CANCEL.equals(action) == true)
        {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request instead of waiting its turn.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()) == true)
        {
            // Set cancelled flag.
            cancelled = true;

            // Cancel loader/expander.
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // Stop the service.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it
        // when its turn comes.
        return super.onStartCommand(intent, flags,
            startId);
    }
}
