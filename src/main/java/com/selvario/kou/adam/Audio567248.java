package com.selvario.kou.adam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control buttons and both adapter callbacks, so
 * refreshPlaylistView can pass this activity to the adapter as the track click listener and as the
 * context menu listener.
 */
public class Audio567248 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned unchanged by getActivityTypeForAnalytics.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Keys for the saved instance state bundle: onSaveInstanceState writes each one and onCreate
     * reads the same key back, so changing a key on only one side loses that value after
     * recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_STREAM = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_MESSAGE = "StatusText";
    /**
     * One day in milliseconds, passed as the maximum playlist age by onCreate on a normal start
     * and by onRestart when the manager reports a saved playlist.
     */
    private static final long MAX_FETCH_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
    /**
     * Passed to loadPlaylist as the maximum age in place of a day when onCreate finds the track
     * info dialog showing or a lookup pending.
     */
    private static final long DISABLE_FETCH_PLAYLIST = 0L;
    /**
     * Managed dialog id for the filled-in track info dialog; onCreateDialog builds it once and
     * onPrepareDialog fills it from the trackInfo fields each time it is shown.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog id for the progress dialog; preparing this dialog is what starts the metadata
     * lookup for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write settings screen, matched in onActivityResult; the storage
     * permission requests use the separate codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean initialFlag = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Current toolbar color.
     */
    private int toolbarColor;
    /**
     * Current status string, as shown in the track title view.
     */
    private String statusText;
    /**
     * Current music service.
     */
    private AudioService audioService;
    /**
     * Receiver for broadcasts sent by the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True when bound to the cache service.
     */
    private boolean cacheBound;
    /**
     * Current music cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receiver for broadcasts sent by the Set Ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver for broadcasts sent by the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent cache sync task, started each time the cache service connects while a
     * playlist exists, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * text views and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description; saved while the dialog shows and
     * reapplied by a posted scrollTo each time the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; a null or empty value hides that section's heading,
     * divider and text, except the title, which falls back to the no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being retrieved.
     */
    AudioItem pendingItem;
    /** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
    private boolean trackInfoWaitsForPlaylist;
    /**
     * Task retrieving the track info.
     */
    MetadataTask currentTask;
    /**
     * Last stream link for which no metadata could be retrieved.
     */
    volatile String lastBadUrl;
    /**
     * Set to true if the playlist is expandable.
     */
    private boolean playlistExpandable;
    /**
     * Set to true if the first track should be played once the playlist and service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when retaining configuration before a configuration change.
     */
    private boolean retainingConfig;
    /**
     * The recycler view that displays the loaded files.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action menu item.
     */
    private MenuItem refreshItem;
    /**
     * Set to true if refresh indicator is started before refresh action item is ready.
     */
    private boolean startProgressWhenReady;
    /**
     * Set to true if refresh menu button is needed.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be open: set just before showDialog(2), cleared
     * by its OK button or by cancelling, saved across recreation, and required for onPrepareDialog
     * to fill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist for this activity.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Views looked up lazily by id and then kept; onStop drops seekBar and titleView so the next
     * start looks them up again, and playTrack drops titleView for the same reason.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fetches it once per instance, and both share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Ringtone type code when waiting for write permission.
     */
    private int permissionRequestCode = -1;
    /**
     * Requested track index when waiting for write permission.
     */
    private int permissionRequestTrack = -1;
    /**
     * Current cached player mode. This is set in onStart().
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reusable toast.
     */
    private Toast toast = null;
    /**
     * Color for primary elements.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Color for secondary elements.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True when bound to the audio service.
     */
    private boolean serviceBound = false;
    /**
     * True if binding to the service.
     */
    private boolean serviceBinding = false;
    /**
     * Switches for the optional context menu items and the toolbar share item; nothing in this
     * class assigns them after construction, and each action checks its switch again when the item
     * is chosen.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * Set to true when the time view is to be shown on the next blink.
     */
    private boolean blinkVisible = false;
    /**
     * Handler for making UI updates.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index to start playing.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef points at the AudioService; the
            // service is fetched before the flag is set so updateControls sees it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so isPlaybackActive here
            // compares against whatever playlist the service held when it connected.
            updateControls();

            // Blink the time display to indicate pausing.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist equal to this one, its instance
            // replaces the local one and the adapter is pointed at it, so both share the current
            // index and state; if the service holds none or an empty one, it receives the local
            // playlist; if it holds a different playlist, nothing is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist instance.
                        playlist = servicePlaylist;
                        // Both the adopt path and the hand-over path reset the service's start
                        // index and turn off its auto-play before the explicit playTrack calls
                        // below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play track from the launching intent takes precedence over a
                // pending autoplay, and both flags are cleared so playback starts only once per
                // connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are drawn from the saved preferences rather than from the service's own modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache files are loaded only once the cache service is connected, because
            // switchFile and mergeAndDelete are calls on the bound instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both cache files are handled before the sync task below reads cache items, and only
            // a bound service can take these calls.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio567248_cache.dat");
            // With a playlist at hand, its items' cache states are brought in line with the files
            // and the player.
            if (playlist != null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio567248.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag and the listener leaves the audioCacheService field set until the
            // next connection replaces it.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Blinker for blinking the time view to indicate a paused state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time label between visible and invisible; stopBlinking
            // ends the ticks and forces the label visible, so stopping never leaves it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second and reschedules itself only while the service
            // reports playing, so a pause or stop ends the loop until updateControls posts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then reads 0:00 while
                    // the bar receives -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Return the "listening to" text for the given track.
     *
     * @param audioItem The audio item to be formatted.
     * @return The formatted text.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
        // the link for remote items; for example title "Song", artist "Band", no album and year
        // "1999" on a remote item give "Song (Band, 1999) " followed by the link, which is then
        // wrapped by the listening_to string.
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;

                // See if there are artist, album and/or year metadata available.
                boolean artist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean album = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean year = (itemYear != null) && (itemYear.length() > 0);

                // With no artist, album or year the title is used bare, without parentheses; with
                // only an album and year the text reads "title (album, year)".
                if (artist || album || year) {
                    String text = itemTitle + " (";
                    if (artist) {
                        text += itemArtist;
                        if (album) {
                            text += ", " + itemAlbum;
                        }
                        if (year) {
                            text += ", " + itemYear;
                        }
                    } else if (album) {
                        text += itemAlbum;
                        if (year) {
                            text += ", " + itemYear;
                        }
                    } else if (year) {
                        text += itemYear;
                    }
                    itemTitle = text + ")";
                }

                // Append the link, if it should be shared.
                if (audioItem.isRemote()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.url;
                } else {
                    title = itemTitle;
                }
            } else {
                // With no title the link alone is used, and an item with neither title nor link
                // yields an empty string.
                String itemUrl = audioItem.url;
                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    title = audioItem.url;
                }
            }
        }
        // Empty text is returned unwrapped so callers can detect it and substitute the app name;
        // anything else is wrapped in the listening_to format.
        return title.length() == 0 ? title : getString(R.string.listening_to, title);
    }

    /**
     * Set the ringtone after checking the external storage write permission.
     *
     * @param type     The request code: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param position Position of the audio item in the playlist.
     */
    private void setRingtoneWithPermission(int type, int position) {
        // Type and position are stored first because the dialog, permission and settings callbacks
        // run later and read them back from these fields; every finishing path sets both back to
        // -1.
        permissionRequestCode = type;
        permissionRequestTrack = position;

        // Storage write permission is required before SetRingtoneService is started; without it
        // the request goes out with the ringtone type as its request code, which
        // onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the confirm dialog comes first: OK requests
            // the permission with the stored type as request code, while Cancel or dismissing by
            // back discards the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio567248.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
                // Returning here keeps the stored type and track for the permission result
                // callback.
                return;
            }
            // The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Permission has already been granted. Set the ringtone.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Sends the LOAD action to the playlist manager service with the playlist file name and
        // maxAgeMillis as extras; PlaylistManagerReceiver handles the PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast that follows, and on the latter calls expandPlaylist.
        Intent intent = new Intent("com.selvario.kou.adam.Audio567248.PlaylistManager.action.LOAD", null,
                this, Audio567248_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME",
                "Audio567248_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show the track info dialog for the given item and stream metadata.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // The lookup is over, so the task and pending item are cleared at once; a later save then
        // records no pending lookup, and cancelling the progress dialog finds no task to cancel.
        currentTask = null;
        pendingItem = null;

        // The dialog work is posted to uiHandler, which was created with the activity on the main
        // thread, so callers on any thread end up touching views on the main thread.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String line;
                    // Real stream metadata puts its song title two line separators below the item
                    // title and fills the stream section; null or the empty marker shows only the
                    // item title and an empty stream section.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        line = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online and zero as offline.
                        String status = getString((metadata.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream section has five lines: status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = status + line
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + line
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + line
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups supply no artist, album or year, so those three sections are
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Each newly shown dialog starts scrolled to the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * Empties all six track info strings, which makes onPrepareDialog(2) hide every optional
     * section and show the no-title text.
     */
    void clearTrackInfoDisplay() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // Nothing to do here: onPrepareDialog(2) fills the dialog from the fields when showDialog(2) runs.
    void updateTrackInfoDisplay() {
    }

    /**
     * Resets the saved description scroll so the next preparation of dialog 2 starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Set shuffle icon based on shuffle setting.
     *
     * @param shuffleMode The current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode sets the shuffle icon in the secondary color; shuffle mode keeps the
        // current drawable and tints it with the primary color.
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                // Any other mode value resets to the plain shuffle icon in the secondary color and
                // returns before the shared tint.
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the given shuffle mode, give an optional toast notification if a message is given.
     *
     * @param shuffleMode The shuffle mode to set.
     * @param toastText   Optional text to show in a toast notification. If null or empty,
     *                    no notification is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local playlist is updated and, for shuffle, reordered first, so the service's copy
        // can then be compared against that new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist takes the same mode, and for shuffle it is reshuffled only when
        // there is no local playlist or hasSameOrder reports that its order differs from the local
        // one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save current value.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Set repeat icon based on repeat setting.
     *
     * @param repeatMode The current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in the primary color; the shared tint at the end
        // replaces any filter set earlier in the switch.
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the given repeat mode, give an optional toast notification if a message is given.
     *
     * @param repeatMode The repeat mode to set.
     * @param toastText  Optional text to show in a toast notification. If null or empty,
     *                   no notification is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode goes to the service, the local playlist, the icon and then the preferences
        // under REPEAT_MODE; onClick and the options menu read the saved value, so the save keeps
        // their next step in line with what is shown.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save current value.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Show confirm dialog.
     *
     * @param message        The message to show.
     * @param listener       Listener for the dialog buttons.
     * @param cancelListener Listener for dialog cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which must tell OK from Cancel by its which argument;
        // dismissing with back calls only the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update play / pause buttons.
     *
     * @param playing Set to true if playback is in progress.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only while the service holds this same playlist; then pause is shown and
        // play hidden, otherwise the reverse, so one of the two is visible whenever both views
        // exist.
        boolean startedAndPlaying = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (startedAndPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (startedAndPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Check whether the cached file at the given path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // Asks the cache service for the on-disk path of the cached entry and checks that the file
        // exists; a missing service or a null or empty path counts as unavailable. CacheSyncTask
        // calls this from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Check whether the given link is not the last one that failed to deliver metadata.
     *
     * @param url Stream link.
     * @return True if the link is new.
     */
    private boolean isDifferentFromLastBad(String url) {
        // A null link counts as not new; for example, after a failed fetch sets lastBadUrl to a
        // stream's link, asking about that same link returns false and the info is shown without
        // stream metadata.
        return (url != null) && !(url.equals(lastBadUrl));
    }

    /**
     * Ask the user to grant the write settings permission, then set the ringtone.
     *
     * @param type     The request code: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param position Position of the audio item in the playlist.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        // Uses the same stored-request fields as setRingtoneWithPermission; after OK the system
        // write settings screen opens for this package, and onActivityResult continues with the
        // stored type and track once the permission reads back as granted.
        permissionRequestCode = type;
        permissionRequestTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.selvario.kou.adam"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Hand the given playlist to the audio service, keeping the current track when the
     * service is already playing an equivalent playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service holds no playlist,
        // newPlaylist is handed over directly without copying any track or state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another instance, it must be the same playlist or the
                // method returns and the service keeps its own; otherwise the service's current
                // track is carried over to newPlaylist.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item there matches the item
                    // being played; otherwise the playing item is looked up in newPlaylist, first
                    // as an item and then by link. For example, with no current index and the item
                    // found only by its link at position 5, position 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.matches(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // newPlaylist takes the service's playback state, which savePlaylistState later
                // writes to the preferences.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Show a toast notification.
     *
     * @param toastText The text to show in the notification.
     */
    private void showToast(String toastText) {
        // One Toast is created lazily and reused, with its text replaced for each message; null or
        // empty text shows nothing.
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Apply colors to the music controls. The primary color is used for text and selected
     * icons, the secondary color for unselected icons.
     *
     * @param primaryColor The primary color, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarColors(int primaryColor) {
        // -1 takes the text color of the toolbar theme; with no toolbar theme the primaryColor
        // field keeps its previous value, initially 0xDFFFFFFF.
        if (primaryColor == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarStyle));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // By default, secondary color is same as primary color.
        this.secondaryColor = this.primaryColor;
        // The toolbar theme, when one is set, derives the secondary color from the primary;
        // otherwise both stay equal.
        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarStyle),
                    this.primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels take the primary color, and
        // the shuffle and repeat indicators the secondary, until updateShuffleIcon or
        // updateRepeatIcon retints them by mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(this.primaryColor);
        }
    }

    /**
     * Set ringtone of given type with audio item at given position.
     *
     * @param position     Position of the item in the playlist to set.
     * @param ringtoneType The ringtone type to set.
     */
    private void setRingtone(int position, int ringtoneType) {
        // First confirm that there's external storage available to copy the file to.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: a playlist, a valid position with an item, not a live stream, and
        // telephony for the ringtone type; only then is SetRingtoneService started with the item,
        // the playlist folder and the type, and its result arrives as a broadcast for
        // SetRingtoneReceiver.
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                // Live streams can't be set.
                if (audioItem.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A phone ringtone can't be set on a device without telephony.
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            // An invalid position or a null item ends here with a toast.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Set the total time in the UI.
     */
    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * The playlist's current index moves even when nothing then plays, because the item is read
     * through the adapter and playback needs a connected service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist, as onCreate sets it; with no adapter no item is found
        // and no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The position travels as the TRACK_INDEX extra of the service's own play action,
            // after the service has been given this playlist.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // Bind to the service if needed, otherwise refresh the controls.
            if (!serviceBound) {
                // When not bound yet, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls once the connection arrives.
                serviceBinding = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Set the current time in the UI.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the localized ringtone type label.
     *
     * @param ringtoneType One of the RingtoneManager.TYPE_* values.
     * @return The localized ringtone type label.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resourceId;
        // Only the three RingtoneManager types are valid; every caller in this class passes one of
        // them, and any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Set the title in the UI.
     */
    private void setTrackTitle(String titleStr) {
        // statusText is stored even when the view is missing, because onSaveInstanceState saves it
        // and the receivers and updateControls compare it with the no_track string.
        statusText = titleStr;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleStr);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567248.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio567248_PlaylistManager.class);
        // The manager receives a playlist with key, source, saved modes and class name but no
        // tracks; the track files, titles, descriptions and types go as resource array ids in the
        // intent, with SAVE_AFTER_EXPANDING set to true.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio567248/playlist_1007353_841869_567248";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio567248_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio567248_track_files);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio567248_track_titles);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio567248_track_descriptions);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio567248_track_types);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567248_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner keeps turning until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or onStop stops it.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // onPrepareDialog sets the flag when an asset lookup found no playlist; removing the
        // dialog makes showDialog create and prepare it afresh, and that preparation now starts
        // the lookup with the playlist's folder.
        if (trackInfoWaitsForPlaylist) {
            // dialog 3 was restored before the playlist: prepared again, it starts the lookup
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as context, click listener and context
        // menu listener and with the row layout, and afterwards only receives the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio567248));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Restores the row position saved by savePlaylistState under listIndex, defaulting to the
        // top.
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay happens only if the service is stopped, or paused on a different playlist; for
        // example, when it is paused on this same playlist nothing starts, yet the request is
        // still consumed so it cannot fire on a later refresh.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // This should happen only once.
                autoPlayTrack = -1;
            } else {
                // With no pending autoplay, the method returns without clearing anything.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the shared preferences for this activity.
     *
     * @return The shared preferences.
     */
    private SharedPreferences getAppPreferences() {
        // A named preferences file holding the shuffle and repeat modes; the list position and
        // player state live apart in getPreferences.
        return getSharedPreferences("com.selvario.kou.adam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the saved / most recently used playlist repeat mode.
     *
     * @return The saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // A missing key gives OFF; the fallbacks to the playlist, then the service, then OFF apply
        // only when no preferences object is returned, and a stored name that matches no constant
        // makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Get the saved / most recently used playlist shuffle mode.
     *
     * @return The saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same lookup as the repeat mode, with SEQUENTIAL as the default and the same
        // playlist-then-service fallback order.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Save the list position and playlist state.
     */
    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when no row is fully visible, together with the
        // playlist's player state and current index in the activity's private preferences.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central gate: service broadcasts, the seek bar, previous and next act on the service
     * only while it holds this same playlist.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 the write settings permission is granted per app and read back here; earlier
        // versions always allow the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Check whether the device has a telephone stack.
     *
     * @return True unless the device reports no phone type.
     */
    private boolean hasTelephony() {
        // Reports telephony unless a manager exists and says PHONE_TYPE_NONE, so a null manager
        // counts as present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Start refresh progress indicator animation.
     */
    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; before the menu exists, the
        // flag asks onCreateOptionsMenu to start it, and onSaveInstanceState keeps the flag across
        // recreation.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start it once the refresh item is ready.
            startProgressWhenReady = true;
        }
    }

    /**
     * Reset the seek bar and the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stop refresh progress indicator animation.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even without a menu item, so a later menu creation does not restart
        // a spin that has already ended.
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call; if the layout has none, nothing else here is
     * updated.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the maximum, position and both times come from the service, and the
            // title is filled only when none was shown yet or it still reads no track.
            if ((audioService != null) && isPlaybackActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set track title if not yet set.
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress loop only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Respond to seek bar changes made by user.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A user drag seeks the service only while this playlist is active, but
                        // the time label follows the thumb either way; changes made by code are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive: the bar is disabled and zeroed, times read 0:00, the title reads no track,
            // blinking stops, and the list is redrawn so no row stays highlighted.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Force list refresh to update the highlighted track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The current playlist is published through setLoadedPlaylist before the SAVE action is
        // sent, so the manager has it when the intent is handled; the PLAYLIST_SAVED broadcast
        // needs no handling.
        Intent intent = new Intent("com.selvario.kou.adam.Audio567248.PlaylistManager.action.SAVE", null,
                this, Audio567248_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567248_playlist.json");
        Audio567248_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping the blinker and making the label visible are skipped together while the time
        // label has not been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Both icons come from the saved preferences, not from the playlist or the service.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when creating the context menu for a track.
     *
     * @param menu     The menu being created.
     * @param position Position of the track being interacted with.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's group id names the action and its item id is the track position, which
        // onContextItemSelected uses to find the track again; track info needs a non-null item and
        // the ringtone item also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // No result code sent. Confirm result by reading the value back.
            if (canWriteSettings()) {
                // With the permission granted, a stored request continues through
                // setRingtoneWithPermission, which may still ask for storage permission; without
                // it the stored request is dropped.
                if ((permissionRequestCode != -1) && (permissionRequestTrack != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        switch (view.getId()) {
            // The service first receives this playlist, then a play action for the playlist's
            // current index, or 0 without a playlist, with player type 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // With playback active the service moves to the previous track; otherwise only the
            // local selection moves and the list is redrawn, without starting playback. Next
            // follows the same rule.
            case R.id.prev:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles on the saved preference, not on the playlist's own mode.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no track position, so the item goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateTrackContextMenu and groups 11 to 19 act on the
        // player and cache; each of these groups returns true even when its conditions leave
        // nothing to do.
        switch (item.getGroupId()) {
            case 6: // Track info
                if (playlist != null) {
                    // The menu item id is the track position set in onCreateTrackContextMenu.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.trackType.isLive();
                        // pendingItem must be set before showDialog(3), because preparing that
                        // dialog reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 1: // Ringtone
                if (showRingtoneAction) {
                    // Without the write settings permission the settings screen comes first; with
                    // it, the storage permission check follows. Notification and alarm work the
                    // same way.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsThenSet(1, id);
                    }
                }
                return true;
            case 2: // Notification sound
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsThenSet(2, id);
                    }
                }
                return true;
            case 3: // Alarm sound
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsThenSet(3, id);
                    }
                }
                return true;
            case 4: // Share
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Uses the same title, metadata and link text that the toolbar share
                            // uses when no service track is playing.
                            String title = formatNowPlaying(audioItem);
                            // An empty share text falls back to the app name.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11: // Cache and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    // Only cacheable, non-live items are cached; the pending play intent names the
                    // track, player type, playlist id, manager action prefix, title and a pending
                    // load intent for the playlist file, and goes to the cache service with the
                    // download, or in a DOWNLOAD intent with AUTOPLAY set when the service is not
                    // bound.
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.trackType.isLive()) {
                        // Request codes come from IdGenerator so each pending intent has its own
                        // code; PendingIntent treats intents that differ only in extras as the
                        // same unless their request codes differ.
                        int playRequestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.selvario.kou.adam.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio567248_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvario.kou.adam.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio567248_PlaylistManager.createLoadIntent(this,
                                "Audio567248_playlist.json");
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                        // A null pending intent stops the action with a toast before any download
                        // is requested.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
                            intent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12: // Cache in background
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    // Background caching applies the same item checks but sends no play intent,
                    // with AUTOPLAY false on the intent path.
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selectedItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; while it is unbound the request is
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15: // Play
                // Groups 14 and 15 both play the chosen track.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause, only when it's the current track
                // Pause and stop act only on the current track of the active playlist; any other
                // track is ignored, though the item still counts as handled.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17: // Stop, only when it's the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18: // Rewind the track and its cached position
                if (audioService != null && playlist != null) {
                    // The current track of the active playlist is seeked to 0 and its cached
                    // progress reset; any other track only has its cached progress reset, which
                    // needs the cache service. The list is redrawn after either change.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        // A bound cache service deletes the download directly; otherwise a DELETE
                        // intent starts the service for it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers through this manager and onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio567248_activity_title);

        // Inflate the music controls layout, if it exists.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub, and NO_ID lets the inflated root keep the id from
        // its own layout, which onToolbarSwatchReady looks up.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up the click listeners for the music controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The recycler view is required: playTrack, updateControls and the receivers use it
        // without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is fetched once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True if track info is shown or being retrieved.
        boolean trackInfoActive;
        // Restored state: a parceled pendingItem marks a lookup still in progress and counts as
        // track info being active for the playlist age chosen below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_STREAM);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_MESSAGE);
            if (statusText != null) {
                // A restored status text is shown at once.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the playlist and service are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio567248_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio567248_track_types,
                    R.array.Audio567248_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a fresh start both track info flags are false and the one-day age applies;
                // after recreation with the dialog showing or a lookup pending, the zero age is
                // sent instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive
                        ? MAX_FETCH_PLAYLIST_AGE : DISABLE_FETCH_PLAYLIST);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio567248/playlist_1007353_841869_567248";
                builder = builder.addTracks(this,
                        R.array.Audio567248_track_files,
                        R.array.Audio567248_track_titles,
                        R.array.Audio567248_track_descriptions,
                        R.array.Audio567248_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // The playlist is ready at once, so the list and any autoplay request are handled
                // immediately.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable and refresh flags are
            // computed from the resources; after recreation they keep their restored values.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio567248_track_types,
                        R.array.Audio567248_track_files);
            }
            if (Audio567248_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Both OK and cancel clear showingTrackInfo, so a later save no longer restores
                // the dialog's state as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog cancels a running task and clears the lookup;
                // with no task, as while waiting for the playlist, the dialog closes but
                // pendingItem stays set.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; with showShareMenu false it is
        // removed.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; keeping it lets the spinner be
        // started and stopped, and a spin requested before the menu existed starts here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the item and service references are dropped before the
        // activity is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt from the resources.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items are handled only with a playlist; otherwise they pass to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String title = "";
                // With a service track, the share text uses the service's title unless it is the
                // no-track string, plus the link for remote items; without one, the playlist's
                // current item is formatted as in the context menu share, and empty text falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTrackTitle();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0)
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = formatNowPlaying(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // After applying the shuffle mode, handled stays false, so the item also goes to
                // the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is set and its view has been
                // inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView;
                    View lineView;

                    // Each optional section, artist, album, year, stream and description, shows
                    // its heading, divider and text only when its string is non-empty, and hides
                    // all three otherwise.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The item is held in a final local so every callback below reports on this item
                // even if pendingItem changes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query stream metadata unless the same link failed last time; in
                    // that case the info is shown at once without it.
                    if (item.trackType.isLive()) {
                        if (isDifferentFromLastBad(item.url)) {
                            // Fetch the stream metadata.
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Callback() {
                                @Override
                                public void complete(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void error(String errorMessage) {
                                    // Don't retry this link next time.
                                    lastBadUrl = item.url;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                            currentTask = task;
                            task.execute(new String[]{item.url});
                            break;
                        }
                        // Show the track info without stream metadata.
                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }

                    pendingItem = item;
                    // For other items the callback fills artist, album and year and shows dialog 2
                    // on the main thread; an error shows the dialog with those three empty.
                    MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public void complete(final String artist, final String album, final String year) {
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentTask = null;
                                        pendingItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void error(String errorMessage) {
                            // Show the track info without artist, album and year.
                            complete("", "", "");
                        }
                    };
                    if (item.isAsset()) {
                        // Without a playlist the folder is unknown, so the method returns with the
                        // progress dialog open until refreshPlaylistView prepares it again.
                        trackInfoWaitsForPlaylist = playlist == null;
                        if (trackInfoWaitsForPlaylist) {
                            return;
                        }
                        // Read the metadata from the asset, relative to the playlist folder if set.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        currentTask = task;
                        try {
                            String link = item.url;
                            String folder = playlist.folder;
                            // For example, folder "music" and link "a.mp3" give "music/a.mp3",
                            // while a null or empty folder gives "a.mp3".
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + link : link;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other item is read from its link by RemoteInfoTask.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[]{item.url});
                    break;
                }
                // With no pending item, the progress dialog is removed from a posted runnable,
                // after the current show has completed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio checks follow the saved modes; OFF and any unmatched repeat mode check the off
        // item.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                boolean modeOff = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem shuffleItem = shuffleSubmenu.findItem(modeOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type chosen in setRingtoneWithPermission, so 1, 2 and 3 map to
        // ringtone, notification and alarm; an empty result array counts as denied, and the stored
        // request is cleared in every case, including unrelated codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are resynced: an EXPANDED status triggers a fresh expansion
        // and SAVED a reload with the one-day age, while other statuses leave the playlist as it
        // is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio567248_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_FETCH_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending lookup is parceled so onCreate can pick up pendingItem again and choose the
        // zero playlist age.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_URL, lastBadUrl);

        // Track info state.
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save current scroll position if showing track info.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The track info strings are saved even when no dialog shows, so a restored dialog 2 has
        // its text.
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_STREAM, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_MESSAGE, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or binding.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so another onStart does not bind again
            // before the connection arrives.
            serviceBinding = true;
            Intent audioIntent = new Intent("com.selvario.kou.adam.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up broadcast receivers if not already set up.
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, and onStop unregisters and nulls each one, so
            // each start registers one receiver of each kind.
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Controls are refreshed now, before the connection callback, so they start from whatever
        // audioService still holds or from the no-track state.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it's dynamic.
        if (playlistExpandable && !Audio567248_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache binding goes away; its loop checks
        // isCancelled on every item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Detach from audio service.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a binding that has not connected yet.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Clean up broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // The spinner is stopped because the playlist receiver is gone and could no longer stop
        // it.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background as it was; the text color goes to
        // applyToolbarColors, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler view used without null checks, plus the controls
        // stub and ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set Ringtone service receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvario.kou.adam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist manager receiver. It refreshes the adapter when an updated playlist is broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the player if it plays the current one.
                boolean updatePlayer = true;
                // updatePlayer is decided before the playlist field is replaced: it stays true
                // when the service holds no playlist or holds one equal to the outgoing one, and
                // is false without a service or when the service plays something else.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlayer = false;
                }
                // The saved modes are read before the replacement and applied to the new playlist,
                // so a reload keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio567248_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs first and may carry the current track over; the
                    // explicit hand-over below then applies only when updatePlayer allows it.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Save the playlist in case we get killed.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Blink the time display to indicate pausing.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When loading yields no playlist, the playlist is rebuilt from the resource arrays
            // through expandPlaylist.
            if ("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as after loading, without the save, the controls refresh and
                // the blink; the spinner stops whether or not a playlist arrived.
                boolean updatePlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio567248_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action is examined; a saved notice needs no action, and among error
            // statuses only an expansion failure stops the spinner. A status name that matches no
            // constant makes valueOf throw.
            if (!"com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvario.kou.adam.Audio567248.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts sent by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All audio broadcasts are dropped while the service holds another playlist, so that
            // playlist's events never reach these controls.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
                intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                // The state extra must be one of the PlaybackState names for valueOf to accept it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the incoming title and the pause button, ends any pause
                    // blink and resets the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play, ends blinking and blanks the title
                    // unless it already reads no track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the controls, which also restarts the progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row highlight follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
                // An empty text shows no track; a non-empty one is blanked while the service is
                // stopped and the title does not already read no track, matching the Stopped
                // handling.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Track changes need no handling here; errors with a message show it in the title
            // line.
            if (!"com.selvario.kou.adam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvario.kou.adam.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity for UI updates.
         */
        Audio567248 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on an AsyncTask background thread and reads the activity's playlist and
            // services directly; nothing is done without both a playlist and a bound cache
            // service.
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network and Wi-Fi availability are read once for the whole pass.
                boolean networkAvailable = NetworkState.isConnected();
                boolean wifiAvailable = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty().
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry stays cached only with a network connection and
                                // its file present; otherwise it is marked not downloaded.
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state but not marked cached is marked
                                    // downloaded when its file is there with a network, and reset
                                    // to NONE otherwise.
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // The state is read from the item fetched before these updates.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi, queued entries start downloading, except live or
                                // uncacheable items.
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Never start downloads of live streams.
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !itemIsCurrent)) {
                                    // Entries still playing or streaming that are not the current
                                    // item of the playing playlist are set to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // Sync the current item with the player state.
                            if (isPlaylistPlaying && itemIsCurrent) {
                                // The current item's state follows the player: playing becomes
                                // STREAMING or PLAYING, paused becomes PAUSED, and any other state
                                // leaves the entry untouched.
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        currentState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, currentState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // No player, so only synchronize file availability.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Same availability rules as above, without touching playback
                                // states.
                                if (cacheItem.cached) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The change flag is boxed for onPostExecute.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread and redraws the list only after an uncancelled
            // pass that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
