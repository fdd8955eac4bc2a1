/*
 * Plays a track list through a bound AudioService. The list is built from resource arrays or, when
 * tracks can be expanded, loaded and expanded by the playlist-manager service, then shown in a
 * RecyclerView whose clicks and context menu send play, pause, stop and seek intents. A bound
 * AudioCacheService keeps download records, and CacheSyncTask reconciles them with files and
 * player state. Local broadcasts from the player and playlist manager update the seek bar, title,
 * buttons and list. Bindings and receivers live from onStart to onStop, and shuffle and repeat
 * choices persist in shared preferences.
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
 * Serves as the track-list screen and as the adapter's click and context-menu listener, so the
 * adapter calls back into onTrackClick and onCreateTrackContextMenu with row positions that double
 * as playlist indexes. Most methods assume onCreate has already set recyclerView, since they call
 * getAdapter on it without a null check.
 */
public class Audio567234 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Read by isToolbarEnabled. It is set once in the static initializer and shared by every
     * instance.
     */
    private static boolean toolbarEnabled;
    /**
     * Consulted by isParentReachable with the "material" argument, and created in the static
     * initializer.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Set in onCreate. playTrack, refreshPlaybackUi, onClick and AudioServiceReceiver dereference
     * it directly, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * App-name string resource id, resolved in onCreate while it is still -1. Share actions fall
     * back to that name when a track yields no description.
     */
    int appLabelId;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tint for the transport controls and for the shuffle or repeat icons in their on state, while
     * inactiveColor tints those icons when off. Both start equal and are recomputed by
     * applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    private MenuItem refreshItem;
    /**
     * The list this screen shows. Its object identity can change: onServiceConnected swaps in the
     * service's instance when both hold the same content, and playlist-manager broadcasts replace
     * it with the manager's current playlist.
     */
    private Playlist playlist;
    private View trackInfoView;
    private boolean retainedInstance;
    /**
     * True when the options menu should keep the refresh item. It is restored from saved state, or
     * derived from playlistExpandable in onCreate.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources need the playlist manager to expand them. It decides between
     * asynchronous loading and building the list directly in onCreate, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * autoPlayPending asks for the first track, and autoPlayTrack (-1 for none) comes from the
     * launching intent's AutoPlayTrack extra. Whichever of onServiceConnected and refreshAdapter
     * first sees both a playlist and a service consumes them and resets them, so each request
     * fires at most once.
     */
    private int autoPlayTrack;
    /**
     * Track whose info dialog is being prepared. It is saved under GettingTrackInfo in
     * onSaveInstanceState, so after recreation onCreate treats track info as being restored and
     * the lookup in onPrepareDialog can use it again.
     */
    AudioItem pendingItem;
    /** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
    private boolean trackInfoWaitsForPlaylist;
    /**
     * Background lookup that feeds dialog 3. It is cancelled when that dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    MetadataTask pendingTask;
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog (id 2) should show its fields, and onPrepareDialog skips
     * filling the dialog otherwise. Its OK button or a cancel clears it, and it is carried across
     * recreation in the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Texts rendered by onPrepareDialog for dialog 2. A null or empty value hides that section's
     * heading, divider and text, and an empty title shows the track_has_no_title string instead.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * seekBar, playButton and pauseButton are looked up lazily. onStop nulls seekBar and
     * titleView, so refreshPlaybackUi looks the seek bar up again each time it runs.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is true between a bindService call and the connection. Together with
     * serviceBound it keeps onStart from binding twice, and it tells onStop whether unbindService
     * is needed.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Taken from the binder in onServiceConnected and may be null, so every use checks it.
     * onServiceDisconnected leaves it set, and only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Download bookkeeping service, set when cacheConnection connects; cacheBound mirrors that
     * connection. Context actions fall back to sending intents when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity.
     * Lookup callbacks use it to reach the dialogs.
     */
    private Handler handler;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Reconciliation run started on each cache-service connection when a playlist exists. onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string to decide whether a newer title may overwrite it.
     */
    private String statusText;
    private PlayerType playerType;
    /**
     * Pending sound request (1 ringtone, 2 notification, 3 alarm) and its track index, both -1
     * when idle. They survive the write-settings screen and the permission dialog, and each path
     * through that flow ends by resetting them to -1.
     */
    private int permissionRequest;
    private int permissionTrack;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Remembers that refresh progress was requested before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Feature switches for the context-menu entries and the share option. All of them start true
     * in the constructor.
     */
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flips on every blinker tick, so the current-time label flashes while playback is paused.
     */
    private boolean blinkVisible;
    private Blinker blinker;
    /**
     * Once-a-second poll of the service position for the seek bar. It is posted on the seek bar
     * itself.
     */
    private Runnable progressTicker;
    /**
     * A single reused toast, so a rapid series of messages replaces the text rather than queueing
     * several toasts.
     */
    private Toast toast;
    private int toolbarColor;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int rotation = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the audio service binding and reconciles the two playlists once the service is up.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service, and get() can return null, which the
            // checks below allow for.
            Audio567234.this.audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            Audio567234.this.serviceBound = true;
            // Runs before the playlist reconciliation, so it reflects whatever the service already
            // holds. The receivers and later calls update it again.
            Audio567234.this.refreshPlaybackUi();
            // A service paused on this screen's playlist makes the current-time label blink right
            // away, instead of waiting for the next Paused broadcast.
            if (Audio567234.this.audioService != null && Audio567234.this.isPlayingThisPlaylist() && Audio567234.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio567234.this.blinker != null) {
                Audio567234.this.blinker.start();
            }
            Playlist servicePlaylist = null;
            if (Audio567234.this.playlist != null && Audio567234.this.audioService != null) {
                servicePlaylist = Audio567234.this.audioService.getPlaylist();
                // A service with no tracks takes this playlist, without auto-play, so the first
                // play intent finds it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio567234.this.audioService.setPlaylist(Audio567234.this.playlist);
                    Audio567234.this.audioService.startIndex = 0;
                    Audio567234.this.audioService.setAutoPlay(false);
                }
                else if (Audio567234.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already holds the same content. This screen adopts the service's
                    // object so that current index and player state match what is playing, and the
                    // adapter is pointed at that same object.
                    Audio567234.this.playlist = servicePlaylist;
                    Audio567234.this.audioService.startIndex = 0;
                    Audio567234.this.audioService.setAutoPlay(false);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio567234.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // The launching intent's track wins over autoPlayPending. Both are cleared here so
                // refreshAdapter does not start them again; this runs only when a playlist and a
                // service exist, otherwise refreshAdapter handles them later.
                if (Audio567234.this.autoPlayTrack >= 0) {
                    Audio567234.this.playTrack(Audio567234.this.autoPlayTrack);
                    Audio567234.this.autoPlayTrack = -1;
                    Audio567234.this.autoPlayPending = false;
                }
                else if (Audio567234.this.autoPlayPending) {
                    Audio567234.this.playTrack(0);
                    Audio567234.this.autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // first.
            Audio567234.this.updateShuffleIcon(Audio567234.this.getShuffleMode());
            Audio567234.this.updateRepeatIcon(Audio567234.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(final ComponentName name) {
            Audio567234.this.serviceBound = false;
        }
    };
    /**
     * Connection for the download bookkeeping service. Each connect starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio567234.this.cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            Audio567234.this.cacheBound = true;
            // Points the service at the shared cache file first, then hands this screen's own
            // cache file name to mergeAndDelete, in that order.
            Audio567234.this.cacheService.switchFile("audio_cache.dat");
            Audio567234.this.cacheService.mergeAndDelete("Audio567234_cache.dat");
            // The sync needs the playlist's items. This is the only place a CacheSyncTask is
            // started, so with no playlist yet none runs for this binding.
            if (Audio567234.this.playlist != null) {
                Audio567234.this.cacheTask = new CacheSyncTask();
                Audio567234.this.cacheTask.activity = Audio567234.this;
                Audio567234.this.cacheTask.execute();
            }
        }

        public void onServiceDisconnected(final ComponentName name) {
            Audio567234.this.cacheBound = false;
            Audio567234.this.cacheListener = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheListener cacheListener;

    /**
     * Defaults: no app label yet, no pending permission or auto-play (-1), stream player, every
     * context feature on, and the current-time label visible.
     */
    public Audio567234() {
        this.appLabelId = -1;
        this.handler = new Handler();
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.permissionRequest = -1;
        this.permissionTrack = -1;
        this.autoPlayTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.toast = null;
        // Each tick flips the current-time label. blinkVisible starts false, so the first tick
        // hides the label and the second shows it again, until stopBlinking forces it visible.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (Audio567234.this.currentTimeView != null) {
                    Audio567234.this.currentTimeView.setVisibility(Audio567234.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio567234.this.blinkVisible = !Audio567234.this.blinkVisible;
                }
            }
        });
        // Reschedules itself one second later only while the service reports playing, so a pause
        // or stop ends the loop.
        this.progressTicker = new Runnable() {
            @Override
            public void run() {
                if (Audio567234.this.audioService != null && Audio567234.this.seekBar != null) {
                    final int position = Audio567234.this.audioService.getCurrentPosition();
                    // -1 means the service has no position. SeekBar clamps a progress of -1 to its
                    // minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio567234.this.seekBar.setProgress(position);
                        Audio567234.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio567234.this.seekBar.setProgress(position);
                        Audio567234.this.setCurrentTimeText("0:00");
                    }
                    if (Audio567234.this.audioService.isPlaying()) {
                        Audio567234.this.seekBar.postDelayed(Audio567234.this.progressTicker, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Builds share text for a track. Example: title "Song", artist "Ann", no album and year "1999"
     * give "Song (Ann, 1999)"; with only a year the result is "Song (1999)". Remote tracks then
     * get a space and their URL appended. An item without a title falls back to its URL alone.
     * Non-empty results are wrapped in the listening_to string, and a null item or one with
     * neither title nor URL returns "", for which callers use the app name.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;
                // The parenthesis opens only when at least one detail exists, and the closing one
                // is added once for all three branches.
                if (hasArtist || hasAlbum || hasYear) {
                    String detailed;
                    if (hasArtist) {
                        detailed = title + " (" + artist;
                        if (hasAlbum) {
                            detailed += ", " + album;
                        }
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        detailed = title + " (" + album;
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else {
                        detailed = title;
                        if (hasYear) {
                            detailed = title + " (" + year;
                        }
                    }
                    text = detailed + ")";
                }
                // Remote items carry their URL after the text, separated by one space.
                if (audioItem.isRemote()) {
                    String prefix = text;
                    if (text.length() > 0) {
                        prefix = text + " ";
                    }
                    text = prefix + audioItem.url;
                }
            }
            else {
                // Without a title the URL alone is used, and a null or empty URL leaves the text
                // empty.
                final String url = audioItem.url;
                text = "";
                if (url != null) {
                    text = "";
                    if (url.length() > 0) {
                        text = audioItem.url;
                    }
                }
            }
        }
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-as-sound flow. The pending pair is stored first because the rationale
     * dialog and onRequestPermissionsResult read it later. If storage write access is already
     * granted, setAsSound runs at once and the pair is cleared. Otherwise the system request uses
     * the sound code (1, 2 or 3) as its request code, which onRequestPermissionsResult maps back.
     */
    private void requestStoragePermission(final int permissionRequest, final int permissionTrack) {
        this.permissionRequest = permissionRequest;
        this.permissionTrack = permissionTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises explaining the request, a confirm dialog comes before the
            // system prompt, and OK requests with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // Any button but the positive one clears the
                            // pending request, so a later result cannot act on a stale track.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio567234.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio567234.this.permissionRequest);
                                break;
                            }
                            default: {
                                Audio567234.this.permissionRequest = -1;
                                Audio567234.this.permissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        Audio567234.this.permissionRequest = -1;
                        Audio567234.this.permissionTrack = -1;
                    }
                });
            }
            else {
                // No explanation is needed, so the request is made directly, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequest);
            }
        }
        else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm. Any other code does
            // nothing, yet the pair is still cleared below.
            switch (permissionRequest) {
                case 1: {
                    this.setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequest = -1;
            this.permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * along. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 while track info is being restored and a
     * day otherwise, and onRestart passes a day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.selvario.kou.adam.Audio567234.PlaylistManager.action.LOAD", null, this, Audio567234_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567234_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the basic info dialog for a track, optionally with stream metadata. It can be called
     * from a background callback, so the work is posted to handler: it removes progress dialog 3,
     * fills the fields, then shows dialog 2, whose onPrepareDialog renders them. Clearing
     * pendingTask and pendingItem first ends the lookup state.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio567234.this.removeDialog(3);
                    String shoutcast;
                    // StreamMetadata.empty() is a sentinel for "no metadata" and is compared by
                    // identity. With it, only the item title is shown and the shoutcast section
                    // stays empty, which hides it in onPrepareDialog.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio One" and song "Tune" give "Radio One", a
                        // blank line, then "Tune". An empty song title leaves just the item title.
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Audio567234.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        }
                        else {
                            Audio567234.this.trackInfoTitle = audioItem.title;
                        }
                        // One line each for online or offline status (any nonzero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        shoutcast = Audio567234.this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio567234.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + Audio567234.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + Audio567234.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + Audio567234.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else {
                        Audio567234.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    Audio567234.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so values from an earlier file lookup do
                    // not show here.
                    Audio567234.this.trackInfoArtist = "";
                    Audio567234.this.trackInfoAlbum = "";
                    Audio567234.this.trackInfoYear = "";
                    Audio567234.this.trackInfoDescription = audioItem.description;
                    Audio567234.this.trackInfoScrollY = 0;
                    Audio567234.this.showingTrackInfo = true;
                    Audio567234.this.showDialog(2);
                    Audio567234.this.isDifferentFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * Empty strings hide every optional section and make onPrepareDialog show the no-title text.
     */
    void clearTrackInfoDisplay() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = this.trackInfoShoutcast = this.trackInfoDescription = "";
    }

    // Nothing to do here: onPrepareDialog(2) renders the fields when dialog 2 is shown.
    void updateTrackInfoDisplay() {
    }

    /**
     * Makes the next rendering of dialog 2 start at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Only the on state gets activeColor. The default branch returns early after applying the
     * inactive tint itself, and the SHUFFLE branch keeps whichever drawable is already set.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable and ALL_TRACKS back to the plain one. Both count
     * as on and end tinted with activeColor, while OFF gets inactiveColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and stores the enum
     * name under REPEAT_MODE with a synchronous commit. Menu paths pass a null message, which
     * suppresses the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local and service playlists, reshuffling when switching to SHUFFLE,
     * then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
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
            // The service copy is reshuffled only when there is no local playlist or hasSameOrder
            // reports a different order. A service copy already in the local order is left alone.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Of play and pause, exactly one is made visible. Pause shows only when the service is playing
     * and its playlist matches this screen's.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPauseButton = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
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
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
     * True only with a bound cache service and a non-empty path whose resolved file exists.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * lastBadUrl holds a URL that earlier gave no usable metadata. A null URL or that same URL
     * skips the metadata fetch.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * First step of the set-as-sound flow on devices that need the write-settings grant. OK opens
     * the system screen for this package with request code 50, and onActivityResult then checks
     * the grant and continues with requestStoragePermission. Cancel or dismissal clears the
     * pending pair.
     */
    private void requestWriteSettings(final int permissionRequest, final int permissionTrack) {
        this.permissionRequest = permissionRequest;
        this.permissionTrack = permissionTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selvario.kou.adam"));
                        Audio567234.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio567234.this.permissionRequest = -1;
                        Audio567234.this.permissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                Audio567234.this.permissionRequest = -1;
                Audio567234.this.permissionTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the player, keeping its current track position when the content matches.
    private void attachPlaylistToService(final Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's own playlist object, the position
                // search is skipped and only the player state is copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // Different content: return before setPlaylist, leaving the service's playlist
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is used only while it still points at the playing item;
                    // otherwise the loaded list is searched by item, then by URL. Example: the
                    // service says 3 but its item now sits at 5 in the reloaded list, so indexOf
                    // yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A track that is not found (-1) keeps the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playing or paused state so the list rows can show it.
                loadedPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            // Every setPlaylist call in this class is followed by resetting startIndex to 0.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the active color comes from the toolbar theme's text color; any other value is used
     * as given. The inactive color is the theme's secondary color for that active color, or equal
     * to it when there is no toolbar theme. Transport buttons, title and times get the active
     * tint, while shuffle and repeat start inactive until their update methods run.
     */
    private void applyThemeColors(final int activeColor) {
        if (activeColor == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * soundType is a RingtoneManager type: ringtone, notification or alarm. soundTypeLabel throws
     * for any other value. External storage must be mounted. Live streams cannot be used, and
     * ringtones need a telephony-capable device.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // Equal to Environment.MEDIA_MOUNTED. Without mounted external storage, the message names
        // the chosen sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // still proceed on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type, and broadcasts its outcome to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index. It marks the index current locally, then resolves the item through
     * the adapter, so the adapter must already be attached, and it returns quietly when the item
     * or the service is missing. Then it hands the playlist to the service and sends a play intent
     * carrying the index.
     */
    private void playTrack(final int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(playlistIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", playlistIndex);
            this.startService(intent);
            // Forces setTrackTitle to look the title view up again.
            this.titleView = null;
            // Not bound yet: bind with the same intent, and onServiceConnected then refreshes the
            // controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private String soundTypeLabel(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * statusText is stored even without a view, so saved state and the no_track comparisons see
     * the latest title.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. A fresh playlist without
     * tracks, carrying the stored modes and this class name as id, is registered as the manager's
     * current one. The EXPAND intent then names the four track resource arrays and asks for the
     * result to be saved to the same JSON file. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.selvario.kou.adam.Audio567234.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio567234_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio567234/playlist_1007353_841869_567234";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio567234_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567234_track_files);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567234_track_titles);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567234_track_descriptions);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567234_track_types);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567234_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The scroll position saved in savePlaybackState is restored here. A pending auto-play or
     * first-track play starts only if the service is active, or is paused on different content. A pending
     * auto-play or first-track play request is consumed only when both the playlist and the service are
     * available; otherwise it waits for onServiceConnected.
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
        // The first call creates the adapter with this activity as both listeners; later calls
        // keep it and only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio567234));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Restores the list position from the activity's own preferences, written by
        // savePlaybackState, with 0 when none is stored.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The request is dropped here even when nothing played, for example when the
                // service is neither active nor paused.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file with a fixed name for the shuffle and repeat modes, separate from
     * getPreferences, which holds this screen's scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selvario.kou.adam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf, defaulting to OFF when the key is absent, and an
     * unknown stored name throws IllegalArgumentException. The playlist and service fallbacks run
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes listIndex into the activity's preferences with a synchronous commit, and with a
     * playlist also its player-state name and current index. It runs in onPause and before a
     * refresh. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            final int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex;
            // NO_POSITION means no row is fully visible, and it is stored as 0 so scrollToPosition gets a
            // valid index.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            else {
                listIndex = firstCompletelyVisibleItemPosition;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares content, not identity. Most UI updates and every AudioServiceReceiver broadcast are
     * gated on it, so a service playing another screen's list leaves this one idle.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE is a device without it, for example
     * on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise progressActive
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean progressActive = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progressActive = false;
        }
        this.progressActive = progressActive;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressActive = false;
    }

    /**
     * Recomputes the transport area. When the service is missing or plays another playlist,
     * everything resets to an idle state and the list redraws. Otherwise the seek bar range,
     * title, times and buttons come from the service, the one-second ticker starts if playing, and
     * a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Keeps any title already shown. Only a missing view, no text, or the no_track
                    // placeholder is replaced by the service's title.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    int duration;
                    String currentTimeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeText);
                    duration = this.audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    this.setTotalTimeText(totalTimeText);
                    // Starts the progress loop, and progressTicker keeps rescheduling itself while
                    // playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio567234.this.audioService != null) {
                            // A drag seeks only when the service is on this playlist, but the
                            // label follows the thumb either way.
                            if (Audio567234.this.isPlayingThisPlaylist()) {
                                Audio567234.this.audioService.seekTo(progress);
                            }
                            Audio567234.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one, then asks the manager to write the
     * JSON file. The PLAYLIST_SAVED reply triggers nothing here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.selvario.kou.adam.Audio567234.PlaylistManager.action.SAVE", null, this, Audio567234_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567234_playlist.json");
        Audio567234_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the label visible so a stopped blink cannot leave it hidden. Nothing happens until
     * the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static {
        Audio567234.toolbarEnabled = true;
        Audio567234.parentChecker = new ParentChecker();
    }

    /**
     * Negative positions from the adapter are ignored, and any other position starts that track.
     */
    @Override
    public void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio567234.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id the track position, which onContextItemSelected decodes. The info entry needs a
     * loaded item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio567234_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the parent checker with the "material" argument.
     */
    protected boolean isParentReachable() {
        return Audio567234.parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return Audio567234.toolbarEnabled;
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. The grant is read
     * from canWriteSettings rather than from resultCode. When it is granted and a request is
     * pending, the storage step follows; otherwise the pair is cleared. Every result still reaches
     * super.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequest != -1 && this.permissionTrack != -1) {
                    this.requestStoragePermission(this.permissionRequest, this.permissionTrack);
                }
            }
            else {
                this.permissionRequest = -1;
                this.permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio567234.buildEventName();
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
            else {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws, and nothing
                // plays.
                if (id == R.id.prev) {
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
                    return;
                }
                if (id == R.id.next) {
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
                    return;
                }
                // Toggles between the two shuffle modes and shows a toast.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                else if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: from
                    // ONE_TRACK a click stores ALL_TRACKS and toasts repeating_all_songs.
                    switch (this.getRepeatMode()) {
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track position. Item id -1 and
     * unknown groups go to super, and every handled group returns true even when it does nothing.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Info: remembers the item and shows progress dialog 3, whose onPrepareDialog starts
            // the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isLive();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                    return true;
                }
                return true;
            }
            // Set as sound: with the write-settings grant it goes straight to the storage step,
            // otherwise through the settings screen first. The group id doubles as the pending
            // sound request code.
            case 1: {
                if (!this.ringtoneEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, itemId);
                    return true;
                }
                this.requestWriteSettings(1, itemId);
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, itemId);
                    return true;
                }
                this.requestWriteSettings(3, itemId);
                return true;
            }
            // Shares describeItem's text, or listening_to with the app name when that text is
            // empty.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String description = this.describeItem(item);
                            if (description.length() == 0) {
                                description = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelId));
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
                    return true;
                }
                return true;
            }
            // Download, then play. Only cacheable non-live items qualify. The pending play intent
            // carries the track index, playlist id, manager prefix, an optional title and a
            // pending load intent for the playlist file. Each PendingIntent gets its own
            // IdGenerator request code, so one built earlier with the same action and component is
            // not returned in its place.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        final int requestCode = IdGenerator.nextId();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.selvario.kou.adam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX", Audio567234_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvario.kou.adam.extra.TITLE", title);
                        }
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), Audio567234_PlaylistManager.createLoadIntent(this, "Audio567234_playlist.json"), 0));
                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carrying the same auto-play pending intent starts it.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.url, false, true, pendingPlay);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", pendingPlay);
                            this.startService(downloadIntent);
                        }
                        Audio567234.buildEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Download only, with the same item checks and no auto-play.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(item.url);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.url);
                    }
                    return true;
                }
                return true;
            }
            // Deletes the downloaded copy, either directly or through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteDownload(item.url);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", item.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            // Both groups play the track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio567234.buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop apply only when the service is on this playlist and the track is
            // playable. startIndex and auto-play are reset before the intent is sent.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Rewind. On this playlist the player seeks to 0 and the saved progress for the
            // track's URL is reset; otherwise only the saved progress is reset, which needs the
            // cache service. The list redraws when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state and reads
     * the auto-play extra. It then gets a playlist in one of three ways: it waits for a running
     * manager job, asks the manager to load an expandable playlist, or builds one directly from
     * resources and attaches it. It ends with the volume stream, the ad, the rotation and the
     * theme colors.
     */
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio567234_activity_title);
        // The controls layout goes into the stub, and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Required: later code calls this RecyclerView without null checks.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getAppNameResId(this);
        }
        boolean restoredTrackInfo;
        // A saved pendingItem counts as track info being restored, just like a visible dialog.
        if (bundle != null) {
            restoredTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredTrackInfo = true;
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
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoredTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new load starts, and the receivers
        // registered in onStart take its result. Only a fresh start computes expandability, while
        // a restored one keeps the saved flags. An expansion in progress shows the refresh
        // progress again.
        if (Audio567234_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567234_track_types, R.array.Audio567234_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio567234_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        else {
            // Expandable: load from JSON with max age 0 while track info is being restored, else
            // one day. Otherwise the playlist is built synchronously from the four resource arrays
            // and attached at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567234_track_types, R.array.Audio567234_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio567234/playlist_1007353_841869_567234";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio567234_track_files, R.array.Audio567234_track_titles, R.array.Audio567234_track_descriptions, R.array.Audio567234_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Reads the display rotation through the window service.
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme, and onToolbarSwatchReady may recolor
        // later.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 the indeterminate lookup progress.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        Audio567234.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        Audio567234.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next
                // showDialog(3) builds and prepares it again. With no task running, cancel only
                // dismisses it and pendingItem stays set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (Audio567234.this.pendingTask != null) {
                            Audio567234.this.pendingTask.cancel(true);
                            Audio567234.this.pendingTask = null;
                            Audio567234.this.pendingItem = null;
                            Audio567234.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is promoted to an always-visible action with its icon, or removed when disabled.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        // The refresh item exists only for expandable playlists. refreshItem must be set before
        // showRefreshProgress runs, or the progress would be deferred again.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and drops the references. The service binding was already released in
     * onStop.
     */
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here fall through to super. The shuffle items report unhandled after
     * applying the mode, so super still sees them.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position, then rebuilds the playlist.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio567234.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items act only with a loaded playlist; otherwise super gets them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            // Prefers the service's track title, unless it is the no_track placeholder, plus the
            // URL of a remote current item. Failing that it uses the local current item's
            // description, and finally listening_to with the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                if (nowPlaying.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelId));
                }
                else {
                    shareText = nowPlaying;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position on every pause.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2 this renders the stored texts; for dialog 3 it starts the lookup for
     * pendingItem.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is rendered unless the dialog is meant to show and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (heading, divider line, text) is shown or hidden as a whole,
            // depending on whether its text is empty.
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
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after the new text is laid out. The scroll is
                    // restored only when a description is present.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio567234.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Routes by item type: live streams fetch stream metadata, assets read their file, and
        // other tracks use the remote lookup. Each result ends in showTrackInfo or dialog 2,
        // posted on the handler.
        if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // A URL recorded as bad skips the network, and only the title is shown.
                    if (this.isDifferentFromLastBad(item.url)) {
                        this.pendingItem = item;
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio567234_MetadataResultCallback(this, item));
                        (this.pendingTask = metadataFetchTask).execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // Runs off the main thread, so the dialog work is posted. A null or empty result
                // shows the basic info; otherwise album, artist and year values containing
                // "UNKNOWN" become empty and are hidden.
                final InfoCallback trackInfoListener = new InfoCallback() {
                    public void onTrackInfo(final TrackInfo info) {
                        Audio567234.this.pendingTask = null;
                        Audio567234.this.pendingItem = null;
                        if (Audio567234.this.handler != null) {
                            Audio567234.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio567234.this.removeDialog(3);
                                    if (info == null || info == TrackInfo.empty()) {
                                        Audio567234.this.showTrackInfo(item, StreamMetadata.empty());
                                    }
                                    else {
                                        Audio567234.this.trackInfoTitle = item.title;
                                        Audio567234.this.trackInfoAlbum = (info.album.contains("UNKNOWN") ? "" : info.album);
                                        Audio567234.this.trackInfoArtist = (info.artist.contains("UNKNOWN") ? "" : info.artist);
                                        Audio567234.this.trackInfoYear = (info.year.contains("UNKNOWN") ? "" : info.year);
                                        Audio567234.this.trackInfoShoutcast = "";
                                        Audio567234.this.trackInfoDescription = item.description;
                                        Audio567234.this.trackInfoScrollY = 0;
                                        Audio567234.this.showingTrackInfo = true;
                                        Audio567234.this.showDialog(2);
                                    }
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    // Until a playlist exists, the lookup returns here with the progress dialog
                    // still showing.
                    this.trackInfoWaitsForPlaylist = this.playlist == null;
                    if (this.trackInfoWaitsForPlaylist) {
                        return;
                    }
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                    this.pendingTask = assetTask;
                    try {
                        final String url = item.url;
                        final String folder = this.playlist.folder;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3", while a null
                        // or empty folder keeps "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened still gets the basic info dialog.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio567234.this.removeDialog(3);
                                    Audio567234.this.showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.url });
                return;
            }
            // No item to look up, so the progress dialog is just closed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio567234.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries for the current shuffle and repeat modes whenever the menu is
     * prepared.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleOption = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatOption = subMenu.findItem(itemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. The pending state is cleared
     * whatever the outcome.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result, as from an interrupted request, or a denial does nothing beyond
                // the reset below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.permissionRequest = -1;
        this.permissionTrack = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED status expands again from resources, SAVED
     * reloads the JSON with a one-day max age, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.resume();
        final PlaylistStatus status = Audio567234_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that a configuration change is retaining this instance; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, the bad URL, all track-info texts, the refresh flags and the title.
     * Scroll is captured from the live view only while dialog 2 shows; otherwise the key is absent
     * and onCreate reads 0.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each receiver only if not
     * already set. The audio service is bound with a START intent unless a bind is already done or
     * pending. The cache service is bound on every start because onStop unbinds it on every stop.
     * The closing refresh shows the idle state when the service has not connected yet.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.selvario.kou.adam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds, unregisters the receivers, drops the cached views and
     * hides refresh progress.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio567234_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A color of -1 leaves the controls background unchanged, and a textColor of -1 falls back to
     * the theme in applyThemeColors.
     */
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Player broadcasts. All of them are ignored unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio567234.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
                intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio567234.this.audioService != null) {
                            Audio567234.this.setTrackTitle(Audio567234.this.audioService.getTrackTitle());
                        }
                        Audio567234.this.updatePlayPauseButtons(true);
                        Audio567234.this.stopBlinking();
                        if (Audio567234.this.seekBar != null) {
                            Audio567234.this.seekBar.setProgress(0);
                        }
                        Audio567234.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Clears a real title on stop, but leaves the no_track placeholder in place.
                    case Stopped: {
                        if (Audio567234.this.seekBar == null) {
                            Audio567234.this.seekBar = (SeekBar)Audio567234.this.findViewById(R.id.seekbar);
                        }
                        if (Audio567234.this.seekBar != null) {
                            Audio567234.this.seekBar.setProgress(0);
                        }
                        Audio567234.this.setCurrentTimeText("0:00");
                        Audio567234.this.updatePlayPauseButtons(false);
                        Audio567234.this.stopBlinking();
                        if (Audio567234.this.statusText != null && !Audio567234.this.statusText.equals(Audio567234.this.getString(R.string.no_track))) {
                            Audio567234.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the whole area, which also restarts the one-second ticker.
                    case Playing: {
                        Audio567234.this.refreshPlaybackUi();
                        Audio567234.this.updatePlayPauseButtons(true);
                        Audio567234.this.stopBlinking();
                        break;
                    }
                    // Paused keeps the position and starts blinking the time label.
                    case Paused: {
                        Audio567234.this.updatePlayPauseButtons(false);
                        if (Audio567234.this.blinker != null) {
                            Audio567234.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after every state change, so the current track's state shows.
                final RecyclerView.Adapter adapter = Audio567234.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(action)) {
                // Position jumps reported by the service move the seek bar and the label directly.
                if (Audio567234.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);
                    Audio567234.this.seekBar.setProgress(seekPosition);
                    Audio567234.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text that arrives while stopped is blanked
                // when a real title is showing, so a stopped player stays blank. Example: stopped
                // with title "Song", the text "Tune" arrives and the title becomes "".
                String title = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (Audio567234.this.audioService != null && Audio567234.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio567234.this.statusText != null && !Audio567234.this.statusText.equals(Audio567234.this.getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = Audio567234.this.getString(R.string.no_track);
                }
                Audio567234.this.setTrackTitle(title);
            }
            else if (!"com.selvario.kou.adam.broadcast.TRACK_CHANGED".equals(action) && "com.selvario.kou.adam.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. TRACK_CHANGED matches no branch.
                final String errorMessage = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio567234.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute. The background work reads the activity's playlist and
         * services through it.
         */
        Audio567234 activity;

        /**
         * Runs one of two loops. With the audio service, entries are also matched against what is
         * playing; without it, only the file records are fixed. It returns true when any status
         * changed, and cancellation is checked before each item.
         */
        @Override
        protected Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Storage availability decides whether cached files may count, and download
                // permission gates re-requesting queued items.
                final boolean canCacheNow = NetworkState.isStorageAvailable();
                final boolean canDownloadNow = NetworkState.canDownload();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // On another playlist AudioItem.empty() is used, so no entry matches as
                    // current.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.url;
                        final boolean isCurrent = audioItem.matches(currentItem);
                        if (this.activity.cacheService.isTracked(uri)) {
                            final CacheItem item = this.activity.cacheService.getItem(uri);
                            // Marked cached but the file is gone or storage is unavailable, so the
                            // entry is marked not downloaded.
                            if (item.cached) {
                                if (!(canCacheNow && this.activity.cachedFileExists(item.filePath))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // State DOWNLOADED without the cached flag: the flag is set when
                                // the file exists, otherwise the state is reset to NONE.
                                if (canCacheNow && this.activity.cachedFileExists(item.filePath)) {
                                    this.activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = item.state;
                            // Queued items are requested again when downloading is possible, for
                            // cacheable non-live tracks only.
                            if (canDownloadNow && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                    this.activity.cacheService.downloadItem(audioItem.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // A playing or streaming state left on an entry that is not the
                                // current track becomes STOPPED.
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current entry takes the player's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused; otherwise it is left as is.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState cacheState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.setStatus(uri, cacheState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the service, only the cached flag and the DOWNLOADED state are
                    // reconciled with the files.
                    final int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        final String uri = audioItem.url;
                        if (this.activity.cacheService.isTracked(uri)) {
                            final CacheItem item = this.activity.cacheService.getItem(uri);
                            if (item.cached) {
                                if (canCacheNow && this.activity.cachedFileExists(item.filePath)) {
                                    continue;
                                }
                                this.activity.cacheService.setDownloaded(uri, false);
                            }
                            else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canCacheNow && this.activity.cachedFileExists(item.filePath)) {
                                    this.activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist swap: true when the service has no playlist or
                // holds the same content as the old local one. The manager's playlist is then
                // adopted with the stored modes, attached, shown, saved, and given to the service.
                final boolean reattach = !(Audio567234.this.audioService == null || (Audio567234.this.audioService.getPlaylist() != null && !Audio567234.this.audioService.getPlaylist().isSamePlaylist(Audio567234.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio567234.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio567234.this.getShuffleMode();
                final Playlist currentPlaylist = Audio567234_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio567234.this.playlist = currentPlaylist;
                    // The stored preferences override the modes carried by the loaded file.
                    Audio567234.this.playlist.repeatMode = repeatMode;
                    Audio567234.this.playlist.shuffleMode = shuffleMode;
                    Audio567234.this.attachPlaylistToService(Audio567234.this.playlist);
                    Audio567234.this.refreshAdapter();
                    Audio567234.this.updateShuffleIcon(Audio567234.this.getShuffleMode());
                    Audio567234.this.updateRepeatIcon(Audio567234.this.getRepeatMode());
                    Audio567234.this.savePlaylist();
                    if (reattach) {
                        Audio567234.this.audioService.setPlaylist(Audio567234.this.playlist);
                        Audio567234.this.audioService.startIndex = 0;
                    }
                    Audio567234.this.refreshPlaybackUi();
                    if (Audio567234.this.audioService != null && Audio567234.this.isPlayingThisPlaylist() && Audio567234.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio567234.this.blinker != null) {
                        Audio567234.this.blinker.start();
                    }
                }
                return;
            }
            // No saved playlist, so it is built from resources.
            if ("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio567234.this.expandPlaylist();
                return;
            }
            // Same as the load path but without saving or refreshing the controls. Progress is
            // hidden afterwards even when no playlist arrived.
            if ("com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean reattach = !(Audio567234.this.audioService == null || (Audio567234.this.audioService.getPlaylist() != null && !Audio567234.this.audioService.getPlaylist().isSamePlaylist(Audio567234.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio567234.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio567234.this.getShuffleMode();
                final Playlist currentPlaylist = Audio567234_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio567234.this.playlist = currentPlaylist;
                    Audio567234.this.playlist.repeatMode = repeatMode;
                    Audio567234.this.playlist.shuffleMode = shuffleMode;
                    Audio567234.this.attachPlaylistToService(Audio567234.this.playlist);
                    Audio567234.this.refreshAdapter();
                    Audio567234.this.updateShuffleIcon(Audio567234.this.getShuffleMode());
                    Audio567234.this.updateRepeatIcon(Audio567234.this.getRepeatMode());
                    if (reattach) {
                        Audio567234.this.audioService.setPlaylist(Audio567234.this.playlist);
                        Audio567234.this.audioService.startIndex = 0;
                    }
                }
                Audio567234.this.hideRefreshProgress();
                return;
            }
            // Only an ERROR_EXPANDING status ends the refresh progress. Other errors and
            // PLAYLIST_SAVED do nothing.
            if (!"com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.selvario.kou.adam.Audio567234.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING: {
                        Audio567234.this.hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.selvario.kou.adam.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
}
