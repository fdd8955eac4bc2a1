/*
 * Lists one audio playlist and drives playback through a bound AudioService, with a control bar
 * for play, pause, previous, next, seeking, shuffle and repeat. The playlist is built from
 * resource arrays or requested from Audio567250_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist, a service sync and an adapter refresh.
 * AudioServiceReceiver keeps the controls in step with the service, and CacheSyncTask aligns
 * download records in the bound AudioCacheService with the files. Row context menus set ringtones
 * after permission checks, share, manage downloads or open a track-info dialog. Services are bound
 * and receivers registered in onStart, and released in onStop.
 */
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
 * Listens for the control-bar buttons itself and serves PlaylistAdapter as both track-click and
 * context-menu listener, so row taps and long-presses land in onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio567250 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set when the cache connection comes up and null until then; the download and delete actions
     * fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Filled by serviceConnection and set to null in onDestroy; most controls do nothing while it
     * is null.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created when the cache service connects while a playlist is present, and cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last toolbar color from onToolbarSwatchReady other than -1, used as the control bar's
     * background.
     */
    private int toolbarColor;

    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills its text views and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    // The following member values keep the state necessary for showing track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2's content, saved from the scroll view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until dialog 2 is confirmed or cancelled; it is saved with the
     * instance state, and onPrepareDialog fills dialog 2 only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info dialog 3 is fetching; the context menu sets it before showDialog(3),
     * showTrackInfo clears it, and it is saved as a parcelable so a lookup in progress is known
     * after the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
    private boolean trackInfoWaitsForPlaylist;
    /**
     * URL of the last live stream whose metadata fetch failed, written from the fetch task's error
     * callback; a repeat request for the same URL shows the dialog with empty metadata without
     * fetching again.
     */
    volatile String lastBadUrl;
    /**
     * Lookup task currently running for dialog 3; cancelling dialog 3 and onDestroy cancel it, and
     * showTrackInfo drops the reference once results are in.
     */
    MetadataTask pendingTask;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Whether the resource arrays describe a playlist that goes through the playlist manager; it
     * decides between loading and building in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, known only after onCreateOptionsMenu keeps it; while it is null a
     * spinner request is remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady; // Flag for starting menu item animation in onCreateOptionsMenu()
    private boolean needRefresh; // Flag for the refresh menu option
    private boolean retainingConfig;

    /**
     * Views in this group are looked up lazily on first use; onStop clears seekBar and
     * trackTitleView so the next lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;
    private boolean cacheServiceBound;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected and refreshAdapter first runs with both a playlist and a service consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack;
    /**
     * Requests playback of track 0 when no explicit autoplay track is given; onCreate sets it
     * false and both consumers clear it after use.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * String resource id of the app name, -1 until onCreate looks it up; the share actions fall
     * back to it when an item gives no text.
     */
    int appNameResId;
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex this holds one pending sound request (code 1, 2 or 3 and the
     * track index) across the rationale dialog, the system permission request and the settings
     * screen; -1 means none, and each refusal or completion resets both.
     */
    private int permissionRequestCode;
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private static boolean enabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private Toast toast;
    /**
     * Both start at the same value; applyToolbarColors replaces them from the theme or the swatch,
     * active for controls in use and inactive for shuffle and repeat when off.
     */
    private int toolbarColorActive;
    private int toolbarColorInactive;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop; serviceBindRequested marks a bindService call already made, so onStart and playTrack
     * do not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * Visibility the time label gets on the blinker's next tick.
     */
    private boolean labelBlinkVisible;
    /**
     * Created by the constructor, so posted work runs on the thread that built the activity;
     * dialog changes are routed through it.
     */
    private final Handler handler;
    private Blinker progressBlinker;
    private Runnable progressUpdater;

    static {
        Audio567250.enabled = true;
        Audio567250.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the -1 sentinels for unknown indexes and ids, starts in stream mode and builds the two
     * service connections, the blinker and the progress updater, all of which reach back into this
     * instance.
     */
    public Audio567250() {
        super();
        this.appNameResId = -1;
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarColorActive = 0xdfffffff;
        this.toolbarColorInactive = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.labelBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceRef holds the
                // AudioService; any other binder type fails the cast.
                Audio567250.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio567250.this.serviceBound = true;
                // Runs before the playlists are reconciled, so the bar first shows whatever the
                // service was already doing.
                Audio567250.this.updateSeekBar();
                // A track that is already paused blinks the time label at once, since no
                // STATE_CHANGED broadcast arrives for a state that held before binding.
                if (Audio567250.this.audioService != null && Audio567250.this.isPlayingThisPlaylist() && Audio567250.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio567250.this.progressBlinker != null) {
                    Audio567250.this.progressBlinker.start();
                }
                // Reconciles playlists: an empty service gets this screen's playlist without
                // autoplay; when the service already holds the same playlist, this screen adopts
                // the service's instance so both share one current index and state, and the
                // adapter is pointed at it. A different playlist in the service is left alone.
                if (Audio567250.this.playlist != null && Audio567250.this.audioService != null) {
                    final Playlist servicePlaylist = Audio567250.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio567250.this.audioService.setPlaylist(Audio567250.this.playlist);
                        Audio567250.this.audioService.startIndex = 0;
                        Audio567250.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio567250.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio567250.this.playlist = servicePlaylist;
                        Audio567250.this.audioService.startIndex = 0;
                        Audio567250.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio567250.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit autoplay track wins over autoPlayPending; clearing the flags
                    // here keeps refreshAdapter from starting the same track a second time.
                    if (Audio567250.this.autoPlayTrack >= 0) {
                        playTrack(Audio567250.this.autoPlayTrack);
                        Audio567250.this.autoPlayTrack = -1;
                        Audio567250.this.autoPlayPending = false;
                    }
                    else if (Audio567250.this.autoPlayPending) {
                        playTrack(0);
                        Audio567250.this.autoPlayPending = false;
                    }
                }
                // Indicators are drawn from the saved preferences, the same source the toggle
                // buttons read.
                Audio567250.this.updateShuffleIndicator(getSavedShuffleMode());
                Audio567250.this.updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound is cleared; audioService keeps its last value.
                Audio567250.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same ServiceBinder scheme as the playback connection.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio567250_cache.dat");
                // With a playlist at hand, its items' cache records are brought in line with the
                // files and the player.
                if (Audio567250.this.playlist != null) {
                    Audio567250.this.cacheSyncTask = new CacheSyncTask();
                    // The task reads the playlist and both services through this field in
                    // doInBackground, so it must be set before execute.
                    Audio567250.this.cacheSyncTask.activity = Audio567250.this;
                    Audio567250.this.cacheSyncTask.execute();
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio567250.this.cacheServiceBound = false;
                Audio567250.this.cacheListener = null;
            }
        };
        this.progressBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the label and then the flag; labelBlinkVisible starts false, so
                // the first tick hides the label, the second shows it, and so on until
                // resetLabelBlink stops the blinker and forces it visible.
                if (Audio567250.this.currentTimeView != null) {
                    Audio567250.this.currentTimeView.setVisibility(Audio567250.this.labelBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio567250.this.labelBlinkVisible = !Audio567250.this.labelBlinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Stops quietly if the service or seek bar has gone, for example after onStop
                // cleared seekBar.
                if (Audio567250.this.audioService == null || Audio567250.this.seekBar == null) {
                    return;
                }
                // getCurrentPosition returns -1 when there is no position. In that case the label falls
                // back to "0:00".
                final int position = Audio567250.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio567250.this.seekBar.setProgress(position);
                    Audio567250.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio567250.this.seekBar.setProgress(position);
                    Audio567250.this.setCurrentTime("0:00");
                }
                // The loop reschedules itself every 1000 ms only while the service reports
                // playing; once paused or stopped it ends, and updateSeekBar starts it again.
                if (Audio567250.this.audioService.isPlaying()) {
                    Audio567250.this.seekBar.postDelayed(Audio567250.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds share text for one item: a non-empty title, then album, artist and year in
     * parentheses as far as they are present, then the URL for remote items; an item without a
     * title yields its URL. A null item or one with neither gives an empty string, which callers
     * replace with the app name.
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = audioItem.title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Worked example: title Song, no album, artist Band, year 1999 gives Song (Band,
                // 1999); with only a year it is Song (1999); with none of the three the
                // parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = description + " (";
                    if (hasAlbum) {
                        withDetails += album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        withDetails += artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    description = withDetails + ")";
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.url;
                }
            }
            else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string; an empty result stays empty
        // so callers can detect it.
        return description.length() == 0 ? description : this.getString(R.string.listening_to, description);
    }

    /**
     * Entry point once system settings may be written: records the request pair, then either asks
     * for external-storage write permission, with a rationale dialog when the platform suggests
     * one, or, if already granted, sets the sound at once. A granted request continues in
     * onRequestPermissionsResult under the same code.
     */
    private void saveWithPermission(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Any other result counts as a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio567250.this.permissionRequestCode = -1;
                                Audio567250.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field rather than the parameter; both hold the same
                                // code at this point.
                                ActivityCompat.requestPermissions(Audio567250.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio567250.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Audio567250.this.permissionRequestCode = -1;
                                Audio567250.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio567250.this.permissionRequestCode = -1;
                        Audio567250.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system request goes out directly and its answer comes back
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
            // onRequestPermissionsResult and the context-menu groups use; any other code sets
            // nothing.
            switch (permissionRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clearing the pair afterwards keeps a later settings result from replaying the
            // request.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter starts expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.selvario.kou.adam.Audio567250.PlaylistManager.action.LOAD", null, this, Audio567250_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567250_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives fetched metadata, possibly from a task callback, and posts the dialog work to
     * handler. The pending fields are cleared at once so a later state save no longer records a
     * lookup in progress; the posted part drops dialog 3, fills the fields that onPrepareDialog(2)
     * reads and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio567250.this.removeDialog(3);
                    String streamStatus;
                    // Null and the value from StreamMetadata.empty(), compared by reference, both
                    // mean no stream data: the title is the item title and the status section
                    // stays empty, which hides it in dialog 2.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio567250.this.trackInfoTitle = audioItem.title;
                        streamStatus = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // With a song title the heading becomes the item title, a blank line
                            // and the song, for example Station, an empty line, then Current Song.
                            Audio567250.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        }
                        else {
                            Audio567250.this.trackInfoTitle = audioItem.title;
                        }
                        // Status text is five lines joined by the platform line separator: online
                        // or offline (a status other than 0 counts as online), current and unique
                        // listeners, peak, maximum and bitrate.
                        streamStatus = Audio567250.this.getString((streamMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio567250.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + Audio567250.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + Audio567250.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + Audio567250.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    Audio567250.this.trackInfoShoutcast = streamStatus;
                    // Artist, album and year are blanked, so dialog 2 hides those sections for
                    // items shown through this path.
                    Audio567250.this.trackInfoArtist = "";
                    Audio567250.this.trackInfoAlbum = "";
                    Audio567250.this.trackInfoYear = "";
                    Audio567250.this.trackInfoDescription = audioItem.description;
                    Audio567250.this.trackInfoScrollY = 0;
                    Audio567250.this.showingTrackInfo = true;
                    Audio567250.this.showDialog(2);
                    Audio567250.this.isDifferentFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * Blanks all six track-info text fields; dialog 2 then hides every optional section and its
     * title falls back to track_has_no_title.
     */
    void clearTrackInfoDisplay() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = this.trackInfoShoutcast = this.trackInfoDescription = "";
    }

    // Nothing to do here: onPrepareDialog(2) fills the dialog from the fields when showDialog(2)
    // runs.
    void updateTrackInfoDisplay() {
    }

    /**
     * Resetting the offset makes the next dialog 2 open at the top of its content.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button: inactive color and the shuffle icon for SEQUENTIAL, active color
     * over the current icon for SHUFFLE. Returns early when the control bar has no such button.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.toolbarColorInactive;
                break;
            }
            case SHUFFLE: {
                color = this.toolbarColorActive;
                break;
            }
            default: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.toolbarColorInactive, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a mode to this screen's playlist and to the service's playlist, shuffling each when
     * turning shuffle on, then redraws the indicator, stores the mode name under PLAYLIST_MODE
     * with a synchronous commit and shows the message if one is given; the options-menu paths pass
     * null and show no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling the same list a second time
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: OFF gets the plain repeat icon in the inactive color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.toolbarColorInactive;
                break;
            }
            case ONE_TRACK: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.toolbarColorActive;
                break;
            }
            case ALL_TRACKS: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = this.toolbarColorActive;
                break;
            }
            default: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.toolbarColorInactive, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service first, then to this screen's playlist, redraws the indicator
     * and stores the name under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; back or
     * outside touches reach the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play and pause swap visibility: pause shows only when playing is true and the service holds
     * this playlist, so playback of another list still shows play here.
     */
    private void updatePlayControls(final boolean playing) {
        final boolean showPauseButton = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with an empty path; otherwise the stored path is resolved
     * by the cache service and checked on disk.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URL; true whenever the URL differs from the last failed one, including
     * while no failure has been recorded.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Shows a rationale dialog, and on OK opens the system screen for this package's
     * write-settings permission with request code 50. onActivityResult resumes with
     * saveWithPermission if the permission now holds and resets the request pair if it does not.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio567250.this.permissionRequestCode = -1;
                        Audio567250.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selvario.kou.adam"));
                        Audio567250.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio567250.this.permissionRequestCode = -1;
                        Audio567250.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio567250.this.permissionRequestCode = -1;
                Audio567250.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist just takes
        // the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Called after playlist has already been replaced, so this compares the service's
                // list with the new one. A different list in the service is left there; the same
                // list keeps its selection: the current index stays if its item still matches the
                // service's current item, otherwise the item is found with indexOf, then
                // indexOfUrl. Example: the service is on index 3 of the old list and that item
                // sits at 5 in the new list, so 5 becomes current.
                if (!current.isSameInstance(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.matches(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid result, such as -1 when the item is gone, leaves the new list's
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // One Toast is reused, so quick repeated messages replace each other instead of
                // queuing.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control-bar palette: -1 means take the active color from the toolbar theme's
     * text color, anything else is used as is. The inactive color is the theme's secondary color
     * for that active color, or the active color itself when no toolbar theme is set. Playback
     * buttons and labels get the active color; shuffle and repeat start inactive until their
     * indicator methods recolor them.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarColorActive = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else {
            this.toolbarColorActive = color;
        }
        this.toolbarColorInactive = this.toolbarColorActive;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarColorInactive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.toolbarColorActive);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColorActive, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColorActive, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarColorActive);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarColorActive);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.toolbarColorActive, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.toolbarColorActive, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.toolbarColorInactive, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.toolbarColorInactive, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.toolbarColorActive);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live track, and
     * telephony when the target is the ringtone; each failure shows a long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and replies by broadcast
     * to SetRingtoneReceiver.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.trackType.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only while no reference is held; a layout without it leaves the text
     * unset.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The playlist index is set even when playback cannot start, so the selection is still shown
     * in the list. Playback needs an adapter item at trackIndex and a bound service.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate, so this must not run before it.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) == null || this.audioService == null) {
            return;
        }
        // The service is handed this playlist from index 0 with autoplay off, and the PLAY intent
        // then names the track to start.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        // Forces setTrackTitle to look the view up again on its next call.
        this.trackTitleView = null;
        // Binding with the PLAY intent covers the case where the connection is not up;
        // onServiceConnected then calls updateSeekBar.
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updateSeekBar();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns the text audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getTypeName(final int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(id);
    }

    /**
     * Records the text even when no view exists yet, so it is saved with the instance state and
     * restored in onCreate.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts a rebuild of the playlist: a playlist from a builder given only key, source, saved
     * modes and the class name as id is placed in the manager's static shared slot, and the EXPAND
     * intent passes the ids of the four resource arrays and asks for a save afterwards. The
     * spinner shown here is hidden by PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.selvario.kou.adam.Audio567250.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio567250_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio567250/playlist_1007353_841869_567250";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getSavedShuffleMode();
        playlistBuilder.repeatMode = this.getSavedRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio567250_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567250_track_files);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567250_track_titles);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567250_track_descriptions);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567250_track_types);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567250_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Installs playlist in the list, then restores the saved scroll row and handles pending
     * autoplay. It runs whenever a playlist becomes available, so a dialog 3 that was waiting for
     * one is shown again first.
     */
    private void refreshAdapter() {
        if (this.trackInfoWaitsForPlaylist) {
            // dialog 3 was restored before the playlist: prepared again, it starts the lookup
            this.removeDialog(3);
            this.showDialog(3);
        }
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only given the new playlist afterwards.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio567250));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll row comes from listIndex written by savePlaybackState in the activity's own
        // preferences; 0 when nothing was saved.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only with both playlist and service; a track is started only while the
        // service is preparing or is paused on another playlist, so playback of this list already
        // under way is not restarted.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The explicit track is consumed even when it was not started.
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                final boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(0);
                }
            }
            else {
                // Nothing pending: return before clearing autoPlayPending.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity
     * preferences that hold list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selvario.kou.adam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, OFF when absent; valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex and, with a playlist, its player state name
     * and current index; runs only once the layout manager exists. onPause and the refresh action
     * call it.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example while the list is empty. Row 0 is
            // saved instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as this screen's; many controls and every
     * AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Decides whether the ringtone menu entry appears and whether a ringtone may be set.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view at once if the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request so a later menu creation does not show the spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the whole control bar from the service, looking the seek bar up anew on each call.
     * When the service holds this playlist the bar is enabled, sized to the track's duration,
     * positioned, and the one-second updater started if playing; otherwise the bar is disabled,
     * both times read 0:00, the title shows no_track, blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the label only when no view is cached yet, no text
                // has been set, or the label still shows the no_track placeholder; otherwise the
                // current text, such as one from NOW_PLAYING_TEXT_CHANGED, is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                final int position = this.audioService.getCurrentPosition();
                // -1 means no position; the bar and label then start at zero. The duration label
                // below uses the same -1 check.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                String totalTimeText;
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                }
                else {
                    totalTimeText = "0:00";
                }
                this.setTotalTime(totalTimeText);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // A new listener is attached on every refresh, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only when the service is on this playlist; the
                    // time label follows the thumb either way.
                    if (fromUser && Audio567250.this.audioService != null) {
                        if (Audio567250.this.isPlayingThisPlaylist()) {
                            Audio567250.this.audioService.seekTo(progress);
                        }
                        Audio567250.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayControls(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayControls(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetLabelBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static shared slot, so the slot is filled before the
     * SAVE intent starts; the reply is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.selvario.kou.adam.Audio567250.PlaylistManager.action.SAVE", null, this, Audio567250_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567250_playlist.json");
        Audio567250_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The blinker may have left the label invisible, so stopping it is followed by forcing the
     * label visible. Without a label view nothing happens.
     */
    private void resetLabelBlink() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track index as its item id and the action as its group: 6 track info,
     * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected decodes
     * both. Track info needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio567250_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio567250.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result 50 is the return from the write-settings screen opened by requestWriteSettings; with
     * the permission granted and a request pending the flow continues in saveWithPermission,
     * otherwise the request is dropped. Every code is also passed to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.saveWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                    }
                    break;
                }
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id; play, pause and stop need a service.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the service this playlist and starts its current index, or 0 without
                // a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service while it holds this playlist; otherwise
            // only this screen's selection moves and the list is redrawn, and without a playlist a
            // toast explains.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            switch (this.getSavedRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group the action. Id -1 and unknown groups go to the
     * base class; groups 1 to 3 start the sound-setting flow, 4 shares, 6 opens track info and 11
     * to 19 drive downloads and playback. Every other group ends by returning true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            groups:
            switch (groupId) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // Setting a sound first needs permission to write system settings; with it
                        // the flow goes to saveWithPermission, without it requestWriteSettings
                        // asks the user.
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String description = this.describeItem(item);
                                // An item that yields no text is shared as listening to the app's
                                // name.
                                if (description.length() == 0) {
                                    description = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    switch (groupId) {
                        // Group 11 downloads a track and starts it when done: a PendingIntent for
                        // AudioService's PLAY action carries the index, playlist id, manager
                        // prefix, title and a second PendingIntent that reloads the playlist file.
                        // The download goes through the bound cache service, or else through a
                        // DOWNLOAD intent with the autoplay extras.
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator, so the play and load intents stay distinct.
                                    final int requestCode = IdGenerator.nextId();
                                    final Playlist currentPlaylist = this.playlist;
                                    final String title = item.title;
                                    final Intent playIntent = new Intent("com.selvario.kou.adam.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX", Audio567250_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.selvario.kou.adam.extra.TITLE", title);
                                    }
                                    final Intent loadIntent = Audio567250_PlaylistManager.createLoadIntent(this, "Audio567250_playlist.json");
                                    playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                    final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingPlay != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(item.url, false, true, pendingPlay);
                                            // break leaves the inner switch only, so the analytics
                                            // calls below run and true is returned.
                                            break;
                                        }
                                        final Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", pendingPlay);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groups;
                        }
                        // Group 12 queues a download without playback, through the bound service
                        // or a DOWNLOAD intent with AUTOPLAY false.
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadItem(item.url);
                                        return true;
                                    }
                                    final Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        // Group 13 cancels a download and needs the bound cache service.
                        case 13: {
                            if (this.playlist != null && this.audioCacheService != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.audioCacheService.cancelDownload(item.url);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        // Groups 14 and 15 both play the track.
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            break;
                        }
                        // Groups 16 and 17 pause or stop, but only when the row is the service's
                        // current track in this playlist; autoplay is turned off first.
                        case 16: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        }
                        // Group 18 rewinds: for the current track the service seeks to 0 and the
                        // cached progress is reset; for other tracks only the cached progress is
                        // reset, which needs the cache service. The list is redrawn when something
                        // changed.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        }
                        // Group 19 deletes a download, through the bound service or a DELETE
                        // intent.
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteDownload(item.url);
                                        return true;
                                    }
                                    final Intent deleteIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", item.url);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        else if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                item.trackType.isLive();
                this.pendingTrackItem = item;
                this.showDialog(3);
            }
        }
        return true;
    }

    /**
     * Builds the screen in this order: inflates the control bar, wires buttons, sets up the list,
     * restores saved dialog and menu state, reads the autoplay extra, then obtains the playlist.
     * When the manager is idle an expandable playlist is loaded from file and any other is built
     * from resource arrays at once; while the manager is busy its broadcast delivers the playlist
     * later.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio567250_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated control bar keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView must exist here; playTrack and the receivers read it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        // Set when a track-info lookup was in progress at save time.
        boolean trackInfoPending = false;
        if (bundle != null) {
            // Keys match onSaveInstanceState; missing keys give null, false or 0.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded from file accepting a copy up to
        // a day old, with a maximum age of 0 instead when a track-info dialog was showing or
        // pending; otherwise the playlist is built directly and installed.
        if (!Audio567250_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567250_track_types, R.array.Audio567250_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio567250/playlist_1007353_841869_567250";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio567250_track_files, R.array.Audio567250_track_titles, R.array.Audio567250_track_descriptions, R.array.Audio567250_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }
        else {
            // With the manager busy, a fresh start recomputes the flags while a restart keeps the
            // restored ones; the spinner is shown if an expansion is under way.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567250_track_types, R.array.Audio567250_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio567250_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys control media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the active color from the toolbar theme until a
        // swatch arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info alert built around trackInfoView, whose
     * OK and cancel both end showingTrackInfo; 3 is an indeterminate progress dialog whose cancel
     * stops the lookup. Contents are filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio567250.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio567250.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio567250.this.pendingTask != null) {
                            Audio567250.this.pendingTask.cancel(true);
                            Audio567250.this.pendingTask = null;
                            Audio567250.this.pendingTrackItem = null;
                            // removeDialog rather than dismiss, so the next showDialog(3) creates
                            // a fresh dialog and prepares it again.
                            Audio567250.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the menu; the share item is pinned to the bar with its icon or removed, and the
     * refresh item is kept only while needRefresh holds. A spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops references; service unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options-menu dispatch. Refresh saves the scroll position before expanding. Share builds text
     * from the service's current track, adding its URL for remote items, or from this playlist's
     * current item, falling back to the app name. The shuffle items leave handled false, so the
     * base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here keeps the list position and player state for the next refreshAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Runs before each showing. For dialog 3 it starts the track-info lookup for pendingTrackItem;
     * for dialog 2 it copies the stored fields into the view while showingTrackInfo holds. Other
     * ids do nothing here.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            // A local copy is captured by the callbacks, since showTrackInfo clears the field.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem == null) {
                // Posted so the dialog is removed after showDialog has finished with it.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio567250.this.removeDialog(3);
                            Toast.makeText(Audio567250.this, R.string.error_unable_to_show_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream metadata unless this URL failed before; a failure records
            // the URL, shows an offline toast and still opens the dialog with empty metadata.
            if (pendingTrackItem.trackType.isLive()) {
                if (this.isDifferentFromLastBad(pendingTrackItem.url)) {
                    this.pendingTrackItem = pendingTrackItem;
                    final MetadataFetchTask.Callback remoteListener = new MetadataFetchTask.Callback() {
                        @Override
                        public final void error(final String badUrl) {
                            Audio567250.this.showToast(Audio567250.this.getString(R.string.metadata_status_offline));
                            Audio567250.this.lastBadUrl = badUrl;
                            Audio567250.this.showTrackInfo(pendingTrackItem, StreamMetadata.empty());
                        }

                        @Override
                        public final void complete(final StreamMetadata metadata) {
                            Audio567250.this.showTrackInfo(pendingTrackItem, metadata);
                        }
                    };
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(remoteListener);
                    this.pendingTask = metadataTask;
                    metadataTask.execute(new String[] { pendingTrackItem.url });
                    return;
                }
                this.showTrackInfo(pendingTrackItem, StreamMetadata.empty());
                return;
            }
            this.pendingTrackItem = pendingTrackItem;
            // Asset tracks are read from the app's assets and need the playlist folder, so without
            // a playlist the lookup waits for refreshAdapter.
            if (pendingTrackItem.isAsset()) {
                this.trackInfoWaitsForPlaylist = this.playlist == null;
                if (this.trackInfoWaitsForPlaylist) {
                    return;
                }
                final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio567250_TrackInfoCallback(this, pendingTrackItem));
                this.pendingTask = assetTask;
                try {
                    String path = pendingTrackItem.url;
                    final String folder = this.playlist.folder;
                    if (folder != null && !"".equals(folder)) {
                        // The folder is prefixed when set: folder audio and url a.mp3 open
                        // audio/a.mp3.
                        path = folder + "/" + path;
                    }
                    assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.pendingTask = null;
                    this.pendingTrackItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio567250.this.removeDialog(3);
                                Toast.makeText(Audio567250.this, R.string.error_unable_to_show_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
            }
            // Any other non-live item is looked up from its URL by RemoteInfoTask; results go to
            // an Audio567250_TrackInfoCallback built with this activity and the item.
            final RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio567250_TrackInfoCallback(this, pendingTrackItem));
            this.pendingTask = remoteTask;
            remoteTask.execute(new String[] { pendingTrackItem.url });
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                }
                else {
                    title = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText == null) {
                    return;
                }
                descriptionText.setVisibility(View.GONE);
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied after layout, once the text has its height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio567250.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the saved preferences each time the menu
     * opens; any repeat mode other than ALL_TRACKS or ONE_TRACK checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleModeId;
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from saveWithPermission; an answer other than granted drops
     * the request. The request pair is cleared for every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array means the request was cancelled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist, the manager's last status decides: EXPANDED rebuilds
     * the playlist, SAVED reloads the file accepting a day-old copy, other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio567250_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores; the scroll offset is read from the live dialog only while
     * dialog 2 is showing, and the pending item only when pendingTrackItem is set.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless a binding exists or was requested, binds the cache
     * service, registers the three local receivers once each and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action with player type 0 is used for this binding; playTrack binds with
            // its PLAY intent when no binding was made.
            final Intent intent = new Intent("com.selvario.kou.adam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made on each start and released unconditionally in onStop, keeping
        // the two balanced.
        this.bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only while its field is null; onStop unregisters and nulls it,
        // so one registration exists per start.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, forgets
     * cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio567250_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * -1 keeps the current background; the title color goes to applyToolbarColors, where -1 means
     * use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(titleColor);
    }

    /**
     * Left empty, so the base class's version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it tells
     * the two actions apart but changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvario.kou.adam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the shared playlist with the
     * saved modes, sync the service and refresh the list and indicators; LOADED also saves,
     * redraws the seek bar and resumes blinking when paused. NOT_LOADED triggers an expansion, and
     * an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is updated below only when it exists and holds no playlist or the
                // same one, so a different playlist in the service is kept.
                if (Audio567250.this.audioService == null || Audio567250.this.audioService.getPlaylist() != null && !Audio567250.this.audioService.getPlaylist().isSamePlaylist(Audio567250.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio567250.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio567250.this.getSavedShuffleMode();
                // The manager hands the playlist over through its static shared slot; a null slot
                // skips the installation.
                final Playlist loadedPlaylist = Audio567250_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Audio567250.this.playlist = loadedPlaylist;
                    Audio567250.this.playlist.repeatMode = repeatMode;
                    Audio567250.this.playlist.shuffleMode = shuffleMode;
                    Audio567250.this.syncServicePlaylist(Audio567250.this.playlist);
                    Audio567250.this.refreshAdapter();
                    Audio567250.this.updateShuffleIndicator(Audio567250.this.getSavedShuffleMode());
                    Audio567250.this.updateRepeatIndicator(Audio567250.this.getSavedRepeatMode());
                    // The loaded playlist is written back at once through the manager.
                    Audio567250.this.savePlaylist();
                    if (updateService) {
                        Audio567250.this.audioService.setPlaylist(Audio567250.this.playlist);
                        Audio567250.this.audioService.startIndex = 0;
                    }
                    Audio567250.this.updateSeekBar();
                    if (Audio567250.this.audioService != null && Audio567250.this.isPlayingThisPlaylist() && Audio567250.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio567250.this.progressBlinker != null) {
                        Audio567250.this.progressBlinker.start();
                    }
                }
                return;
            }
            if ("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio567250.this.expandPlaylist();
                return;
            }
            if ("com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio567250.this.audioService == null || Audio567250.this.audioService.getPlaylist() != null && !Audio567250.this.audioService.getPlaylist().isSamePlaylist(Audio567250.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio567250.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio567250.this.getSavedShuffleMode();
                final Playlist expandedPlaylist = Audio567250_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    Audio567250.this.playlist = expandedPlaylist;
                    Audio567250.this.playlist.repeatMode = repeatMode;
                    Audio567250.this.playlist.shuffleMode = shuffleMode;
                    Audio567250.this.syncServicePlaylist(Audio567250.this.playlist);
                    Audio567250.this.refreshAdapter();
                    Audio567250.this.updateShuffleIndicator(Audio567250.this.getSavedShuffleMode());
                    Audio567250.this.updateRepeatIndicator(Audio567250.this.getSavedRepeatMode());
                    if (updateService) {
                        Audio567250.this.audioService.setPlaylist(Audio567250.this.playlist);
                        Audio567250.this.audioService.startIndex = 0;
                    }
                }
                Audio567250.this.hideRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action.
            if (!"com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.selvario.kou.adam.Audio567250.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio567250.this.hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into control-bar updates, ignoring all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio567250.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
                intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; null or an unknown name throws.
                // Preparing shows pause and zeroes the bar, Stopped shows play, zeroes the bar and
                // clears the title unless it is the placeholder, Playing does a full
                // updateSeekBar, Paused starts the blinking label. The list is redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio567250.this.audioService != null) {
                            Audio567250.this.setTrackTitle(Audio567250.this.audioService.getTrackTitle());
                        }
                        Audio567250.this.updatePlayControls(true);
                        Audio567250.this.resetLabelBlink();
                        if (Audio567250.this.seekBar != null) {
                            Audio567250.this.seekBar.setProgress(0);
                        }
                        Audio567250.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio567250.this.seekBar == null) {
                            Audio567250.this.seekBar = (SeekBar) Audio567250.this.findViewById(R.id.seekbar);
                        }
                        if (Audio567250.this.seekBar != null) {
                            Audio567250.this.seekBar.setProgress(0);
                        }
                        Audio567250.this.setCurrentTime("0:00");
                        Audio567250.this.updatePlayControls(false);
                        Audio567250.this.resetLabelBlink();
                        if (Audio567250.this.statusText != null && !Audio567250.this.statusText.equals(Audio567250.this.getString(R.string.no_track))) {
                            Audio567250.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio567250.this.updateSeekBar();
                        Audio567250.this.updatePlayControls(true);
                        Audio567250.this.resetLabelBlink();
                        break;
                    }
                    case Paused: {
                        Audio567250.this.updatePlayControls(false);
                        if (Audio567250.this.progressBlinker != null) {
                            Audio567250.this.progressBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio567250.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and label only when a seek bar is known; 0 is used
            // when the extra is missing.
            if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio567250.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);
                    Audio567250.this.seekBar.setProgress(position);
                    Audio567250.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text shows no_track. Non-empty text is blanked while the service is stopped
            // and the label holds something other than the placeholder, matching the Stopped
            // handling.
            if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (Audio567250.this.audioService != null && Audio567250.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio567250.this.statusText != null && !Audio567250.this.statusText.equals(Audio567250.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                else {
                    trackTitle = Audio567250.this.getString(R.string.no_track);
                }
                Audio567250.this.setTrackTitle(trackTitle);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR puts its message in the title label.
            if (!"com.selvario.kou.adam.broadcast.TRACK_CHANGED".equals(action) && "com.selvario.kou.adam.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio567250.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with what the service plays, off the UI
     * thread, and reports whether anything changed so onPostExecute can redraw the list. The loop
     * checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity, set by the creator before execute; the task reads its fields directly.
         */
        Audio567250 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Network state is read once per run.
                final boolean onWifi = NetworkState.isWifiConnected();
                final boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean trackMatches = item.matches(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record flagged as cached is unflagged unless Wi-Fi is
                                // connected and its file exists. A record in DOWNLOADED state
                                // without the flag is either flagged, under the same test, or
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(onWifi && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when any network is up and the
                                // item is cacheable and not live; a PLAYING or STREAMING record
                                // for a track that is not the service's current one in this
                                // playlist becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        this.activity.audioCacheService.downloadItem(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !trackMatches)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // is.
                            if (playingThisPlaylist && trackMatches) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the task is untyped.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged pass leaves the list as is.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
