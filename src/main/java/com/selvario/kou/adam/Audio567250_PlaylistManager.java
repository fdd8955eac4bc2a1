/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file)
 * one request at a time on the IntentService worker thread, and keeps the result in a static field
 * that other components read through getSharedPlaylist. onHandleIntent picks a branch by the
 * intent's action. Every branch reports progress through setStatus, which writes both a volatile
 * field and shared preferences, so static helpers such as readStatus can query the state from any
 * context. Cancel requests are caught in onStartCommand on the main thread, where they set a flag
 * and cancel the current loader or expander so the worker branch sees it. Expand and save both
 * work on whatever sharedPlaylist holds, so a load or setSharedPlaylist must come first.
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
 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
 * thread, which is why the fields they both touch are volatile.
 */
public class Audio567250_PlaylistManager extends IntentService {
    // Results are sent as local broadcasts. Failures are sent as an ERROR broadcast carrying the
    // current status and, when known, the filename and playlist id. The last status is also
    // stored in shared preferences and can be read with readStatus().

    // playlist shared among the app's components
    private static Playlist sharedPlaylist;

    // loader (also used for saving) and expander of the current task, kept so they can be cancelled
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Neither field is cleared after a request, so later checks in the same instance can still see
     * the object from an earlier request.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // cur status of playlist - loading, expanding, etc...
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // set when a cancel request arrives
    private volatile boolean cancelled;

    // broadcast manager used for sending results as local broadcasts
    private LocalBroadcastManager broadcastManager;


    public Audio567250_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio567250_PlaylistManager");
    }

    // builds an intent that loads the given playlist file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567250.PlaylistManager.action.LOAD", null, context,
                Audio567250_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // applies when the age limit is above zero; an intent without this extra gets one day
        // instead.
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts so a CANCEL handled in onStartCommand can mark
        // this loader while load is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) try {
            // The time is taken before loading, so the age is measured from when the request
            // began, not from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load returns without setting a status, leaving the LOADING set by the
            // caller; onHandleIntent then replaces it with CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // cancelled or loading errors
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: with the default limit of 86,400,000 ms and a timestamp taken 90,000,000 ms
            // before now, age exceeds the limit and the result is STALE; a timestamp later than
            // now gives a negative age, which is also STALE.
            long age = now - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // FOUND but STALE
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            // The status is FRESH before AudioService is told, so anything it reads through
            // readStatus already sees the new state.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // NOT_FOUND
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            // error reading the file
            e.printStackTrace();
            // Only read errors other than a missing file land here, because FileNotFoundException
            // is a subclass of IOException and is caught first.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on cancel, failure, staleness or a missing file; the status tells which, except on
        // cancel, where it is left as set before.
        return playlist;
    }

    // reads the last status stored by the service
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored value the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selvario.kou.adam.Audio567250.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            // valueOf throws if the stored text is not a constant name; setStatus only ever stores
            // name(), so the key always holds one.
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static public String getActionPrefix() {
        // Action strings in this class begin with this prefix, but extra keys begin with
        // "com.selvario.kou.adam.PlaylistManager." and do not match it.
        return "com.selvario.kou.adam.Audio567250.PlaylistManager.";
    }

    // stores a playlist to share with other components
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename still reaches broadcastError, which then leaves the FILENAME extra out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        boolean succeeded = false;
        setStatus(PlaylistStatus.SAVING);
        // Saving reuses the loader field, which lets a CANCEL reach it; onDestroy, however, skips
        // the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) try {
            loader.save(this, filename);
            succeeded = true;
            // The status is SAVED before the broadcast goes out, so receivers that call readStatus
            // see the finished state.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // succeeded only becomes true after save returns, so an IOException leads here; other
        // exceptions are not caught and leave the status at SAVING.
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so that the field and the stored copy agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.selvario.kou.adam.Audio567250.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new value is stored before the next step
                // runs; this method is called on the worker thread, where blocking does not hold
                // up the UI.
                editor.commit();
            }
        }
    }

    /**
     * This reads the status field, so every caller sets the error status first and the broadcast
     * carries it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, not the field, so it works without a running service; a
        // status left by a request that never finished stays until the next setStatus.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Taken here rather than in the constructor because the service's Context is not usable
        // until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loader unless a save is in progress - saving runs to completion
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Marking the state stops a load that is in progress, or one about to start, when
                // the service shuts down.
                if (loader.isStarted() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // the expander is always cancelled
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Handles the requests:
    // - Load (read & parse) a playlist from a file
    // - Expand the shared playlist with tracks from resource arrays
    // - Save the shared playlist to a file
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null, so the whole body is guarded.
        if (intent != null) {
            String action = intent.getAction();

            // *******************************  Load playlist   ************************************
            if ("com.selvario.kou.adam.Audio567250.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                String filename = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel during the load is reported
                    // as CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED, overriding any status
                    // loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // LOADED
                    if (playlist != null) {
                        // load succeeded - broadcast success back
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared field is updated before the broadcast, so receivers can call
                        // getSharedPlaylist and get this playlist.
                        sharedPlaylist = playlist;
                        messageIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
                        messageIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    else {
                        // NOT LOADED
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status gives the reason loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        messageIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS", status.name());
                        messageIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    // LOAD ERROR - bad filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }


            // ********************   Expand playlist   *********************
            // Builds a new playlist from the shared one, with its tracks taken from the
            // resource arrays named in the extras.
            else if ("com.selvario.kou.adam.Audio567250.PlaylistManager.action.EXPAND".equals(action)) {
                // expand only the shared playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once; later changes to the field do not affect this
                // request.
                Playlist playlist = sharedPlaylist;
                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;

                // Each id falls back to 0 when its extra is missing, and getStringArray(0) throws
                // Resources.NotFoundException, so all four ids must be supplied.
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;

                if (playlist != null) {
                    filesResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                } else {
                    // no shared playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel that came before this point stops the request before any resources are
                // read.
                if (cancelled) {
                    // CANCELLED
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // create a new playlist based on the contents of the old one
                    Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field so a CANCEL or onDestroy can cancel it while
                        // addTracks and build run.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy the playlist's settings
                            expander.foregroundColor = playlist.foregroundColor;
                            expander.fontName = playlist.fontName;
                            expander.backgroundColor = playlist.backgroundColor;
                            expander.fontStyle = playlist.fontStyle;

                            // The new playlist keeps the old id and name, and its tracks come only
                            // from the four arrays.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A builder cancelled during the work has its result thrown away even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // CANCELLED
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                }

                if (newPlaylist != null) {
                    // EXPANDED
                    setStatus(PlaylistStatus.EXPANDED);
                    // This is given the expanded playlist, which becomes shared just after.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        sharedPlaylist = newPlaylist;
                        messageIntent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }

                    // The save writes the new playlist and sends its own PLAYLIST_SAVED or ERROR
                    // broadcast, moving the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                } else {
                    // EXPAND ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
            }


            // ******************************   Save playlist   *********************************
            else if ("com.selvario.kou.adam.Audio567250.PlaylistManager.action.SAVE".equals(action)) {
                // save only the shared playlist
                setStatus(PlaylistStatus.SAVING);

                // A null shared playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist,
                        intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME"));
            }

            // **************************   Cancel whatever was requested   *********************
            // handled in onStartCommand
            else if ("com.selvario.kou.adam.Audio567250.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    // called for every request sent to the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike onHandleIntent, this runs at once for each request instead of waiting behind
        // queued work, so a cancel can reach a job that is already running.
        if(intent != null) {
            String action = intent.getAction();

            // cancel the loader and the expander and stop the service
            if ("com.selvario.kou.adam.Audio567250.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf with no id stops the service even if other requests are still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // super still queues the intent; a CANCEL that reaches onHandleIntent falls into its empty
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
