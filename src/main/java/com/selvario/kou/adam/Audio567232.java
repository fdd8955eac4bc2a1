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

public class Audio567232 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    private static ParentChecker parentChecker = new ParentChecker();

    private AudioService audioService;
    private boolean cacheBound;

    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    /** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
    private boolean trackInfoWaitsForPlaylist;
    MetadataTask pendingTask;
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    int appNameResId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean retainingInstance;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int swatchColor;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private boolean blinkVisible = false;
    private final android.os.Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    private Playlist playlist;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheListener cacheListener;
    private MenuItem refreshMenuItem;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio567232_cache.dat");

            // bring the playlist's cache states in line with the cache
            if (playlist != null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio567232.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // make time blink if we're coming back to a paused player
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // sync playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // service has a non-empty playlist; if it is the same list, use the service's instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service has no playlist or it is empty. make service the same as this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // if the auto play flag is set, play the listed track now
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // reflect shuffle and repeat settings in UI
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blink time display by turning visibility on/off
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                description = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }

                    description += ")";
                }

                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.url;
                }
            } else {
                if (track.url != null && track.url.length() > 0) {
                    description = track.url;
                }
            }
        }

        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    private void requestSoundPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio567232.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // request the permission.
                ActivityCompat.requestPermissions(
                        this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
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
        Intent controlIntent = null;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    controlIntent = new Intent(audioService.getPlayAction(), null, Audio567232.this, audioService.getClass());
                    controlIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    controlIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                    startService(controlIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getPauseAction(), null, Audio567232.this, audioService.getClass());
                    startService(controlIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getStopAction(), null, Audio567232.this, audioService.getClass());
                    startService(controlIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    controlIntent = new Intent(audioService.getPrevAction(), null, Audio567232.this, audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio567232.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    controlIntent = new Intent(audioService.getNextAction(), null, Audio567232.this, audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio567232.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567232_activity_title);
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
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.trackType.isLive();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String description = describeTrack(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.selvario.kou.adam.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio567232_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvario.kou.adam.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio567232_PlaylistManager.createLoadIntent(this,
                                "Audio567232_playlist.json");
                        playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(track.url, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(itemId);
                break;

            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoredTrackInfo = initialize(savedInstanceState);

        // check if the activity is being created around an Intent (e.g., if the intent was launched from notification)
        Intent baseIntent = getIntent();
        if (baseIntent != null) {
            autoPlayTrack = baseIntent.getIntExtra("AutoPlayTrack", -1);
            baseIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // create default playlist if not already loaded or loading
        if (!Audio567232_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567232_track_types,
                    R.array.Audio567232_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = !showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio567232/playlist_1007353_841869_567232";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio567232_track_files,
                        R.array.Audio567232_track_titles,
                        R.array.Audio567232_track_descriptions,
                        R.array.Audio567232_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio567232_track_types,
                        R.array.Audio567232_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio567232_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // set stream for volume up/down keys to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Audio567232.this,
                (LinearLayout) Audio567232.this.findViewById(R.id.contentAdLayout));

        // get initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio567232.this,
                (LinearLayout) Audio567232.this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // save current state of playlist before expanding it again
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio567232.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // compose text description of current item. if none, use description of selected item. if still none,
                // send link to app
                String description = "";
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        description = describeTrack(track);
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save current position
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text = null;

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio567232_TrackInfoFailure(this));
                }
                return;
            }

            boolean liveStream = item.trackType.isLive();
            if (liveStream) {
                // skip fetching metadata for the URL that last returned none
                if (isDifferentFromLastBad(item.url)) {
                    pendingItem = item;
                    final MetadataFetchTask task = new MetadataFetchTask(new Audio567232_MetadataResultCallback(this, item));
                    pendingTask = task;
                    task.execute(new String[]{item.url});
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                pendingItem = item;

                if (item.isAsset()) {
                    trackInfoWaitsForPlaylist = playlist == null;
                    if (trackInfoWaitsForPlaylist) {
                        return;
                    }
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio567232_TrackInfoCallback(this, item));
                    pendingTask = task;
                    try {
                        String url = item.url;
                        String directory = playlist.folder;
                        if (directory != null && !"".equals(directory)) {
                            url = directory + "/" + url;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio567232_TrackInfoFallback(this, item));
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(new Audio567232_TrackInfoCallback(this, item));
                    pendingTask = task;
                    task.execute(new String[]{item.url});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check shuffle item according to shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // check repeat item according to repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // check playlist status
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio567232_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // start audio service
            final Intent startIntent = new Intent("com.selvario.kou.adam.audio.action.START", null,
                    Audio567232.this, AudioService.class);
            startIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.adam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio567232_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // unregister broadcast receivers; we no longer need to know about service events
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // release view references
        titleView = null;
        seekBar = null;

        // hide refresh spinner animation
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // retrieve reference to music controls
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567232.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio567232_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio567232/playlist_1007353_841869_567232";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio567232_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567232_track_files);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567232_track_titles);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio567232_track_descriptions);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio567232_track_types);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567232_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.selvario.kou.adam.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode() {
        // if we have persisted repeat mode, use that
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode != null) {
            return repeatMode;
        }

        // otherwise use repeat mode of playlist
        if (playlist != null) {
            return playlist.repeatMode;
        }

        // otherwise use repeat mode of service
        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        // default
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // if we have persisted shuffle mode, use that
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode != null) {
            return shuffleMode;
        }

        // otherwise use shuffle mode of playlist
        if (playlist != null) {
            return playlist.shuffleMode;
        }

        // otherwise use shuffle mode of service
        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        // default
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private String getSoundTypeName(final int ringtoneType) {
        int id = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private boolean initialize(Bundle state) {
        setToolbarTitle(R.string.Audio567232_activity_title);

        // inflate controls partial
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // retrieve reference to playButton
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // retrieve reference to pauseButton
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // retrieve reference to prevButton
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // retrieve reference to nextButton
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restore state
        boolean restoredTrackInfo = false;

        if (state != null) {
            restoredTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadUrl = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        return restoredTrackInfo;
    }

    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567232.PlaylistManager.action.LOAD", null, this,
                Audio567232_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567232_playlist.json");
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshAdapter() {
        if (trackInfoWaitsForPlaylist) {
            // dialog 3 was restored before the playlist: prepared again, it starts the lookup
            removeDialog(3);
            showDialog(3);
        }
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567232));
        } else {
            adapter = playlistView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // if auto play list position was specified, play track if the service is stopped or if it is
            // paused on another playlist
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.adam.Audio567232.PlaylistManager.action.SAVE", null,
                this, Audio567232_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567232_playlist.json");
        Audio567232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void playTrack(int trackIndex) {
        Intent playIntent;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            titleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        // retrieve reference to seekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        final String totalTimeText = TimeFormatter.format(duration);
                        setTotalTime(totalTimeText);
                    } else {
                        setTotalTime("0:00");
                    }

                    // start updating play time
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // set an onSeekBarChangeListener to alter media playback position
                final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvario.kou.adam"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setAsSound(int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    Audio567232.this,
                    Audio567232.this.getString(
                            R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio567232.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item != null) {
            if (item.trackType.isLive()) {
                Toast.makeText(
                        Audio567232.this,
                        Audio567232.this.getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Audio567232.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // check if there is telephony service on the device
        if (!hasTelephony()
                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    Audio567232.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneSetIntent = new Intent(Audio567232.this, SetRingtoneService.class);
        ringtoneSetIntent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneSetIntent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneSetIntent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneSetIntent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean ret = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }

        return ret;
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio567232.this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio567232.this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) Audio567232.this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio567232.this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    private void showRefreshSpinner() {
        refreshAnimating = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio567232.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // make time visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // show pause button only if audio service is playing the right list. otherwise show
        // play button, even though that may not be accurate.
        boolean showPauseButton = (playing && isPlayingThisPlaylist());

        // show or hide play button
        if (playButton == null) {
            playButton = (ImageButton) Audio567232.this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // show or hide pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio567232.this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SHUFFLE:
                    tint = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyTheme(int color) {
        // -1 means: take the text color of the toolbar theme, if there is one
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId),
                    activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(
                                metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // tell activity we're showing track info
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    void clearTrackInfoDisplay() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    // nothing to do: onPrepareDialog(2) fills the dialog from the fields when showDialog(2) runs
    void updateTrackInfoDisplay() {
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // adopts the service's state into a newly loaded playlist and hands the playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // find the service's current item in the new playlist
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.matches(
                            servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(trackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUrl(trackItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // make playlist player state match service state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Audio567232 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changes = false;

            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                return new Boolean(changes);
            }

            boolean cacheAvailable = NetworkState.isStorageAvailable();
            boolean queueOK = NetworkState.canDownload();

            if (activity.audioService != null) {
                // compare the currently playing track against each playlist item to keep
                // the cache states consistent with the player
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem trackItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        boolean trackMatches = item.matches(trackItem);
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                // clean up if the cached file doesn't exist
                                boolean fileExists =
                                        cacheAvailable &&
                                                activity.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getFilePath(
                                                                cacheItem.filePath)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changes = true;
                                }
                            } else {
                                // ensure that the cache state is consistent
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            cacheAvailable &&
                                                    activity.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(
                                                            activity.cacheService.getFilePath(
                                                                    cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (queueOK &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLive()) {
                                    activity.cacheService.downloadItem(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !trackMatches) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }

                        // if this is the current track, update cache state according to current
                        // audio service state
                        if (playingThisPlaylist && trackMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changes = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                }
            } else {
                // ensure that the cache state is consistent
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileExists =
                                        cacheAvailable &&
                                                activity.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 &&
                                                new File(
                                                        activity.cacheService.getFilePath(
                                                                cacheItem.filePath)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changes = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            cacheAvailable &&
                                                    activity.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(
                                                            activity.cacheService.getFilePath(
                                                                    cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;

            if (!isCancelled() && changes) {
                // update indicators
                if (activity.playlistView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter =
                            activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if service is not playing this playlist, ignore broadcast
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
                intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // show new track title, update play/pause, and stop blinking
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // show play button and start blinking
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // reset seek bar, show play button, stop blinking
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
                String title;
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    title = nowPlayingText;
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.selvario.kou.adam.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.selvario.kou.adam.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean serviceHasPreferredPlaylist;

            if ("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check whether the service has no playlist or the same one as this activity
                serviceHasPreferredPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceHasPreferredPlaylist = true;
                    }
                }

                // replace the repeat and shuffle modes of the loaded playlist with the persisted ones
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio567232_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge activity playlist with service playlist
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (serviceHasPreferredPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // make time blink if we're still paused
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded; expand it from the resources
                expandPlaylist();
            } else if ("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check whether the service has no playlist or the same one as this activity
                serviceHasPreferredPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceHasPreferredPlaylist = true;
                    }
                }

                // replace the repeat and shuffle modes of the loaded playlist with the persisted ones
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio567232_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge activity playlist with service playlist
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasPreferredPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.selvario.kou.adam.Audio567232.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvario.kou.adam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
