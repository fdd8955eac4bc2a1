/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and plays
 * them through a bound AudioService while a bound AudioCacheService keeps per-track download
 * records. The playlist is built at once from resource arrays, or, when it is expandable, loaded
 * or expanded by Audio567249_PlaylistManager, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into seek bar, time and
 * title updates. Both services are bound and the receivers registered in onStart and released in
 * onStop. Fields such as playlist, audioService and autoPlayTrack are shared by these callbacks,
 * and whichever callback arrives last acts on them.
 */
package com.selvario.kou.adam;

import android.Manifest;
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
 * Handles its own playback buttons as a View.OnClickListener, and receives row taps and
 * context-menu creation from PlaylistAdapter through the two adapter interfaces it implements.
 */
public class Audio567249 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves the app name resource through AppInfo; the share paths use
     * that name as fallback text when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * toolbarColor holds the last toolbar swatch background. permissionRequestCode (1 ringtone, 2
     * notification, 3 alarm) and permissionTrackIndex remember which sound to set while a
     * permission step is open; -1 in both means nothing is pending, and the paths that finish or
     * abandon a request put them back to -1.
     */
    private int toolbarColor, permissionRequestCode = -1, permissionTrackIndex = -1;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing and saved
     * under StatusText; the receivers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this activity pass 0 as the
     * player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the same toast
     * instead of building another one.
     */
    private Toast toast = null;

    /**
     * Play and pause sit in the same place: updatePlayPauseButtons always shows exactly one of
     * them.
     */
    private ImageButton pauseButton, playButton;
    /**
     * Looked up lazily by the setters. playTrack and onStop set titleView to null so that the next
     * setTrackTitle looks the view up again, and refreshPlaybackUi treats a null titleView as
     * "title not shown yet".
     */
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Fetched again on every refreshPlaybackUi and set to null in onStop; the receivers and
     * progressUpdater skip their seek bar work while it is null.
     */
    private SeekBar seekBar;
    /**
     * primaryColor tints the play, pause, previous and next buttons, the times, the title and an
     * active shuffle or repeat icon; secondaryColor tints the inactive icons. applyThemeColors
     * replaces both starting values in onCreate.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

    /**
     * If the service already started, this changes to true.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Set when serviceConnection connects and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so most actions check it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered, from onStart to onStop, which keeps onStart from registering
     * it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Decide which context-menu entries onCreateTrackContextMenu adds and which of them
     * onContextItemSelected carries out; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true;
    /**
     * Non-null only while registered with broadcastManager.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * shareEnabled controls the per-track share entry in the context menu; shareMenuEnabled keeps
     * or removes the share action in the options menu.
     */
    private boolean shareEnabled = true, shareMenuEnabled = true;

    /**
     * True between cacheConnection connecting and onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * Set on cache service connection. Context actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null only while registered with broadcastManager, from onStart to onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained first thing in onCreate; all three receivers are registered with it, so only
     * broadcasts sent inside this app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The visibility the blinker applies on its next tick; it flips on every tick, which makes the
     * current time blink while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument on the thread that builds the activity, so runnables posted
     * from metadata callbacks change dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable given to Blinker toggles the current-time view. The Paused state starts the
     * blinker, and stopBlinking ends it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run () {
            // Does nothing until setCurrentTimeText has looked the time view up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view. It is saved across recreation and applied again
     * after the description text is set, and fresh track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2; a null or empty field hides the matching heading, divider line and
     * text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    /**
     * Stream status lines built in showTrackInfo from StreamMetadata for live items; empty for
     * other tracks.
     */
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being looked up while dialog 3 is open. It is saved under
     * GettingTrackInfo so a recreated activity can run the lookup again, and cleared when the
     * result arrives or the dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
    private boolean trackInfoWaitsForPlaylist;
    /**
     * The running lookup task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch returned null; while it matches, track info
     * for that stream shows empty metadata without a new fetch. Saved under LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 should be showing. Its OK and cancel handlers clear it, onPrepareDialog
     * fills the dialog only while it is set, and onCreate passes a zero maximum age to the
     * playlist load when it is set.
     */
    boolean showingTrackInfo;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list shown by the adapter. When the service already plays an equal playlist,
     * onServiceConnected replaces this with the service's own instance, so index and order changes
     * are shared.
     */
    private Playlist playlist;
    /**
     * displayRotation is read once in onCreate. autoPlayTrack is the track the launching intent
     * asked to start, -1 for none; it is consumed once both playlist and service are ready.
     */
    private int displayRotation = -1, autoPlayTrack = -1;
    /**
     * playFirstPending asks for track 0 once playlist and service are ready. needRefresh keeps the
     * refresh item in the menu. progressPending remembers a spinner request made before the menu
     * existed. retainingInstance is true between onRetainCustomNonConfigurationInstance and the
     * next onPause.
     */
    private boolean playFirstPending, playlistExpandable, needRefresh, progressPending, retainingInstance;
    /**
     * Set only while needRefresh keeps the refresh item; startRefreshSpinner and
     * stopRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The cache sync started when the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;

    /**
     * Builds the player bar and list, restores dialog and menu state from the bundle, then either
     * starts a playlist load through the manager or builds a fixed playlist from resources at
     * once. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio567249_activity_title);

        // music_controls is a ViewStub: inflating it puts the music_controls layout in its place,
        // and NO_ID keeps the id that layout gives its own root. onToolbarSwatchReady later looks
        // the bar up again by the music_controls id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches them on every
        // state change; previous, next, shuffle and repeat are only wired to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip a layout pass on each change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved once per instance; the -1 check keeps a value that is already set.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track-info lookup was running when state was saved; together with
        // showingTrackInfo it makes the playlist load ignore the playlist's age.
        boolean gettingTrackInfo = false;

        // If we are re-creating the activity after it was destroyed, some member variable values may be retained.
        if (savedInstanceState != null) {
            // Restores the dialog texts, the last failing stream URL, the status title and the
            // menu flags that onSaveInstanceState wrote under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back before the service binds and sends any broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressPending and needRefresh are restored before onCreateOptionsMenu runs, so the
            // refresh item and a pending spinner reappear after rotation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a track to start as soon as the playlist and the service are
            // both ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // While the manager is already loading or expanding, its result broadcast is still to
        // come, so no second request is sent.
        if (!Audio567249_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567249_track_types, R.array.Audio567249_track_files);
            // An expandable playlist is loaded from the saved JSON file; the refresh action is
            // shown so the user can expand it again.
            if (playlistExpandable) {
                needRefresh = true;
                boolean ignoreAge = false;
                if (showingTrackInfo || gettingTrackInfo) {
                    ignoreAge = true;
                }
                // With no track-info dialog involved the load passes DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms) as the maximum age; with track info showing or being fetched it
                // passes 0 instead.
                long maxAge = ignoreAge ? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with this
                // activity's key and class name as id, and with shuffle and repeat modes taken
                // from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio567249/playlist_1007353_841869_567249";
                builder = builder.addTracks(this, R.array.Audio567249_track_files, R.array.Audio567249_track_titles, R.array.Audio567249_track_descriptions, R.array.Audio567249_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // Called at once; if the service is not bound yet, a pending autoplay waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // read from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio567249_track_types, R.array.Audio567249_track_files);
            }
            // Only expansion shows the refresh spinner; a plain load does not.
            if (Audio567249_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Adjust behavior of hardware volume-control buttons;
        // this does not change the level for the volume of the music or voice-call stream,
        // but it does determine whether the playback level can be adjusted while that stream is running.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display at creation time.
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet: colours come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * backgroundColor is -1 when no swatch colour exists; then only the text colour is applied.
     * textColor goes to applyThemeColors even when it is -1, which makes that method fall back to
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Update the color of the UI elements that match the toolbar.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Turns the service's local broadcasts into UI updates: state changes drive the buttons, seek
     * bar and blinking, position changes move the seek bar, and text and error broadcasts replace
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /** Handle broadcast intents from the AudioService */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // We may still receive broadcasts from the AudioService from other activities, ignore those broadcasts.
                return;
            }
            // The STATE extra must hold a PlaybackState name: Enum.valueOf throws
            // NullPointerException for a missing extra and IllegalArgumentException for an unknown
            // name.
            if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
                intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the position to 0:00 before
                    // playback starts, and takes the title from the service.
                    case Preparing: {
                        if (audioService != null) { // should be
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi reads duration and position from the service and starts
                    // the once-a-second updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the current-time blink until the next state
                    // clears it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // here. The title is blanked unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while the seek bar is null, as it is between onStop and the next
                // refreshPlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives after the service stopped
                // blanks the title, unless the title already reads no_track, matching the Stopped
                // case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selvario.kou.adam.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /** Handle broadcast intents from the SetRingtoneService */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvario.kou.adam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /** Handle broadcast intents from the AudioCacheService */
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /** Handle broadcast intents from the Audio567249_PlaylistManager service */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays the one this activity held so far, so the service should
                // follow to the new one.
                boolean mustSwitchPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, so the user's current shuffle and repeat choices
                // override whatever the retrieved playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist retrievedPlaylist = Audio567249_PlaylistManager.getLoadedPlaylist();
                if (retrievedPlaylist != null) {
                    // The manager hands its result over through getLoadedPlaylist; null means
                    // there is nothing new to show.
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now with the applied modes, is saved back through the
                    // manager.
                    savePlaylist();
                    // audioService cannot be null here, because mustSwitchPlaylist requires it.
                    if (mustSwitchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Starts the blink again when the service is paused on this playlist, as the
                    // load replaced the view state.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We did not have a playlist where we would save the current state: create a new one.
                expandPlaylist();
            } else if ("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that the result is not saved here
                // (expandPlaylist asked the manager to save after expanding) and the spinner stops
                // whether or not a playlist came back.
                boolean mustSwitchPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist retrievedPlaylist = Audio567249_PlaylistManager.getLoadedPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (mustSwitchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Loading and saving errors leave the UI as it is; only an expansion error needs
                // the spinner stopped.
                String statusString = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the given playlist to the AudioService; if the service plays the same playlist, the current track index is carried over.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without both a service and a playlist. With no service playlist, the new
        // one is handed over without index matching.
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service holds this activity's own playlist object, the index is already
                // shared and only the player state is copied.
                if (!serviceList.isSameInstance(this.playlist)) {
                    // A service playing a different playlist keeps it: the method returns without
                    // handing over the new one.
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service list's own index is used only if its item matches what the
                    // service is playing; otherwise the playing item is searched in the new list,
                    // first as an item and then by URL. For example, if the service plays the
                    // track it lists at index 4 and the new list holds it at 2, indexOf gives 2;
                    // with no playing item the index is -1 and is not applied.
                    if ((trackIndex == -1) || !AudioItem.matches(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Do not restore invalid trackIndex.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is recorded on the new list, where
                // savePlaylistState later reads it.
                playlist.playerState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after each hand-over, as at every other setPlaylist call in
            // this activity.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    // Sets the playlist on the adapter, restores the list position and starts a requested track if one is pending.
    private void refreshPlaylistAdapter() {
        if (trackInfoWaitsForPlaylist) {
            // dialog 3 was restored before the playlist: prepared again, it starts the lookup
            removeDialog(3);
            showDialog(3);
        }
        // The dialog step above runs even when the list view is missing.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped into it, so the RecyclerView
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567249));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is the first fully visible row saved by savePlaylistState in onPause, and
            // 0 when none was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay requests are handled here or in onServiceConnected, whichever sees both
        // playlist and service first.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing the requested track if the player is stopped, or if it is paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when the player was busy, so a later refresh does
                // not start the track.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing the first track if the player is stopped, or if it is paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, returns before playFirstPending is cleared.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Row tap from PlaylistAdapter; negative positions are ignored and any other position is
     * played.
     */
    @Override public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the local playlist, hands the playlist to the service and
     * sends a play intent with the track index. The service is started as well as bound, so it
     * keeps playing after the activity unbinds, and a bind is requested only when none is active.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", position);

            startService(intent);
            // Cleared so that the next setTrackTitle looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                // Set before bindService so that onStart does not bind a second time and onStop
                // knows to unbind.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the UI is refreshed now, since no connection callback will
                // follow.
                refreshPlaybackUi();
            }
        }
    }

    @Override public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Group ids encode the action and item ids the track index, and onContextItemSelected
        // decodes both: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. No entries are
        // added for an index outside the playlist.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // An index whose item is null gets a generic header and no track-info entry.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone only makes sense on a device that can take calls.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Counts a missing TelephonyManager as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE qualifies.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Called from the metadata callbacks: clears the pending lookup at once, then on the UI thread
     * removes dialog 3, fills the fields and shows dialog 2. With metadata, a current song title
     * is added after two line breaks, and the stream text lists status, current and unique
     * listeners, peak and maximum listeners and bitrate; null or empty metadata leaves only the
     * item title.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    // removeDialog rather than dismissDialog, so the progress dialog is discarded
                    // and built fresh for the next lookup.
                    removeDialog(3);
                    String metadataString = "";
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as "no metadata" here.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline.
                        metadataString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Blanks every dialog-2 field; onPrepareDialog then hides all optional rows and shows the
     * no-title text.
     */
    void clearTrackInfoDisplay() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // Nothing to do: onPrepareDialog(2) fills the dialog from the fields when showDialog(2) runs.
    void updateTrackInfoDisplay() {
    }

    /**
     * Resets the remembered scroll so the next dialog 2 opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs on every showDialog for a managed dialog. For dialog 2 it copies the track-info fields
     * into the inflated view; for dialog 3 it starts the lookup whose callback later replaces
     * dialog 3 with dialog 2.
     */
    @Override // Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // trackInfoView exists because onCreateDialog inflates it before the first prepare of
            // dialog 2.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitle = trackInfoTitle;
                    // A missing or empty title shows track_has_no_title instead of a blank row.
                    if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (artist, album, year, stream status, description) follows the
                // same rule: a non-empty value shows its heading, divider and text; a null or
                // empty one sets all three to GONE so the layout closes the gap.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; ScrollView
                            // clamps scrollTo to the content height, so scrolling at once could
                            // stop short.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else if (id == 3) {
            // The item to look up comes from trackInfoItem, set by the context menu or restored
            // from the bundle.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata from their URL unless that URL failed last
                // time, in which case empty metadata is shown at once without a request.
                if (item.trackType.isLive()) {
                    final String url = item.url;
                    if (isDifferentFromLastBad(url)) {
                        trackInfoItem = item;
                        StreamMetadataCallback listener = new StreamMetadataCallback() {
                            @Override
                            public void onMetadataFetched(StreamMetadata metadata) {
                                if (metadata == null) {
                                    // A null result marks this URL as failing, so the next request
                                    // for it skips the fetch.
                                    lastBadUrl = url;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { url });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Other tracks read their tags: from an asset file descriptor for assets, or
                    // from the URL otherwise. A null result falls back to the playlist item's own
                    // title, album, artist and year.
                    trackInfoItem = item;
                    MetadataTask.TrackInfoListener listener = new MetadataTask.TrackInfoListener() {
                        @Override
                        public void onTrackInfoRead(final AudioItem info) {
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                        AudioItem source = (info != null) ? info : item;
                                        trackInfoTitle = source.title;
                                        trackInfoAlbum = source.album;
                                        trackInfoArtist = source.artist;
                                        trackInfoYear = source.year;
                                        trackInfoShoutcast = "";
                                        // The description always comes from the playlist item,
                                        // since tags do not carry it.
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // The asset path depends on playlist.folder, so without a playlist the
                        // lookup waits; refreshPlaylistAdapter shows dialog 3 again once a
                        // playlist is set.
                        trackInfoWaitsForPlaylist = playlist == null;
                        if (trackInfoWaitsForPlaylist) {
                            return;
                        }
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetPath = item.url;
                            String audioFolder = playlist.folder;
                            // For example, folder "audio" and url "a.mp3" give the asset path
                            // "audio/a.mp3"; a null or empty folder leaves the url as the path.
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * False for a null URL and for the URL whose last fetch failed; true for any other URL.
     */
    private boolean isDifferentFromLastBad (String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Builds the two managed dialogs; the Activity keeps them until removeDialog, and
     * onPrepareDialog refreshes their content on each show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog owns the view; the field lets
                // onPrepareDialog and onSaveInstanceState reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                // Dialog 3 is an indeterminate wait dialog shown while metadata or tags are read.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task; clearing trackInfoItem keeps a
                        // recreated activity from starting the lookup again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            // And clear the pending track info item...
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item exists only when
     * needRefresh is set, and a spinner requested before the menu existed (progressPending) is
     * started now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the activity returns from the background, an expandable playlist is refreshed from the
     * manager: an EXPANDED status starts a new expansion, and a SAVED one reloads the file if it
     * is no older than a day. Other statuses leave the list as it is.
     */
    @Override // Activity
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio567249_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the three receivers with matching action filters, then
     * refreshes the playback UI with what is known so far; onStop undoes each step.
     */
    @Override // Activity
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped when playTrack already started a bind, so only one connection is requested at a
        // time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selvario.kou.adam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it on every stop.
        bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvario.kou.adam.Audio567249.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the stopped state; onServiceConnected refreshes
        // the UI again.
        refreshPlaybackUi();
    }

    /**
     * Playback buttons act through intents to the service. Previous and next move only the local
     * selection when the service is not on this playlist. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if ((view == null)) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                // The playlist is handed over first, so the service plays this list at its current
                // index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // With the service on this playlist the service moves; otherwise only the
                // highlighted row changes and nothing plays until play is pressed.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps one of the three RingtoneManager types to its display name for error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:      { id = R.string.ringtone;           break; }
            case RingtoneManager.TYPE_NOTIFICATION:  { id = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_ALARM:         { id = R.string.alarm_sound;        break; }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores it under PLAYLIST_MODE and shows the message. The service list is reshuffled only
     * when its order differs from the freshly shuffled local list, so a shared instance is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the secondary colour; SHUFFLE keeps the current
     * drawable and switches it to the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    // Shuffle on uses the primary colour, and shuffle off the secondary colour.
                    // The same holds for repeat below.
                    color = primaryColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon and stores it under
     * REPEAT_MODE, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)  {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and are
     * told apart by the secondary versus the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = primaryColor;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is overwritten by the call after the switch, which applies the
                    // primary colour.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is this app's ServiceBinder; the service object is read from its
            // serviceRef.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshed first, so the UI shows the service's state before the playlists are
            // reconciled.
            refreshPlaybackUi();
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already plays a non-empty list equal to this one, the activity adopts
            // the service's instance so both share index and order; an empty or missing service
            // list receives this activity's playlist instead. A different non-empty list is left
            // playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The service already plays this playlist: use its instance.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay starts now that both playlist and service exist; an
                // AutoPlayTrack request wins over playFirstPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons are refreshed because the mode getters may fall back to the service only now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioService is kept; only the flag changes, so the next onStart binds again.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, prepares its cache file and, with a playlist at
        // hand, starts a background pass over the playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio567249_cache.dat");

            // With a playlist at hand, its items' cache states are brought in line at once.
            if (playlist != null) {
                // The task reads the activity's fields from a background thread and is cancelled
                // in onStop.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio567249.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Saves the list position, player state and current track whenever the activity leaves the
     * foreground.
     */
    @Override // Activity
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first, then asks the manager to expand the playlist again.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Without a playlist the repeat entries change nothing and fall through to the base
            // class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers the service's track title plus the URL of a remote track,
            // then the local current item, then the app name. For example, a remote stream whose
            // title is X gives the listening_to text for X, a space and the stream URL.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // From "currently playing track: ..."
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Append URL if current track is a remote URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to the app name if there is no text to share.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Decodes the group id chosen in onCreateTrackContextMenu into an action and the item id into
     * a track index. Every group handled below is reported as handled, even when a feature flag or
     * a missing service turns it into no action; other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        Intent intent = null;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // canWriteSettings is true below Android 6.0; otherwise the user is first
                        // sent to the system write-settings screen, and the storage permission
                        // step follows.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // Builds the share text from the chosen item, falling back to the app name
                        // when the item gives none.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Dialog 3 reads trackInfoItem in onPrepareDialog and starts the lookup there.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLive();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads a cacheable, non-live track and plays it afterwards: the PendingIntent
                // wraps a play intent for this track, which also carries a PendingIntent to reload
                // the saved playlist file. It goes to the bound cache service, or through a
                // DOWNLOAD intent when unbound.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isCacheable()) {
                            boolean urlQualifies = !selectedItem.trackType.isLive();
                            if (urlQualifies) {
                                // Separate request codes keep the two PendingIntents from matching
                                // each other or earlier ones, which would otherwise reuse the old
                                // intents.
                                int requestCode = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String title = selectedItem.title;
                                Intent play = new Intent("com.selvario.kou.adam.audio.action.PLAY", null, this, AudioService.class);
                                play.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", trackIndex);
                                play.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    play.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", playlist.id);
                                }
                                play.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX", Audio567249_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    play.putExtra("com.selvario.kou.adam.extra.TITLE", title);
                                }

                                Intent load = Audio567249_PlaylistManager.createLoadIntent(this, "Audio567249_playlist.json");
                                play.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
                                PendingIntent pending = PendingIntent.getService(this, requestCode, play, 0);
                                if (pending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.url, false, true, pending);
                                    } else {
                                        intent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
                                        intent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
                                        intent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads a cacheable, non-live track without playing it afterwards, through the
                // bound service or a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isCacheable()) {
                            boolean urlQualifies = !selectedItem.trackType.isLive();
                            if (urlQualifies) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(selectedItem.url);
                                } else {
                                    intent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Queued item
                case 13: {
                    // Cancelling a queued download needs the bound cache service; without it
                    // nothing happens.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.url);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Both groups start the chosen track as a row tap does.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the service plays this playlist and
                    // the chosen row is its current track.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    // Restarts from the beginning: for the current track of the playing playlist
                    // the service seeks to 0 and any cached progress is reset; for another track
                    // only the cached progress is reset, which needs the cache service. The list
                    // is redrawn only when something was reset.
                    boolean progressSet = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            progressSet = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            progressSet = true;
                        }
                        if (progressSet) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    // Deletes the downloaded copy through the bound service, or through a DELETE
                    // intent when unbound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(selectedItem.url);
                            } else {
                                intent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Registers a playlist with this activity's key, id and modes as the manager's loaded
     * playlist, then asks the manager to expand the resource arrays into it and save the result;
     * the PLAYLIST_EXPANDED broadcast delivers the outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567249_PlaylistManager.class);
        Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
        listBuilder.key = "Audio567249/playlist_1007353_841869_567249";
        listBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        listBuilder.shuffleMode = getShuffleMode();
        listBuilder.repeatMode = getRepeatMode();
        listBuilder.id = getClass().getName();
        Audio567249_PlaylistManager.setLoadedPlaylist(listBuilder.build());

        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567249_track_files);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567249_track_titles);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567249_track_descriptions);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567249_track_types);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567249_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts at once, or is marked pending when the menu item does not exist yet.
        startService(intent);
        startRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that a configuration change is keeping this instance's retained object; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields that onCreate restores, under the same keys. The scroll offset is read from
     * the live view only while dialog 2 is showing; otherwise the key is left out and onCreate
     * reads 0.
     */
    @Override // Activity
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws for an unknown stored name
     * rather than returning null, so the playlist and service fallbacks only apply when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefShuffleMode);
        }
        if (shuffleMode == null) {
            if ((playlist != null)) {
                shuffleMode = playlist.shuffleMode;
            } else if ((audioService != null)) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF, with the same valueOf behaviour and fallbacks as
     * getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefRepeatMode);
        }
        if (repeatMode == null) {
            if ((playlist != null)) {
                repeatMode = playlist.repeatMode;
            } else if ((audioService != null)) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the player state and
     * current index, in the activity's own preferences rather than in getPrefs;
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (completelyVisibleIndex == -1) {
            completelyVisibleIndex = 0;
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", completelyVisibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The playlist is placed with the manager through setLoadedPlaylist before the SAVE intent
     * starts the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567249.PlaylistManager.action.SAVE", null, this, Audio567249_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567249_playlist.json");
        Audio567249_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle and repeat modes live in a preferences file named after AudioActivity, separate from
     * the per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.selvario.kou.adam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Storage step of setting a sound: needs WRITE_EXTERNAL_STORAGE. If it is missing, the request
     * goes out with the type as request code, after a rationale dialog when Android suggests one,
     * and onRequestPermissionsResult continues. If it is granted, the sound is set at once and the
     * pending request is cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        permissionRequestCode = type; // 1, 2 or 3 for ringtone, notification or alarm
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds the type here, so the
                                        // result arrives under request code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio567249.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
            return;
        }
        // The type chosen above selects the RingtoneManager type, and the same index is passed on.
        switch (permissionRequestCode) {
            case 1: {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 are the sound types from setRingtoneWithPermission; a denial or an
     * empty result simply ends the request, and both fields go back to -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument; dismissing the
     * dialog any other way runs the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    // Returns true if the app may modify the system settings.
    private boolean canWriteSettings() {
        // Below Android 6.0 apps may write system settings without asking.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. The pending type and index stay set for onActivityResult; Cancel or
     * dismissing clears them.
     */
    private void requestWriteSettingsPermission(int typeRequested, int trackIndex) {
        permissionRequestCode = typeRequested;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.selvario.kou.adam"));
                                // The early return keeps the pending request alive until the
                                // settings screen returns.
                                startActivityForResult(goToSettings, 50); // Returns onActivityResult.
                                return;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * The settings screen's result code is not used: on return the permission is checked directly,
     * and if it is granted the request continues at the storage step.
     */
    @Override // Activity
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // The permission was granted.
                    int lastRequestCode = permissionRequestCode;
                    int trackIndex = permissionTrackIndex;
                    if (lastRequestCode != -1) {
                        if (trackIndex != -1) {
                            setRingtoneWithPermission(lastRequestCode, trackIndex);
                        }
                    }
                } else {
                    // The permission was NOT granted: nothing more to do.
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Last step, run once both permissions are held: rejects missing external storage, live
     * streams and ringtones on devices without telephony, then hands the item, the playlist folder
     * and the type to SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int type) {
        // The toast names the sound type, for example the ringtone string for TYPE_RINGTONE.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * every receiver, so no broadcast reaches the stopped activity.
     */
    @Override // Activity
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not already being saved.
        if (playlistExpandable && !Audio567249_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection finished or was still pending, and clears both flags so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references from the object graph so that the UI components can be garbage-collected.
        titleView = null;
        // Cleared along with titleView; the receivers and updater skip seek bar work until
        // refreshPlaybackUi finds it again.
        seekBar = null;
        // Collapses the refresh action and clears progressPending.
        stopRefreshSpinner();
    }

    @Override // Activity
    protected void onUserLeaveHint () {
    }

    /**
     * Builds "title (album, artist, year)", leaving out the empty parts, and appends the URL for
     * remote items. With no title, the URL alone is used. For example, "Song", "" and "1999" give
     * "Song (1999)". A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                // Found entry has title.
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // With album "A", artist "B" and no year the result is "Song (A, B)"; with artist
                // "B", year "1999" and no album it is "Song (B, 1999)"; with none of the three the
                // bare title is kept.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                // The URL follows after one space, so a remote item titled "Song" gives "Song"
                // plus a space and its URL.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                // Found entry has only a URL
                nowPlayingText = item.url;
            }
        }
        // An empty result is returned unwrapped, so callers can tell it apart and use the app name
        // instead.
        return nowPlayingText.length() == 0 ? nowPlayingText : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Redraws the player bar from the service. With this playlist playing it sets the seek bar
     * range to the duration, the position, both times, the title if none is shown yet, and seek
     * handling. Otherwise it shows a disabled bar, 0:00 times and no_track, and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService != null) && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is used only when no title has been shown yet or the title
                // still reads no_track, so an error or stream text already shown is kept.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none yet, shown as 0 and 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // The updater reposts itself every second while playback goes on.
                if (audioService.isPlaying()) {
                    // Make sure the seek bar updates regularly.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // A playing playlist with no track yet keeps the bar enabled at 0.
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only user drags seek, and only while this
            // playlist is playing; the current time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pause shows only when playing and the service is on this playlist; in every other case play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up on first use; until the view exists the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only acts once the time view exists; the view is left visible whichever phase the blink was
     * in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the service holds a playlist equal to this one, whatever its playback state; the
     * receivers use it to ignore broadcasts about lists from other activities.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // False without the cache service or with a null or empty name; otherwise checks the path
        // that the service gives for the name on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void applyThemeColors (int swatchColor) {
        // -1 means no palette colour. The text colour of the toolbar theme is used, and if that
        // theme is absent the current primary colour stays. The secondary colour is derived
        // from the secondary colour of the toolbar theme.
        if (swatchColor == -1)  {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        // Without a toolbar theme the secondary colour equals the primary one, so active and
        // inactive icons look alike.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, title and both times use the primary colour; shuffle and
        // repeat start in the secondary colour until updateShuffleIcon or updateRepeatIcon
        // recolour them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // AndromoActivity
    public String[] getParentClassNamesArray () {
        // Class names of possible parent screens, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // AndromoActivity
    protected boolean isParentReachable() {
        // Asks the shared parentChecker with the "material" key whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override // AndromoActivity
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override // AndromoActivity
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio567249_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout holding the views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given age limit;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcast that follows.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Try loading the playlist.
        Intent intent = new Intent("com.selvario.kou.adam.Audio567249.PlaylistManager.action.LOAD", null, this, Audio567249_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567249_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets progressPending so
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshSpinner () {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        progressPending = startProgress;
    }

    /**
     * Collapses the refresh action if it exists and always clears the pending request.
     */
    private void stopRefreshSpinner () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Background pass over the playlist that brings the cache service's per-URL records in line
     * with the files on disk and with what the audio service is doing; onPostExecute redraws the
     * list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every step reads the activity's fields through
         * it.
         */
        Audio567249 activity;

        @Override // AsyncTask
        protected final Object doInBackground (Object[] params) {
            boolean anyUpdated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean network = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item is used so that no row counts as
                    // current.
                    AudioItem currentItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Checks isCancelled on each step, so onStop can end the pass early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentItemMatches = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record flagged cached whose file check fails is marked not
                                // downloaded; the check needs a network connection as well as the
                                // file.
                                if (cacheItem.cached) {
                                    boolean exists = network && activity.cachedFileExists(cacheItem.filePath);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        anyUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = network && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyUpdated = true;
                                }

                                // Restore a stable state if needed.
                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi a QUEUED, cacheable, non-live item is sent to download
                                // again.
                                if (wifi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else {
                                    // Stop items marked as playing unless they are the current item of the playing playlist.
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        // Records left as PLAYING or STREAMING are set to STOPPED
                                        // unless they belong to the playing playlist's current
                                        // item.
                                        if (!playingSamePlaylist || !currentItemMatches) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            anyUpdated = true;
                                        }
                                    }
                                }
                            }

                            // Update states of item that belongs to the current playlist.
                            if (playingSamePlaylist && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(url, state);
                                    anyUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(url, state);
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = network && activity.cachedFileExists(cacheItem.filePath);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        anyUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = network && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(anyUpdated);
        }

        @Override // AsyncTask
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a pass that finished uncancelled and changed at least
            // one record.
            boolean anyUpdated = (Boolean) result;
            if (!isCancelled() && anyUpdated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override // AsyncTask
        protected final void onCancelled () {
        }
    }

    /**
     * Posted on the seek bar once a second while the service plays: moves the seek bar and current
     * time, and stops rescheduling itself when playback ends, the service is gone or the seek bar
     * was cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 reaches the seek bar, which clamps it to 0, and the
                        // time shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Make sure the progress is updated regularly as long as the song is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
