/*
 * Shows one audio playlist as a scrolling list with a player bar, and hands playback, caching and
 * playlist work to background services. Playback goes through a bound AudioService that shares the
 * playlist object with this screen, and caching goes through a bound AudioCacheService. Loading,
 * expanding and saving of the playlist go through the Audio567236_PlaylistManager service, whose
 * answers return as local broadcasts handled by the inner receivers. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters, so service and broadcast
 * state is only live between those two calls. Track details are fetched while progress dialog 3
 * shows and are then displayed in dialog 2; ringtone requests pass through the storage and
 * write-settings permission steps before SetRingtoneService is started.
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
import java.util.Map;

/**
 * The activity passes itself as click, track-click and context-menu listener to the player buttons
 * and to the PlaylistAdapter it creates, so taps on rows and buttons arrive in the handlers below.
 */
public class Audio567236 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by all instances of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar background color from onToolbarSwatchReady, also applied to the music_controls
     * bar; a value of -1 there leaves both untouched.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing and is
     * saved across recreation. Several places compare it with the no_track string to decide
     * whether a real title is on screen before they replace or clear it.
     */
    private String statusText;
    /**
     * Set when the audio connection completes and dropped in onDestroy. Methods check it for null
     * because binding is asynchronous, so the screen can already run while the service is absent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound in onStart and released in onStop. CacheSyncTask and the context-menu download actions
     * use it when present and fall back to startService intents when it is not.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects while a playlist is present, and cancelled in
     * onStop so that its loop over the items ends once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved with the instance state and applied
     * after layout in onPrepareDialog; new track info resets it to 0 so a fresh dialog starts at
     * the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of dialog 2. setStreamTrackInfo fills them for live
     * streams and TrackInfoCallback for files; onPrepareDialog reads them, and they are saved and
     * restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it to choose the lookup. It is cleared when a result or error
     * arrives, and it is saved as a parcelable so that a recreated screen resumes the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
    private boolean trackInfoWaitsForPlaylist;
    /**
     * Lookup running behind dialog 3; cancelling the dialog or destroying the screen cancels it
     * with interruption allowed.
     */
    MetadataTask trackInfoTask;
    /**
     * URL whose last lookup gave no usable result. It is volatile because callbacks write it. A
     * live stream with this URL skips the network fetch and shows empty metadata at once, and any
     * completed file lookup clears it.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays describe a playlist the manager service must build. The playlist
     * is then loaded or expanded asynchronously, saved on stop and refreshed on restart; when
     * false, onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. The connection
     * callback or refreshPlaylistAdapter clears it after acting, so the start happens at most
     * once.
     */
    private boolean playFirstTrack;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu exists or when the refresh
     * entry was removed; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable playlists and saved
     * with the instance state.
     */
    private boolean refreshActionPending;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it. A true value
     * restored in onCreate makes the playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. When the service already holds a matching list, the connection
     * callback swaps in the service's instance so both work on one object; playlist broadcasts
     * replace it with the manager's copy.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * View references are looked up lazily on first use. onStop nulls seekBar and trackTitleView
     * so that later calls look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource of the app name used in share texts; -1 means not yet resolved, and onCreate
     * resolves it.
     */
    int appNameResId = -1;
    /**
     * Ringtone request waiting on a permission step: the request code (1 ringtone, 2 notification,
     * 3 alarm) and the list position. A value of -1 in either means nothing is pending, and each
     * permission outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast: its text is replaced and it is shown again, so rapid messages
     * update one toast instead of each creating its own.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls: activeTint for buttons and texts, inactiveTint for mode
     * indicators that are off. applyThemeColors recomputes both from the toolbar theme.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * audioServiceBinding is true from bindService until onStop, and audioServiceBound only while
     * connected. onStart binds only if both are false and onStop unbinds if either is true, which
     * keeps bind and unbind paired.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; callbacks use it to
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, either when the service connects or when the playlist first reaches the adapter, and
     * it takes precedence over playFirstTrack.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to the playback service. Binding completes asynchronously, so the work that needs
     * both the service and the playlist happens here as well as in refreshPlaylistAdapter, in
     * whichever one runs with both present.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the checks below allow for a null
            // result from get().
            Audio567236.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio567236.this.audioServiceBound = true;
            // Runs before the playlists are reconciled, so it reflects the service's current
            // track.
            Audio567236.this.refreshPlaybackUi();
            // When the service is paused on this screen's list, the time label goes back to
            // blinking, which is how a pause is shown.
            if (Audio567236.this.audioService != null && Audio567236.this.isPlayingCurrentPlaylist()
                    && Audio567236.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio567236.this.startBlinking();
            }
            // Reconciles the playlists. A non-empty matching service list replaces the local one,
            // so the adapter and the service share one object and its current index. An empty
            // service list receives the local one. A non-empty list for a different playlist is
            // left playing untouched.
            if (Audio567236.this.playlist != null && Audio567236.this.audioService != null) {
                Playlist audioPlaylist = Audio567236.this.audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (Audio567236.this.playlist.isSamePlaylist(audioPlaylist)) {
                        Audio567236.this.playlist = audioPlaylist;
                        // startIndex 0 and autoplay off keep the hand-over from starting playback
                        // by itself.
                        Audio567236.this.audioService.startIndex = 0;
                        Audio567236.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio567236.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    Audio567236.this.audioService.setPlaylist(Audio567236.this.playlist);
                    Audio567236.this.audioService.startIndex = 0;
                    Audio567236.this.audioService.setAutoPlay(false);
                }
                // A pending autoplay index wins over playFirstTrack; both are cleared after one
                // use so that a later rebind does not start playback again.
                if (Audio567236.this.autoPlayTrackIndex >= 0) {
                    Audio567236.this.playTrack(Audio567236.this.autoPlayTrackIndex);
                    Audio567236.this.autoPlayTrackIndex = -1;
                    Audio567236.this.playFirstTrack = false;
                } else if (Audio567236.this.playFirstTrack) {
                    Audio567236.this.playTrack(0);
                    Audio567236.this.playFirstTrack = false;
                }
            }
            // The indicators are drawn from the persisted modes, not from the service.
            Audio567236.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio567236.this.audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service; it is bound on every onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio567236.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio567236.this.cacheServiceBound = true;
            // On every connection the service is switched to the shared cache file and is then
            // given this screen's own cache file name through mergeAndDelete.
            Audio567236.this.cacheService.switchFile("audio_cache.dat");
            Audio567236.this.cacheService.mergeAndDelete("Audio567236_cache.dat");
            // With a playlist at hand, its items' cache states are brought in line at once.
            if (Audio567236.this.playlist != null) {
                Audio567236.this.cacheSyncTask = new CacheSyncTask();
                Audio567236.this.cacheSyncTask.activity = Audio567236.this;
                Audio567236.this.cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio567236.this.cacheServiceBound = false;
            // Dropped along with the binding because it depends on the cache service.
            Audio567236.this.cacheListener = null;
        }
    };
    /**
     * Blinks the current-time label while paused. Each tick flips between visible and
     * invisible (which keeps the layout space).
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Before the label is found a tick does nothing and blinkVisible stays as it is.
            // Starting from false, the first tick hides the label and the next one shows it.
            if (Audio567236.this.currentTimeView != null) {
                Audio567236.this.currentTimeView.setVisibility(Audio567236.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio567236.this.blinkVisible = !Audio567236.this.blinkVisible;
            }
        }
    });
    /**
     * Once-a-second progress loop started by refreshPlaybackUi. It re-posts itself on the seek bar
     * only while the service reports playing, so it ends by itself one tick after playback pauses
     * or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            String timeText;
            if (Audio567236.this.audioService != null && Audio567236.this.seekBar != null) {
                int progress = Audio567236.this.audioService.getCurrentPosition();
                // -1 means no position is known; the label then reads 0:00.
                if (progress != -1) {
                    Audio567236.this.seekBar.setProgress(progress);
                    timeText = TimeFormatter.format(progress);
                } else {
                    Audio567236.this.seekBar.setProgress(progress);
                    timeText = "0:00";
                }
                Audio567236.this.setCurrentTime(timeText);
                if (Audio567236.this.audioService.isPlaying()) {
                    Audio567236.this.seekBar.postDelayed(Audio567236.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text, for example "Song (Album, Artist, 1999)". Only the fields that are
     * present are joined with ", ". A shareable item also gets its uri appended after a space.
     * With no title, the text falls back to the bare uri. A non-empty result is wrapped in the
     * listening_to string; an empty one lets the caller fall back to the app name.
     */
    private String getNowPlayingText(AudioItem item) {
        // Empty until a title or URL is found; an empty return lets callers use the app name
        // instead.
        String trackText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String description = item.title;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            // For example, title "Song" with no album, artist "Band" and year "1999" gives "Song
            // (Band, 1999)"; with only a year it gives "Song (1999)".
            if (hasAlbum || hasArtist || hasYear) {
                String withDetails = description + " (";
                if (hasAlbum) {
                    withDetails = withDetails + item.album;
                    if (hasArtist) {
                        withDetails = withDetails + ", " + item.artist;
                    }
                    if (hasYear) {
                        withDetails = withDetails + ", " + item.year;
                    }
                } else if (hasArtist) {
                    withDetails = withDetails + item.artist;
                    if (hasYear) {
                        withDetails = withDetails + ", " + item.year;
                    }
                } else if (hasYear) {
                    withDetails = withDetails + item.year;
                }
                description = withDetails + ")";
            }
            // Only remote items get the URL appended after a space; local ones keep the
            // description alone.
            trackText = item.isRemote() ? (description.length() > 0 ? description + " " : description) + item.url : description;
        } else if (item != null && item.url != null && item.url.length() > 0) {
            trackText = item.url;
        }
        return trackText.length() == 0 ? trackText : getString(R.string.listening_to, trackText);
    }

    /**
     * Stores the request so that the permission callback and onActivityResult can replay it.
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; the same mapping appears in
     * onRequestPermissionsResult and getRingtoneTypeName.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // The request is recorded first so that either path below, or a later permission result,
        // can find it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // Without storage write permission the system asks the user. The answer arrives in
        // onRequestPermissionsResult under requestCode, so codes 1 to 3 double as permission
        // request codes.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains it first, and only OK goes on to
            // the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio567236.this.pendingRequestCode = -1;
                                Audio567236.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio567236.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio567236.this.pendingRequestCode);
                                return;
                            default:
                                Audio567236.this.pendingRequestCode = -1;
                                Audio567236.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio567236.this.pendingRequestCode = -1;
                        Audio567236.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here until onRequestPermissionsResult resets them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the permission already held, the type is applied at once and the pending request is
        // cleared. An unknown code does nothing but still clears it.
        switch (requestCode) {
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
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file with the given maximum
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on the
     * second, PlaylistManagerReceiver rebuilds the list with expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567236.PlaylistManager.action.LOAD", null, this,
                Audio567236_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567236_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Fills the track info fields from live stream metadata.
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // Null or the empty marker yields only the item title and no listener section, so dialog 2
        // hides that section.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio" and song title "Tune", the title becomes "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The listener section lists, one per line, the online or offline status (a status
            // other than 0 counts as online), current and unique listeners, peak, maximum and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year, so these are blanked and their sections are
        // hidden in dialog 2.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a stream lookup and opens dialog 2. It is reached from StreamInfoCallback and directly
     * from onPrepareDialog(3). The task and the pending item are cleared at once, and the dialog
     * work is posted, so it runs after the current call returns and not while dialog 3 is still
     * being prepared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not only dismissed, so the next showDialog(3) creates
                    // and prepares it afresh.
                    Audio567236.this.removeDialog(3);
                    Audio567236.this.setStreamTrackInfo(item, metadata);
                    Audio567236.this.trackInfoScrollY = 0;
                    Audio567236.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields just set
                    // into the view.
                    Audio567236.this.showDialog(2);
                    Audio567236.this.isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Sets all six track info strings to empty; onPrepareDialog then shows only the no-title text.
     */
    void clearTrackInfoDisplay() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = this.trackInfoShoutcast = this.trackInfoDescription = "";
    }

    // Nothing to do here: onPrepareDialog(2) fills the dialog from the fields when showDialog(2) runs.
    void updateTrackInfoDisplay() {
    }

    /**
     * Makes the next dialog 2 start scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the icon and applies the active tint. SEQUENTIAL and any other mode reset the
     * shuffle icon with the inactive tint. A missing button is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case SHUFFLE:
                    tint = this.activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the choice and, given a message, shows it as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Every call with SHUFFLE shuffles, so choosing it again reorders the list again.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled separately only when its order differs from the local
            // one after the local shuffle. When both are one instance, it already has the new
            // order and is not shuffled twice. With no local list it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode parses back; commit
        // writes synchronously before returning.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
     * icon. OFF gets the inactive tint and the two repeating modes get the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service and the local playlist both get the mode, so the choice holds whichever of them
     * drives playback; it is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must tell OK from Cancel by the which argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this screen's own list; otherwise play
        // shows, so exactly one of the two is visible when both views exist.
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a stored cache path to a file through the cache service and checks that the file
     * exists. It returns false when the cache service is not bound or the path is null or empty.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so it never leads to a fetch.
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Asks for the system write-settings permission that the ringtone actions check through
     * canWriteSettings. OK opens the system screen for this package with request code 50, which
     * onActivityResult matches to replay the stored request; Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio567236.this.pendingRequestCode = -1;
                        Audio567236.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selvario.kou.adam"));
                        Audio567236.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio567236.this.pendingRequestCode = -1;
                        Audio567236.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio567236.this.pendingRequestCode = -1;
                Audio567236.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // With no list in the service yet, the new list is simply handed over.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not this screen's current instance, the new list must
                // describe the same playlist or nothing is handed over, which leaves a different
                // playlist playing undisturbed.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URL. If a reload moved the playing track from index 3 to index
                    // 4, the new list gets index 4.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.matches(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after the swap, as at the other hand-overs.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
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
     * Sets the tints of the player bar. A baseColor of -1 asks for the toolbar theme's text color;
     * with no toolbar theme the previous activeTint stays. inactiveTint is the theme's secondary
     * color derived from activeTint, or activeTint itself when there is no theme.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.activeTint = baseColor;
            }
        } else {
            this.activeTint = baseColor;
        }
        this.inactiveTint = this.activeTint;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), this.activeTint);
        }
        // Buttons, title and times take the active tint. Shuffle and repeat start with the
        // inactive tint until their indicators are redrawn for the current mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeTint);
        }
    }

    private void setRingtone(int position, int type) {
        // The checks run in order: mounted external storage, a loaded playlist, a valid position,
        // a non-live track and, for phone ringtones, telephony. Each failure shows its own toast
        // and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A phone ringtone is refused on devices without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work off this screen; its outcome comes back as
                    // a RINGTONE_SET or ERROR broadcast.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of a row: it moves the list cursor, hands the list to the service and sends
     * the play action with the index. Nothing is sent when the adapter has no item at that
     * position or the service is not connected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the connection was lost, binding with the same intent reconnects, and the
            // connection callback then refreshes the screen.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even without a view, so the text survives until the view exists or the
     * state is saved.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist with
     * this screen's key, automatic source, persisted modes and class-name id is registered with
     * the manager before the service starts, and the service is asked to save after expanding. The
     * spinner stays until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567236.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio567236_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio567236/playlist_1007353_841869_567236";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio567236_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567236_track_files);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567236_track_titles);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567236_track_descriptions);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567236_track_types);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567236_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Pushes the current playlist into the list view and may start a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (this.trackInfoWaitsForPlaylist) {
            // dialog 3 was restored before the playlist: prepared again, it starts the lookup
            this.removeDialog(3);
            this.showDialog(3);
        }
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls swap its playlist so the rows are
        // rebound without a new adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio567236));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Restores the scroll position saved by savePlaybackState, or the top when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        // Without the service, the autoplay request stays pending for the connection callback.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean alreadyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The request starts a track only if the service is preparing, or is paused on a
                // different list. In any other state it is dropped, so a track that is already
                // playing is not interrupted.
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // Only a pending first-track request continues here.
                if (!this.playFirstTrack) {
                    return;
                }
                boolean alreadyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
            }
            this.playFirstTrack = false;
        }
    }

    /**
     * Mode preferences live in their own named file, separate from the activity preferences that
     * hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.selvario.kou.adam.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws on a stored name that is not a constant and never returns null, so
            // the fallbacks below run only when no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // As in getRepeatMode, the fallbacks run only without a preferences object; a stored
            // name that is not a constant throws.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the list position and the player state in the activity preferences, and
     * refreshPlaylistAdapter restores the list position. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        SharedPreferences.Editor editor;
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or when no row is fully visible, is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (!(prefs == null || (editor = prefs.edit()) == null)) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whether playing, paused or stopped. Many
     * UI updates and broadcasts are ignored while it is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // "phone" is the telephony service name; PHONE_TYPE_NONE marks a device without a phone
        // radio.
        TelephonyManager telephonyService = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony being present.
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is stored and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears any stored request, so a later menu creation does not show the spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. When the service is not connected or holds another
     * list, it shows the idle state: a disabled seek bar, 0:00 times, the no_track title and no
     * blinking.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so that none stays marked as playing.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The seek bar range is the track duration, so progress values are positions in
                // the unit the service reports.
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title is taken only when no real title is shown, so a title set by a
                // NOW_PLAYING_TEXT broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                String timeText = "0:00";
                int progress = this.audioService.getCurrentPosition();
                if (progress != -1) {
                    this.seekBar.setProgress(progress);
                    timeText = TimeFormatter.format(progress);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the progress loop, which stops itself when playback ends.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only user drags seek, and only when this
            // screen's list is playing; the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio567236.this.audioService != null) {
                        if (Audio567236.this.isPlayingCurrentPlaylist()) {
                            Audio567236.this.audioService.seekTo(progress);
                        }
                        Audio567236.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567236.PlaylistManager.action.SAVE", null, this,
                Audio567236_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567236_playlist.json");
        Audio567236_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so a blink does not leave it hidden; without the
        // label view nothing is stopped.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row without a position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. onContextItemSelected decodes both. The ringtone entry
     * needs telephony, and an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567236_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted, a
     * complete pending request is replayed, which may lead to the storage permission step;
     * otherwise the request is dropped. All codes also go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player-bar buttons mostly become intents for the playback service and do nothing while it is
     * not connected. Prev and next are the exception: without this list playing, they move the
     * local cursor instead.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // Play hands the local list to the service and starts its current index, or index
                // 0 without a list.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int pos = 0;
                        if (this.playlist != null) {
                            pos = this.playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    // When this list is not playing, prev and next only move the cursor and redraw
                    // the rows, so the next play starts there.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.indicator_shuffle:
                    // Toggles based on the persisted mode, not the list's mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Dispatches a row's context action by group id, with the row position carried in the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position from onCreateTrackContextMenu; -1 is not a row and
        // goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // "break groups" leaves without the analytics calls; a plain break in the inner switch makes them
                groups: switch (groupId) {
                    // Ringtone types first need write-settings permission. With it, the storage
                    // permission step follows; without it, the settings screen is requested. A
                    // disabled type leaves the switch and returns true with nothing done.
                    case 1:
                        if (this.allowRingtone) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                                return true;
                            }
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.allowNotificationSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                                return true;
                            }
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.allowAlarmSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                                return true;
                            }
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        // Share sends plain text through ACTION_SEND, using getNowPlayingText or,
                        // when that is empty, the app name.
                        if (this.allowShare) {
                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(position);
                                if (shareItem != null) {
                                    String text = getNowPlayingText(shareItem);
                                    String sendText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", sendText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Downloads a track and then plays it. Only cacheable, non-live
                                // items qualify.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem trackItem = this.playlist.getItem(position);
                                        if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLive()) {
                                            // This request code keeps the autoplay PendingIntent
                                            // apart from the playlist-load PendingIntent built
                                            // below. Both take a fresh value from
                                            // IdGenerator.nextId(), so one does not replace the
                                            // other.
                                            int requestCode = IdGenerator.nextId();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = trackItem.title;
                                            // The play intent carries the index, the playlist id,
                                            // the manager action prefix, the title and a pending
                                            // intent that reloads this playlist, so that when it
                                            // fires later it can target the right list.
                                            Intent playIntent = new Intent("com.selvario.kou.adam.audio.action.PLAY", null,
                                                    this, AudioService.class);
                                            playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", position);
                                            playIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio567236_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.selvario.kou.adam.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio567236_PlaylistManager.createLoadIntent(this,
                                                    "Audio567236_playlist.json");
                                            playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (autoplayIntent != null) {
                                                // A bound cache service takes the request directly;
                                                // otherwise the same request goes out as a DOWNLOAD
                                                // intent with the autoplay extras.
                                                if (this.cacheService != null) {
                                                    this.cacheService.download(trackItem.url, false, true, autoplayIntent);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", trackItem.url);
                                                downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // The same download without autoplay.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem trackItem = this.playlist.getItem(position);
                                        if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLive()) {
                                            if (this.cacheService != null) {
                                                this.cacheService.downloadItem(trackItem.url);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", trackItem.url);
                                            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Cancelling needs a bound cache service; without one nothing
                                // happens.
                                case 13:
                                    if (this.playlist != null && this.cacheService != null) {
                                        AudioItem trackItem = this.playlist.getItem(position);
                                        if (trackItem != null) {
                                            this.cacheService.cancelDownload(trackItem.url);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                case 15:
                                    playTrack(position);
                                    break;
                                // Pause and stop act only when this list is the service's list and
                                // the row is playable.
                                case 16:
                                    if (this.audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isPlayable(position)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (this.audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isPlayable(position)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                // Rewind: on the playing list, the player seeks to 0 and the
                                // stored progress is reset; on another list, only the stored
                                // progress is reset. The rows are redrawn when something changed.
                                case 18:
                                    if (this.audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                                            this.audioService.startIndex = 0;
                                            this.audioService.setAutoPlay(false);
                                            this.audioService.seekTo(0);
                                            if (this.cacheService != null) {
                                                this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                                            }
                                            changed = true;
                                        } else if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Deletes the downloaded copy, either directly or through a DELETE
                                // intent when the cache service is not bound.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem trackItem = this.playlist.getItem(position);
                                        if (trackItem != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.deleteDownload(trackItem.url);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", trackItem.url);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Track info: the dialog starts loading the metadata when it is prepared
                AudioItem trackInfoItem = this.playlist.getItem(position);
                if (trackInfoItem != null) {
                    trackInfoItem.trackType.isLive();
                    // Set before showDialog(3) because onPrepareDialog(3) reads it to start the
                    // lookup.
                    this.pendingTrackInfoItem = trackInfoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state and starts obtaining the playlist; the service
     * bindings happen later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567236_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout, so findViewById(R.id.music_controls) later
            // finds the control bar.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The player buttons and mode indicators all report to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list view is required, since later methods use recyclerView without checking for
        // null.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean showTrackInfoOnLoad;
        // A saved pending lookup means dialog 3 was up, so track info counts as showing for the
        // load below.
        if (savedInstanceState != null) {
            showTrackInfoOnLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfoOnLoad;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showTrackInfoOnLoad = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again before any service update arrives.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfoOnLoad = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstTrack = false;
        // While the manager is idle, an expandable playlist is requested from the saved file, and
        // a fixed one is built at once from the resource arrays and shown.
        if (!Audio567236_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567236_track_types, R.array.Audio567236_track_files);
            if (this.playlistExpandable) {
                this.refreshActionPending = true;
                // A fresh start accepts a saved file up to a day old; when track info is being
                // restored, the maximum age is 0.
                loadPlaylist(!this.showingTrackInfo && !showTrackInfoOnLoad ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio567236/playlist_1007353_841869_567236";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio567236_track_files,
                        R.array.Audio567236_track_titles, R.array.Audio567236_track_descriptions, R.array.Audio567236_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list. A fresh start
            // still derives the flags, a restored one keeps its saved values, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                this.refreshActionPending = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio567236_track_types, R.array.Audio567236_track_files);
            }
            if (Audio567236_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation recorded when the screen is created.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the theme's colors until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows the track info and 3 is the indeterminate progress while it is
     * fetched. Each is created once per id and only prepared on later showDialog calls, until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio567236.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio567236.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling dialog 3 aborts the running lookup and removes the dialog; with
                    // no task running, only the dismissal happens.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (Audio567236.this.trackInfoTask != null) {
                                Audio567236.this.trackInfoTask.cancel(true);
                                Audio567236.this.trackInfoTask = null;
                                Audio567236.this.pendingTrackInfoItem = null;
                                Audio567236.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar when enabled. Refresh is kept only when
     * refreshActionPending is set, and a spinner requested earlier is started now that its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshActionPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so that its callback finds nothing pending; the service binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            // Refresh saves the list position, then rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            // Share prefers the service's track: its title, plus the URL when the track is remote.
            // It falls back to the local current item, and then to the app name.
            case R.id.share:
                {
                    String sendText = "";
                    if (this.audioService != null && this.audioService.hasTrack()) {
                        String title = this.audioService.getTrackTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            sendText = getString(R.string.listening_to, title);
                        }
                        AudioItem streamItem = this.audioService.getCurrentItem();
                        if (streamItem != null && streamItem.isRemote()) {
                            if (sendText.length() > 0) {
                                sendText = sendText + " ";
                            }
                            sendText = sendText + streamItem.url;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        sendText = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                    String shareText = sendText.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : sendText;
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(shareIntent);
                    itemSelected = true;
                    break;
                }
            // The shuffle items leave itemSelected false, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                itemSelected = true;
                break;
            default:
                itemSelected = false;
                break;
        }
        if (!itemSelected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track info fields each time it is shown.
        if (id == 2) {
            // Each section is shown with its heading and divider only when its text is non-empty.
            // Otherwise all three are hidden.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty or missing title shows track_has_no_title.
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so that it runs after the text is laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio567236.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup that fits the pending item: stream metadata for live
            // items, tags from the asset file for assets, or a remote read for anything else.
            AudioItem trackItem = this.pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.trackType.isLive()) {
                    // A stream that failed before is not fetched again; dialog 2 opens with empty
                    // metadata instead.
                    if (isDifferentFromLastBad(trackItem.url)) {
                        this.pendingTrackInfoItem = trackItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, trackItem);
                        MetadataFetchTask streamTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = trackItem;
                TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
                // Asset paths need the playlist folder, so without a playlist the lookup waits and
                // refreshPlaylistAdapter restarts it.
                if (trackItem.isAsset()) {
                    this.trackInfoWaitsForPlaylist = this.playlist == null;
                    if (this.trackInfoWaitsForPlaylist) {
                        return;
                    }
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.url;
                        String folder = this.playlist.folder;
                        // With folder "music" and url "a.mp3", the asset path is "music/a.mp3"; a
                        // null or empty folder keeps the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetErrorRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                // Any other item is read from its URL.
                RemoteInfoTask urlTask = new RemoteInfoTask(callback);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.url});
                return;
            }
            // With no pending item, the dialog is removed and a no-track toast is shown.
            if (this.handler != null) {
                this.handler.post(new NoTrackRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission. A grant applies the stored position with
     * that type, and a denial drops it silently. The pending request is cleared for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Back from stopped with an expandable list, the manager's last status decides: EXPANDED
     * rebuilds again, SAVED reloads the file up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio567236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Called during a configuration change before destruction; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The scroll offset is read from the view
     * only while dialog 2 shows; otherwise it is not written and the default of 0 applies on
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null && (scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only if it is not already bound or binding, since playTrack
        // may have bound it.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.selvario.kou.adam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only if none is registered; onStop nulls them so that the next
        // start registers fresh ones.
        if (this.audioServiceReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.selvario.kou.adam.broadcast.ERROR");
            statusFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, statusFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Draws the player bar at once; it is drawn again when the connection completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, releases both services and the receivers, and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio567236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A background of -1 keeps the bar's color; the text color goes to applyThemeColors, where -1
     * again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvario.kou.adam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED rebuilds from resources, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean shareWithService = true;
            // Whether to hand the new list to the service is decided against the old local list,
            // before it is replaced: only with the service connected and its list either empty or
            // this same playlist.
            if (loaded) {
                if (Audio567236.this.audioService == null
                        || Audio567236.this.audioService.getPlaylist() != null
                        && !Audio567236.this.audioService.getPlaylist().isSamePlaylist(Audio567236.this.playlist)) {
                    shareWithService = false;
                }
                // The persisted modes override those stored with the loaded list.
                Playlist.RepeatMode repeatMode = Audio567236.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio567236.this.getShuffleMode();
                Playlist loadedPlaylist = Audio567236_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio567236.this.playlist = loadedPlaylist;
                    Audio567236.this.playlist.repeatMode = repeatMode;
                    Audio567236.this.playlist.shuffleMode = shuffleMode;
                    Audio567236.this.syncServicePlaylist(Audio567236.this.playlist);
                    Audio567236.this.refreshPlaylistAdapter();
                    Audio567236.this.updateModeIndicators();
                    // The loaded list is saved back through the manager.
                    Audio567236.this.savePlaylist();
                    if (shareWithService) {
                        // shareWithService can only be true with a connected service, so
                        // audioService is set here.
                        Audio567236.this.audioService.setPlaylist(Audio567236.this.playlist);
                        Audio567236.this.audioService.startIndex = 0;
                    }
                    Audio567236.this.refreshPlaybackUi();
                    if (Audio567236.this.audioService != null && Audio567236.this.isPlayingCurrentPlaylist()
                            && Audio567236.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio567236.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from resources.
                Audio567236.this.expandPlaylist();
                return;
            }
            if ("com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio567236.this.audioService == null
                        || Audio567236.this.audioService.getPlaylist() != null
                        && !Audio567236.this.audioService.getPlaylist().isSamePlaylist(Audio567236.this.playlist)) {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeatMode = Audio567236.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio567236.this.getShuffleMode();
                Playlist expandedPlaylist = Audio567236_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio567236.this.playlist = expandedPlaylist;
                    Audio567236.this.playlist.repeatMode = repeatMode;
                    Audio567236.this.playlist.shuffleMode = shuffleMode;
                    Audio567236.this.syncServicePlaylist(Audio567236.this.playlist);
                    Audio567236.this.refreshPlaylistAdapter();
                    Audio567236.this.updateModeIndicators();
                    if (shareWithService) {
                        Audio567236.this.audioService.setPlaylist(Audio567236.this.playlist);
                        Audio567236.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio567236.this.hideRefreshSpinner();
                return;
            }
            if (!"com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvario.kou.adam.Audio567236.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio567236.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's list; events for
     * other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!Audio567236.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
                intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets progress. Stopped resets progress and clears a
                // real title. Playing refreshes the bar, which restarts the progress loop. Paused
                // starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio567236.this.audioService != null) {
                            Audio567236.this.setTrackTitle(Audio567236.this.audioService.getTrackTitle());
                        }
                        Audio567236.this.updatePlayPauseButtons(true);
                        Audio567236.this.stopBlinking();
                        if (Audio567236.this.seekBar != null) {
                            Audio567236.this.seekBar.setProgress(0);
                        }
                        Audio567236.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio567236.this.resetSeekBar();
                        Audio567236.this.updatePlayPauseButtons(false);
                        Audio567236.this.stopBlinking();
                        if (Audio567236.this.statusText != null
                                && !Audio567236.this.statusText.equals(Audio567236.this.getString(R.string.no_track))) {
                            Audio567236.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio567236.this.refreshPlaybackUi();
                        Audio567236.this.updatePlayPauseButtons(true);
                        Audio567236.this.stopBlinking();
                        break;
                    case Paused:
                        Audio567236.this.updatePlayPauseButtons(false);
                        Audio567236.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so the playing row's marker follows.
                RecyclerView.Adapter adapter = Audio567236.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio567236.this.seekBar != null) {
                    // Positions arrive in the seek bar's unit, so they go straight to the progress
                    // and the label.
                    int seekPosition = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);
                    Audio567236.this.seekBar.setProgress(seekPosition);
                    Audio567236.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped with a real title on screen, new text
                // blanks the title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio567236.this.audioService != null
                            && Audio567236.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio567236.this.statusText != null
                            && !Audio567236.this.statusText.equals(Audio567236.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio567236.this.getString(R.string.no_track);
                }
                Audio567236.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED takes no action here, and ERROR shows its message as the title.
            if (!"com.selvario.kou.adam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvario.kou.adam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio567236.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the caller before execute; the background work reads the activity's fields
         * directly.
         */
        Audio567236 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Runs off the main thread. Each tracked item is reconciled twice: first its download
            // flag against the file on disk, then its play state against the service.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network checks happen once per run.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another list, AudioItem.empty() is compared instead of the playing item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached item loses its flag unless Wi-Fi is up and its file
                                // exists, so on mobile data a cached item is marked not
                                // downloaded.
                                if (cacheItem.cached) {
                                    if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When online, a queued cacheable non-live item is handed to the
                                // downloader again.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.trackType.isLive()) {
                                        activity.cacheService.downloadItem(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING state on a row that is not the
                                    // service's current track becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes PLAYING, STREAMING or PAUSED from the service;
                            // in any other player state it keeps what it has.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the download flags are reconciled.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiConnected && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Receives the tag metadata of a local or remote file and shows it in the track info dialog.
    final class TrackInfoCallback implements MetadataCallback {
        private final AudioItem item;
        private final Audio567236 parent;

        TrackInfoCallback(Audio567236 parentActivity, AudioItem item) {
            this.parent = parentActivity;
            this.item = item;
        }

        /**
         * May be called off the main thread, so the work is posted to the handler.
         */
        @Override
        public final void setMetadata(final Map<String, String> metadata) {
            if (Audio567236.this.handler != null) {
                Audio567236.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        boolean canceled;
                        String aTitle;
                        // Closes dialog 3 and clears the failure mark before the result is
                        // examined.
                        TrackInfoCallback.this.parent.removeDialog(3);
                        Audio567236.this.lastBadUrl = null;
                        String aAlbum = "";
                        String aArtist = "";
                        String aYear = "";
                        String aContentGroup = "";
                        // Reads the TITLE, ALBUM, ARTIST, DATE, GROUPING and CANCELED keys; a null
                        // map counts as cancelled.
                        if (metadata != null) {
                            aTitle = metadata.get("TITLE");
                            aAlbum = metadata.get("ALBUM");
                            aArtist = metadata.get("ARTIST");
                            aYear = metadata.get("DATE");
                            aContentGroup = metadata.get("GROUPING");
                            canceled = "1".equals(metadata.get("CANCELED"));
                        } else {
                            aTitle = TrackInfoCallback.this.item.title;
                            canceled = true;
                        }
                        // A cancelled lookup marks the URL as failed and shows a toast instead of
                        // dialog 2.
                        if (canceled) {
                            Audio567236.this.showingTrackInfo = false;
                            Audio567236.this.lastBadUrl = TrackInfoCallback.this.item.url;
                            Toast.makeText(TrackInfoCallback.this.parent, Audio567236.this.getString(R.string.no_info_available), Toast.LENGTH_LONG).show();
                        } else {
                            Audio567236.this.showingTrackInfo = true;
                            // A missing tag title falls back to the item title, then to
                            // track_has_no_title.
                            if (aTitle == null || aTitle.length() <= 0) {
                                aTitle = TrackInfoCallback.this.item.title != null ? TrackInfoCallback.this.item.title : Audio567236.this.getString(R.string.track_has_no_title);
                            }
                            // GROUPING joins the album: album "Live" with grouping "Disc 2" gives
                            // "Live - Disc 2", and no album gives "Disc 2".
                            if (aContentGroup != null && aContentGroup.length() > 0) {
                                if (aAlbum == null || aAlbum.length() <= 0) {
                                    aAlbum = aContentGroup;
                                } else {
                                    aAlbum = aAlbum + " - " + aContentGroup;
                                }
                            }
                            Audio567236.this.trackInfoTitle = aTitle;
                            Audio567236.this.trackInfoAlbum = aAlbum;
                            Audio567236.this.trackInfoArtist = aArtist;
                            Audio567236.this.trackInfoYear = aYear;
                            Audio567236.this.trackInfoShoutcast = "";
                            Audio567236.this.trackInfoDescription = TrackInfoCallback.this.item.description;
                            Audio567236.this.showDialog(2);
                        }
                        // The pending item is cleared in both cases, so a saved state does not
                        // restart this lookup.
                        Audio567236.this.pendingTrackInfoItem = null;
                    }
                });
            }
        }
    }

    // Receives the metadata of a live stream and shows it in the track info dialog.
    final class StreamInfoCallback implements StreamMetadataCallback {
        private final AudioItem item;
        private final Audio567236 parent;

        StreamInfoCallback(Audio567236 parentActivity, AudioItem item) {
            this.parent = parentActivity;
            this.item = item;
        }

        @Override
        public final void onMetadataFetched(StreamMetadata metadata) {
            // A null result marks the URL as failed so the next request skips the fetch;
            // showTrackInfo then shows title-only info.
            if (metadata == null) {
                Audio567236.this.lastBadUrl = this.item.url;
            }
            this.parent.showTrackInfo(this.item, metadata);
        }
    }

    /**
     * Posted when an asset cannot be opened: removes dialog 3 and shows a toast of the track title
     * formatted into unable_to_read_file.
     */
    final class AssetErrorRunnable implements Runnable {
        private final AudioItem item;
        private final Audio567236 parent;

        AssetErrorRunnable(Audio567236 parentActivity, AudioItem item) {
            this.parent = parentActivity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.parent.removeDialog(3);
            Toast.makeText(this.parent, String.format(Audio567236.this.getString(R.string.unable_to_read_file), this.item.title), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item: removes it and shows the
     * no_track_loaded toast.
     */
    final class NoTrackRunnable implements Runnable {
        private AndromoActivity parent;

        NoTrackRunnable(AndromoActivity parentActivity) {
            this.parent = parentActivity;
        }

        @Override
        public final void run() {
            this.parent.removeDialog(3);
            Toast.makeText(this.parent, Audio567236.this.getString(R.string.no_track_loaded), Toast.LENGTH_LONG).show();
        }
    }
}
