/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each step is reported through a status string persisted in shared preferences and through
 * local broadcasts. CANCEL is handled at once in onStartCommand on the main thread by flagging the
 * active loader or builder, which the worker checks after each step. The static currentPlaylist
 * links the actions: LOAD sets it, EXPAND reads and replaces it, SAVE writes it to a file. The
 * static status helpers let other components query progress from the preferences without binding
 * to the service.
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

public class Audio567231_PlaylistManager
    extends IntentService
    {

    /**
     * Preferences file whose "STATUS" key holds the name of the latest PlaylistStatus constant.
     */
    private static final String PREFS_NAME = "com.selvario.kou.adam.Audio567231.PlaylistManager";
    /**
     * Volatile because the main thread cancels it in onStartCommand and onDestroy while the worker
     * thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so after a CANCEL this instance reports later LOAD and EXPAND
     * requests as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Static so that it outlives the service instance, which an IntentService stops once its queue
     * is empty; other components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio567231_PlaylistManager()
    {
        super("Audio567231_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567231.PlaylistManager.action.LOAD", null, context, Audio567231_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // LOAD defaults to one day.
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness or I/O error, leaving the matching
     * status behind. Only a successful load reaches the AudioService notification.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return null;
        }
            try {
                // The age is measured from before the load started. With a one-day limit, a file
                // stamped 25 hours earlier is STALE, and a timestamp in the future also counts as
                // stale.
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Cancellation returns null without touching the status; onHandleIntent then
                // records CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed())
                    return null;
                long age = before - loader.timestamp;
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Works from any component, whether or not the service is running. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.selvario.kou.adam.Audio567231.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio567231_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio567231_PlaylistManager.currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. Success
     * returns early so the error path below runs only on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;
            try
            {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * commit writes synchronously, so readStatus callers see the new value once this returns. The
     * field copy is what broadcastError and PLAYLIST_NOT_LOADED report.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the current status field, so callers set the status first.
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress; a running builder is always
        // cancelled.
        if(status != PlaylistStatus.SAVING)
            if(loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
                expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can reach an operation that
        // onHandleIntent is still working on. The CANCEL intent itself is still queued and does
        // nothing there.
        if(intent != null && "com.selvario.kou.adam.Audio567231.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent broadcastIntent;
        Playlist playlist;
        if(intent != null) {
            String action = intent.getAction();
            if("com.selvario.kou.adam.Audio567231.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked whatever the load returned, so a cancel during loading wins over both
                // the success and failure broadcasts.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null)
                {
                    if(playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Updated before sending, so receivers calling getCurrentPlaylist see the
                        // loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Tells receivers why loading failed, for example NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else
            if("com.selvario.kou.adam.Audio567231.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expansion needs an earlier successful LOAD or a setCurrentPlaylist call.
                Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                boolean saveAfterExpanding = false;
                // All four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for the default 0.
                int filesResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, in which case savePlaylist later reports
                // ERROR_SAVING.
                if(!"".equals(filename) && intent.getBooleanExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if(playlistToExpand == null)
                            playlist = null;
                    else
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            // The builder takes the source id and name, copies four metadata
                            // fields, and gets its tracks from the four parallel resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if(expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after build, since a cancel can arrive while tracks are being added.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener, the broadcast and currentPlaylist all get the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status then moves on to
                    // SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if("com.selvario.kou.adam.Audio567231.PlaylistManager.action.SAVE".equals(action)) {
                // Reports SAVING even when savePlaylist then rejects a missing playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME"));
            } else if("com.selvario.kou.adam.Audio567231.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }


}
