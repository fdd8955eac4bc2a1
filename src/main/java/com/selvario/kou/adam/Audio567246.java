/*
 * Runs a screen that lists a playlist of audio tracks with player controls, and plays them through
 * a bound AudioService while downloads and cache states go through a bound AudioCacheService. The
 * playlist is either built at once from four resource arrays or, when it is expandable, loaded or
 * expanded by the playlist manager service, which answers through local broadcasts to
 * PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver broadcasts and
 * the self-reposting progressUpdater, which drive the seek bar, the time texts, the title and the
 * play/pause buttons. onStart binds both services and registers the receivers, and onStop undoes
 * all of it and saves an expandable playlist. Around this sit track-info dialogs 3 (progress) and
 * 2 (result), ringtone setting behind two permission steps, sharing, and shuffle and repeat modes
 * kept in shared preferences.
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

@SuppressWarnings("ResourceType")
public class Audio567246 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialFlag;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker;

	/**
	 * The sync started when the cache service connects with a playlist at hand; onStop cancels it
	 * and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are at hand; each path
	 * that acts on it clears it so it fires once.
	 */
	private boolean autoPlayFirst;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh action was
	 * removed; while null, startRefreshSpinner only records startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Each receiver reference is non-null only between its registration in onStart and its
	 * unregistration in onStop; the null checks there keep a receiver from being registered twice.
	 */
	private Audio567246.SetRingtoneReceiver ringtoneReceiver;
	private Audio567246.PlaylistManagerReceiver playlistReceiver;
	/**
	 * The activity's playlist. It can be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's after a load or expansion, so other code must not
	 * hold an older reference.
	 */
	private Playlist playlist;
	private AudioCacheListener cacheListener;
	/**
	 * Cached views, looked up lazily with findViewById; onStop nulls seekBar and trackTitleView so
	 * the next updatePlaybackUi finds the views of the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Request code 1 (ringtone), 2 (notification) or 3 (alarm) and the track it applies to, kept
	 * across permission dialogs and the system settings screen; -1 in both means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest;
	private int pendingTrackIndex;
	/**
	 * Starts as STREAM and is read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both colors start at the same constant and are replaced by applyThemeColor; secondaryColor
	 * is derived from accentColor there, so accentColor must be set first.
	 */
	private int accentColor;
	private int secondaryColor;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop; bindPending is
	 * set as soon as bindService is called, so onStart and playTrack do not bind a second time
	 * while a connection is on its way.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	/**
	 * All five are true from the constructor on; they decide which context menu entries and
	 * whether the share action appear, and onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtoneMenu;
	private boolean showNotificationMenu;
	private boolean showAlarmMenu;
	private boolean showShareMenu;
	private boolean showShareAction;
	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean timeVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; metadata
	 * callbacks use it to get back onto that thread before touching dialogs.
	 */
	private final Handler uiHandler;
	private int rotation;
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; saved in the instance
	 * state and compared with the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;
	/**
	 * Contents of the track info dialog (id 2); empty or null parts hide their sections in
	 * onPrepareDialog, and all six are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running track-info lookup; cleared when the lookup finishes, fails or is cancelled, when
	 * dialog 3 is cancelled, and in onDestroy.
	 */
	MetadataTask infoTask;
	/**
	 * Item whose track info is being fetched; saved as a Parcelable so that a recreated activity
	 * shows dialog 3 again and restarts the lookup.
	 */
	AudioItem pendingItem;
	/** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
	private boolean trackInfoWaitsForPlaylist;
	/**
	 * True when the playlist comes from the playlist manager (load or expand) instead of being
	 * built in onCreate; it gates saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Scroll offset of dialog 2's scroll view; set to 0 for fresh info and restored after
	 * recreation.
	 */
	int trackInfoScrollY;
	private boolean retainingConfig;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True while dialog 2 is meant to be shown; its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Volatile because metadata task callbacks write it; a live stream whose URL equals it is not
	 * fetched again, and empty metadata is shown at once.
	 */
	volatile String lastBadUrl;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
	 * once the service and the playlist are both ready and then reset.
	 */
	private int autoPlayTrack;

	/**
	 * Blinks the current time text while playback is paused.
	 */
	private Blinker timeBlinker;
	/**
	 * Refreshes the seek bar and the time once and reposts itself every 1000 ms while the service
	 * is playing.
	 */
	private Runnable progressUpdater;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast;
	/**
	 * Filled from the binder in onServiceConnected; null before the first connection and after
	 * onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;

	/**
	 * -1 until onCreate looks up the app name resource, used for the fallback share text.
	 */
	int appNameResId;

	static {
		initialFlag = true;
		Audio567246.parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * The constructor only sets defaults and builds callbacks. No view or service exists yet,
	 * which is why every callback below checks the views and the service for null before use.
	 */
	public Audio567246() {
		super();
		this.appNameResId = -1;
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
		this.playbackType = PlayerType.STREAM;
		this.toast = null;
		this.accentColor = 0xDFFFFFFF;
		this.secondaryColor = 0xDFFFFFFF;
		this.serviceBound = false;
		this.bindPending = false;
		this.showRingtoneMenu = true;
		this.showNotificationMenu = true;
		this.showAlarmMenu = true;
		this.showShareMenu = true;
		this.showShareAction = true;
		this.timeVisible = false;
		this.uiHandler = new Handler();
		this.rotation = -1;
		this.autoPlayTrack = -1;
		// On connection the UI is refreshed first, then the activity and service playlists are
		// reconciled, then any pending auto-play runs; it needs the service and the playlist
		// together, so whichever arrives later triggers the auto-play.
		this.playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder must be a ServiceBinder; the service taken from serviceRef may be
				// null, which the checks below allow for.
				Audio567246.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio567246.this.serviceBound = true;
				Audio567246.this.updatePlaybackUi();
				if (Audio567246.this.audioService != null && Audio567246.this.isPlayingPlaylist() && Audio567246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					Audio567246.this.startTimeBlink();
				}
				// The playlists are reconciled only when a playlist has already been loaded;
				// otherwise refreshList does the auto-play once PlaylistManagerReceiver delivers
				// one.
				if (Audio567246.this.playlist != null && Audio567246.this.audioService != null) {
					final Playlist servicePlaylist = Audio567246.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds a non-empty playlist that isSamePlaylist
						// reports as this one, the activity adopts the service's instance so both
						// share one object and the adapter shows it. A non-empty service playlist
						// that differs is left untouched.
						if (Audio567246.this.playlist.isSamePlaylist(servicePlaylist)) {
							Audio567246.this.playlist = servicePlaylist;
							Audio567246.this.audioService.startIndex = 0;
							Audio567246.this.audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) Audio567246.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// A null or empty service playlist is replaced by the activity's, with
						// auto-play off, so the play button has something to play.
						Audio567246.this.audioService.setPlaylist(Audio567246.this.playlist);
						Audio567246.this.audioService.startIndex = 0;
						Audio567246.this.audioService.setAutoPlay(false);
					}
					// A requested track wins over autoPlayFirst and clears both requests; for
					// example, an intent with AutoPlayTrack 2 plays track 2 here and leaves
					// autoPlayTrack at -1.
					if (Audio567246.this.autoPlayTrack >= 0) {
						Audio567246.this.playTrack(Audio567246.this.autoPlayTrack);
						Audio567246.this.autoPlayTrack = -1;
						Audio567246.this.autoPlayFirst = false;
					}
					else if (Audio567246.this.autoPlayFirst) {
						Audio567246.this.playTrack(0);
						Audio567246.this.autoPlayFirst = false;
					}
				}
				// Runs even without a playlist; the icons then come from the stored preferences.
				Audio567246.this.updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				Audio567246.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio567246.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio567246.this.cacheBound = true;
				// switchFile runs before mergeAndDelete, so the merge is done with the shared
				// "audio_cache.dat" already selected.
				Audio567246.this.cacheService.switchFile("audio_cache.dat");
				Audio567246.this.cacheService.mergeAndDelete("Audio567246_cache.dat");
				// With a playlist at hand, its items' cache states are brought in line at once.
				if (Audio567246.this.playlist != null) {
					Audio567246.this.cacheSyncTask = new CacheSyncTask();
					Audio567246.this.cacheSyncTask.activity = Audio567246.this;
					Audio567246.this.cacheSyncTask.execute();
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// The cache service is not cleared here; only the bound flag and the listener are
				// dropped.
				Audio567246.this.cacheBound = false;
				Audio567246.this.cacheListener = null;
			}
		};
		this.timeBlinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (Audio567246.this.currentTimeView != null) {
					// Each tick flips between VISIBLE and INVISIBLE. INVISIBLE keeps the
					// view's space, so the layout does not jump while it blinks.
					Audio567246.this.currentTimeView.setVisibility(Audio567246.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
					Audio567246.this.timeVisible = !Audio567246.this.timeVisible;
				}
			}
		});
		// Reads the position from the service. -1 means the service has none, and the time then
		// shows 0:00.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio567246.this.audioService != null) {
					if (Audio567246.this.seekBar != null) {
						final int currentPosition = Audio567246.this.audioService.getCurrentPosition();
						if (currentPosition != -1) {
							Audio567246.this.seekBar.setProgress(currentPosition);
							Audio567246.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
						}
						else {
							Audio567246.this.seekBar.setProgress(currentPosition);
							Audio567246.this.setCurrentTimeText("0:00");
						}
						// It reposts only while the service plays, so it stops on its own after a
						// pause or stop; updatePlaybackUi starts it again.
						if (Audio567246.this.audioService.isPlaying()) {
							Audio567246.this.seekBar.postDelayed(Audio567246.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for a track: title, then artist, album and year in parentheses, then
	 * the URL for remote items. For example, title "Song", artist "A", year "1999", remote URL u
	 * gives "Song (A, 1999) u". With no title only the URL is used; a non-empty result is
	 * passed through the listening_to format.
	 */
	private String describeNowPlaying(final AudioItem audioItem) {
		// The result starts empty, so a null item yields "" and the callers fall back to a share
		// text with the app name.
		String text = "";
		if (audioItem != null) {
			String title;
			if ((title = audioItem.title) != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Only the parts present go into the parentheses, joined by ", "; for example,
				// title "Song" with only album "B" gives "Song (B)", and with artist "A" and album
				// "B" gives "Song (A, B)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;
				// Only remote items carry their URL, so a local track with a title shares just the
				// title text.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						text = title + " ";
					}
					text += audioItem.url;
				}
			}
			else {
				// With no title, a non-empty URL is the whole text; with neither, the result stays
				// "" and is not formatted.
				final String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
	}

	/**
	 * The request codes mean 1 = ringtone, 2 = notification, 3 = alarm. They map to ringtone types
	 * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The code and track index are stored
	 * first, so the permission callbacks can finish the job later.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Storage permission is checked first; when it is already granted the ringtone is set at
		// once and the pending state is cleared without any dialog.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user sees it first, and only
			// OK asks for the permission, under the stored request code, so
			// onRequestPermissionsResult gets the same 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Any answer other than positive drops the pending request, so a stale index is
						// never used later.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio567246.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio567246.this.pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio567246.this.pendingPermissionRequest = -1;
								Audio567246.this.pendingTrackIndex = -1;
								break;
							}
							default: {
								Audio567246.this.pendingPermissionRequest = -1;
								Audio567246.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio567246.this.pendingPermissionRequest = -1;
						Audio567246.this.pendingTrackIndex = -1;
					}
				});
			}
			else {
				// Without a rationale the permission is asked for at once;
				// onRequestPermissionsResult reads pendingTrackIndex and clears the pending state
				// afterwards.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		}
		else {
			// A code other than 1, 2 or 3 does nothing here but still clears the pending state
			// below.
			switch (requestCode) {
				case 1: {
					this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAgeMillis
	 * milliseconds. Its result comes back as a PlaylistManagerReceiver broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.selvario.kou.adam.Audio567246.PlaylistManager.action.LOAD", null, this, Audio567246_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567246_playlist.json");
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	// Fills the track info fields for a live stream from its server metadata.
	private void fillStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		String shoutcast;
		// StreamMetadata.empty() is compared by reference, so only that exact instance or null
		// counts as having no metadata; then only the item title is shown and the server section
		// stays empty.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String separator = System.getProperty("line.separator");
			// The song title from the server goes under the item title after two line separators;
			// item "Radio" with song "X" gives "Radio", a blank line, then "X".
			this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// A non-zero status counts as online; the five lines are status, current and unique
			// listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(separator)
					.append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(separator)
					.append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		// Streams supply no artist, album or year, so those fields are cleared and their sections
		// stay hidden in dialog 2.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * May be called from a metadata task's callback thread, so the dialog work is posted to
	 * uiHandler; infoTask and pendingItem are cleared at once, so a recreation in between does not
	 * start the lookup again.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog 3 is removed before dialog 2 is shown, so only the
					// result remains on screen.
					Audio567246.this.removeDialog(3);
					Audio567246.this.fillStreamTrackInfo(item, metadata);
					Audio567246.this.trackInfoScrollY = 0;
					Audio567246.this.showingTrackInfo = true;
					Audio567246.this.showDialog(2);
					Audio567246.this.isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	void clearTrackInfoDisplay() {
		// onPrepareDialog hides every section whose field is empty, and an empty title becomes the
		// track_has_no_title text.
		this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = this.trackInfoShoutcast = this.trackInfoDescription = "";
	}

	// Nothing to do here: onPrepareDialog(2) fills the dialog from the fields when showDialog(2) runs.
	void updateTrackInfoDisplay() {
	}

	void prepareTrackInfoDialog() {
		// Sets the next dialog 2 to open scrolled to the top.
		this.trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE tints the icon with the accent color and keeps the current drawable; SEQUENTIAL and
	 * any other value show the plain shuffle icon in the secondary color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity playlist is set and shuffled first. The service's playlist is shuffled only
	 * when there is no activity playlist or its order differs from the activity's, so a playlist
	 * shared by both (see onServiceConnected) is not shuffled twice. The mode is stored as its
	 * enum name under "PLAYLIST_MODE", which getShuffleMode parses back.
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
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference synchronously, so a getShuffleMode call right after
				// reads the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * accent color, ALL_TRACKS the plain icon in the accent color; any other value is treated like
	 * OFF.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service, the playlist, the icon and the "REPEAT_MODE" preference in that order;
	 * the options menu passes a null message so no toast is shown.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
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
	 * OK and Cancel share one listener, which tells them apart by the which argument; a cancel
	 * through back or an outside touch goes to the cancel listener.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Pause is shown only while playing and only when the service plays this activity's
		// playlist; otherwise play is shown, so exactly one of the two is visible whenever both
		// views exist.
		final boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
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
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(final String key) {
		// False without a bound cache service or for a null or empty key; otherwise the key is
		// resolved through getFilePath and the file checked on disk. CacheSyncTask calls it off
		// the main thread.
		return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getFilePath(key)).exists();
	}

	// True unless the URL is the last one whose metadata could not be read.
	private boolean isDifferentFromLastBad(final String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	/**
	 * Asks the user to grant the write-settings permission. OK opens the system screen for this
	 * package with request code 50, and onActivityResult continues with the stored code and index;
	 * any other answer clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio567246.this.pendingPermissionRequest = -1;
						Audio567246.this.pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.selvario.kou.adam"));
						Audio567246.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio567246.this.pendingPermissionRequest = -1;
						Audio567246.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio567246.this.pendingPermissionRequest = -1;
				Audio567246.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands the loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Nothing is handed over without a bound service or a new playlist.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds the activity's own instance, the current-track
				// matching is skipped and only the playback state is copied over.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					// A service playlist that is a different playlist is left in place, and the
					// new one is not handed over at all.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept only if its item matches the item the
					// service is playing; otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URL. For example, a track at URL U
					// playing as index 4 in the old list, and found at index 6 in the new one,
					// makes 6 the new current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// A lookup that failed (-1) leaves the new playlist's own current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the rows of the new list show whether the
				// current track is playing or paused.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, in which case the new one is handed
			// over as it is.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(final String message) {
		// Empty or null messages are ignored; the single Toast is created on first use and reused.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means the accent color comes from the toolbar theme's text color; if no toolbar theme is
	 * set the accent keeps its previous value. The secondary color is derived from the accent
	 * through the theme, or equals the accent without a theme; play, pause, prev, next, title and
	 * both times get the accent, shuffle and repeat the secondary.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRes));
				this.accentColor = color;
			}
		}
		else {
			this.accentColor = color;
		}
		this.secondaryColor = this.accentColor;
		final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeRes), this.accentColor);
		}
		final ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}
		final TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.accentColor);
		}
		final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	/**
	 * The checks run in order: external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a TYPE_RINGTONE needs a phone radio. The first check
	 * that fails shows its toast and stops.
	 */
	private void setRingtone(final int index, final int type) {
		// The checks stop at the first failure with a toast naming the ringtone type, so
		// getRingtoneTypeName must get one of the three types here.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The file work is done by SetRingtoneService, which gets the item, the
					// playlist folder and the type; its outcome comes back as a broadcast to
					// SetRingtoneReceiver.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(final String text) {
		// Looked up lazily and skipped when the layout has no such view.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current index on the activity's playlist even when nothing plays afterwards;
	 * playback starts only if the adapter has an item at that index and the service is bound.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			// The PLAY intent carries the track index; the playlist was handed over just before,
			// so the service plays that index of this playlist.
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi take the title from
			// the service, since its test treats a null view as a stale title.
			this.trackTitleView = null;
			// Without a connection the same intent is bound, and onServiceConnected refreshes the
			// UI once the service arrives.
			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(final String text) {
		// Looked up lazily; missing views are skipped.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int res;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					res = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					res = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			res = R.string.alarm_sound;
		}
		return this.getString(res);
	}

	private void setTrackTitle(final String title) {
		// statusText is set even when the view is missing, so saved state and the no_track
		// comparisons see the latest text.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes an empty playlist with the same key, id, source and modes as the one built in
	 * onCreate through setCurrentPlaylist before the EXPAND intent starts, then passes the four
	 * track resource arrays and the file name. With SAVE_AFTER_EXPANDING the manager also saves
	 * the result; PLAYLIST_EXPANDED or ERROR stops the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.selvario.kou.adam.Audio567246.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio567246_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio567246/playlist_1007353_841869_567246";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio567246_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567246_track_files);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567246_track_titles);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567246_track_descriptions);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567246_track_types);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567246_playlist.json");
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	private void refreshList() {
		if (this.trackInfoWaitsForPlaylist) {
			// dialog 3 was restored before the playlist: prepared again, it starts the lookup
			this.removeDialog(3);
			this.showDialog(3);
		}
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is built once with this activity as click and context menu listener; later
		// calls only swap its playlist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio567246));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// The scroll position comes from "listIndex", which savePlaybackState writes in onPause
		// and before a refresh.
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play runs only when the service is preparing, or paused on a different playlist; a
		// service busy with other audio is not interrupted. For example, AutoPlayTrack 3 with the
		// service paused on another playlist plays track 3, while the request is dropped if that
		// playlist is playing.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameAs)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				if (!this.autoPlayFirst) {
					return;
				}
				final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameAs)) {
					this.playTrack(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file holding the shuffle and repeat modes, unlike getPreferences,
		// which is private to this activity class and holds the list position and player state.
		return this.getSharedPreferences("com.selvario.kou.adam.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences preferences = this.getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		// With preferences present the stored name wins, defaulting to OFF; the playlist and the
		// service are asked only when preferences are null. An unknown stored name makes valueOf
		// throw IllegalArgumentException.
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences preferences = this.getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		// Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the
		// playlist, then the service.
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaybackState() {
		// Without a layout manager nothing can be read, so nothing is saved.
		if (this.layoutManager == null) {
			return;
		}
		int index;
		// The first fully visible row, or 0 when none is fully visible, is the position
		// refreshList scrolls back to.
		if ((index = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
			index = 0;
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playerState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// Most UI updates and the service broadcasts act only while this holds, so a service
		// playing another screen's playlist does not drive this screen's controls.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the
	 * ringtone option.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpinner() {
		// Without the menu item, the request is only remembered; onCreateOptionsMenu starts the
		// spinner once the item exists.
		boolean startProgressWhenReady = true;
		if (this.refreshItem != null) {
			startProgressWhenReady = false;
			MenuItemCompat.expandActionView(this.refreshItem);
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}

	/**
	 * Sets the seek bar to 0 and the time to 0:00, looking the seek bar up if it is not cached.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private void stopRefreshSpinner() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// Also clears the pending request, so a menu built later does not start the spinner again.
		this.startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Looked up on every call, so the listener below is attached to the seek bar of the
		// current layout.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The enabled branch needs a bound service playing this playlist; every other case
			// falls through to the reset below.
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title replaces the shown one only when the view is not cached,
					// there is no status text, or the status is no_track, so texts set by
					// broadcasts are not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}
					final int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTimeText(positionText);
					final int duration = this.audioService.getDuration();
					// A duration of -1 shows 0:00, the same as an unknown position.
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						// Only user drags seek; the updater's and the broadcasts' own setProgress
						// calls report fromUser false and so do not seek the player back.
						if (fromUser && Audio567246.this.audioService != null) {
							if (Audio567246.this.isPlayingPlaylist()) {
								Audio567246.this.audioService.seekTo(progress);
							}
							Audio567246.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// The reset also stops any blinking and redraws the rows; recyclerView is set in
			// onCreate, so it exists here.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.resetTimeBlink();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// The playlist is published through setCurrentPlaylist before the SAVE intent starts, so
		// the manager writes this instance to the JSON file.
		final Intent intent = new Intent("com.selvario.kou.adam.Audio567246.PlaylistManager.action.SAVE", null, this,
				Audio567246_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567246_playlist.json");
		Audio567246_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startTimeBlink() {
		// The blinker exists from the constructor on, so the check only guards against a cleared
		// field.
		if (this.timeBlinker != null) {
			this.timeBlinker.start();
		}
	}

	private void resetTimeBlink() {
		// Only acts while the time view is cached; it forces the view visible because the blinker
		// may have stopped on an invisible tick.
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		// Both icons follow the stored modes, which fall back to the playlist or the service only
		// without preferences.
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	@Override
	public final void onTrackClick(final int index) {
		// A negative index, as RecyclerView reports for a row without a position, is ignored.
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		// Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm,
		// 4 share) and the track position as its item id, which onContextItemSelected reads back.
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, matching the check in setRingtone.
		if (this.showRingtoneMenu && this.hasPhoneService()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.showNotificationMenu) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.showAlarmMenu) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.showShareMenu) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio567246_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		// Decided by the shared checker for the "material" style.
		return Audio567246.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the code requestWriteSettingsPermission used. If the grant is now present, the
		// stored request goes on to the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		// Each control id maps to an action; a null view is ignored.
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			// Play hands the playlist over and asks the service to play the playlist's current
			// index, or 0 without a playlist, with player type 0.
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
				getAnalyticsEventName();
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
			// When the service plays this playlist it moves the track itself; otherwise only the
			// selection in the activity's playlist moves and the rows are redrawn.
			if (this.isPlayingPlaylist()) {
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
			if (this.isPlayingPlaylist()) {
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
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
			final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (this.getRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The group id selects the action and the item id carries the track position; an item id
		// of -1 goes to the base class.
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 15:
			// Groups 14 and 15 both play the chosen track.
			case 14: {
				this.playTrack(itemId);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					boolean canPause;
					// Pause (16) and stop (17) reach the service only when it plays this playlist
					// and isPlayable accepts the chosen index; otherwise nothing happens.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
						canPause = true;
					}
					else {
						canPause = false;
					}
					if (canPause) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					boolean canStop;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
						canStop = true;
					}
					else {
						canStop = false;
					}
					if (canStop) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
			}
			case 11: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem selectedItem = this.playlist.getItem(itemId);
				// Group 11 downloads a cacheable, non-live track and then plays it; live streams
				// and items that cannot be cached are skipped.
				if (selectedItem != null && selectedItem.isCacheable()) {
					if (selectedItem.trackType.isLive()) {
						break;
					}
					// A fresh request code per PendingIntent keeps the system from handing back an
					// earlier PendingIntent with the same code and an equal intent in place of
					// this one.
					final int requestCode = IdGenerator.nextId();
					final Playlist playlist = this.playlist;
					final String title = selectedItem.title;
					final Intent intent = new Intent("com.selvario.kou.adam.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						intent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", playlist.id);
					}
					intent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX", Audio567246_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.selvario.kou.adam.extra.TITLE", title);
					}
					// A PendingIntent for loading the saved playlist file goes along as
					// PLAYLIST_LOAD_INTENT, together with the playlist id and the manager prefix.
					final Intent loadIntent = Audio567246_PlaylistManager.createLoadIntent(this, "Audio567246_playlist.json");
					intent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (playPendingIntent != null) {
						// A bound cache service gets the download directly with the play
						// PendingIntent; otherwise a DOWNLOAD intent starts the service with
						// AUTOPLAY true and the same PendingIntent.
						if (this.cacheService != null) {
							this.cacheService.download(selectedItem.url, false, true, playPendingIntent);
						}
						else {
							final Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
							downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", playPendingIntent);
							this.startService(downloadIntent);
						}
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						break;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				break;
			}
			case 13: {
				// Group 13 cancels a download, and only through a bound cache service.
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						this.cacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			}
			case 12: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem selectedItem = this.playlist.getItem(itemId);
				// Group 12 downloads without playing, directly or through a DOWNLOAD intent with
				// AUTOPLAY false, following the same rule as group 11.
				if (selectedItem != null && selectedItem.isCacheable()) {
					if (selectedItem.trackType.isLive()) {
						break;
					}
					if (this.cacheService != null) {
						this.cacheService.downloadItem(selectedItem.url);
						break;
					}
					final Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
					downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
				}
				break;
			}
			case 19: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem selectedItem = this.playlist.getItem(itemId);
				// Group 19 deletes the downloaded file, directly or through a DELETE intent when
				// the cache service is not bound.
				if (selectedItem != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteDownload(selectedItem.url);
						break;
					}
					final Intent deleteIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", selectedItem.url);
					this.startService(deleteIntent);
				}
				break;
			}
			// Ringtone, notification and alarm need the write-settings grant first. The storage
			// permission is handled afterwards by setRingtoneWithPermission.
			case 1: {
				if (this.showRingtoneMenu) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(1, itemId);
					}
					else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (this.showNotificationMenu) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(2, itemId);
					}
					else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (this.showAlarmMenu) {
					if (this.canWriteSettings()) {
						this.setRingtoneWithPermission(3, itemId);
					}
					else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if (this.showShareMenu) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null) {
							String shareText;
							// An item that yields no text, with no title and no URL, is shared as
							// the listening_to text with the app name.
							if ((shareText = this.describeNowPlaying(selectedItem)).length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist == null) {
					break;
				}
				final AudioItem selectedItem = this.playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.trackType.isLive();
					// The item is stored before showDialog(3) because onPrepareDialog for 3 reads
					// pendingItem to start the lookup.
					this.pendingItem = selectedItem;
					this.showDialog(3);
				}
				break;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					// Group 18 restarts a track. For the service's current track of this playlist
					// it seeks to 0 and resets the saved progress; for any other track only the
					// saved progress is reset, which needs the cache service. The rows are redrawn
					// only if something changed.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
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
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Steps run in order: controls inflated and wired, the list set up, saved state restored,
		// then the playlist source chosen, because restored values such as showingTrackInfo decide
		// how old a loaded playlist may be.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio567246_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout, so R.id.music_controls still finds the
			// controls later.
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
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (bundle != null) {
			// A restored pendingItem also counts as a pending lookup, so the playlist is then
			// loaded with no age limit.
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadUrl = bundle.getString("LastBad7Html");
			this.pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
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
			// A restored status text is shown at once, before any service broadcast arrives.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the launching intent has no auto-play track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;
		// While the manager is already loading or expanding, nothing new is started; its broadcast
		// will deliver the playlist.
		if (!Audio567246_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567246_track_types, R.array.Audio567246_track_files);
			if (this.playlistExpandable) {
				this.refreshActionNeeded = true;
				// An expandable playlist is loaded if the saved copy is at most one day old; with
				// a track info dialog showing or pending the limit is 0. If it cannot be loaded,
				// PlaylistManagerReceiver falls back to expanding.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A playlist that is not expandable is built here straight from the four resource
				// arrays and shown at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio567246/playlist_1007353_841869_567246";
				final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio567246_track_files,
						R.array.Audio567246_track_titles, R.array.Audio567246_track_descriptions, R.array.Audio567246_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		}
		else {
			// A fresh start works out expandability itself; after recreation the restored values
			// stay.
			if (bundle == null) {
				this.refreshActionNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567246_track_types, R.array.Audio567246_track_files));
			}
			if (Audio567246_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// The volume keys then adjust the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		// -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply other colors
		// later.
		this.applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 3 is the indeterminate "getting track info" progress; cancelling it cancels the
		// running lookup, but only when one exists.
		switch (id) {
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio567246.this.infoTask != null) {
							Audio567246.this.infoTask.cancel(true);
							Audio567246.this.infoTask = null;
							Audio567246.this.pendingItem = null;
							Audio567246.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio567246.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio567246.this.showingTrackInfo = false;
					}
				}).create();
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as a toolbar action with its icon when allowed, and removed from
		// the menu otherwise.
		if (this.showShareAction) {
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
		// The refresh item is kept only when a refresh makes sense, and a spinner that was asked
		// for before the menu existed starts now.
		if (this.refreshActionNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshSpinner();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and references dropped so no callback touches this activity
		// after it is gone.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = true;
		final int itemId = menuItem.getItemId();
		// goto_current_track only shows a toast.
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.refresh) {
			// The list position is saved before expanding, so refreshList can restore it once the
			// new playlist arrives.
			this.savePlaybackState();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.repeat_mode_all) {
			// The repeat entries act only with a playlist; otherwise the base class gets the item.
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
		}
		else if (itemId == R.id.share) {
			String shareText = "";
			// Share prefers the service's track title unless it is the no_track text, adding the
			// URL for remote items; without a track in the service, the playlist's current item is
			// described; with neither, the app name is used.
			if (this.audioService != null && this.audioService.hasTrack()) {
				final String trackTitle = this.audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, trackTitle);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.url;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.describeNowPlaying(this.playlist.getCurrentItem());
			}
			final String text = shareText.length() == 0
					? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : shareText;
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
		}
		else if (itemId == R.id.shuffle_mode_off) {
			// handled stays false after the mode changes, so the base class also receives the
			// shuffle items.
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (itemId == R.id.shuffle_mode_on) {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (itemId == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else {
			handled = false;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state each time the screen leaves the foreground.
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup that will
		// replace it with dialog 2.
		switch (id) {
			case 2: {
				// Each section's heading, divider and text are shown or hidden together, depending
				// on whether its field is non-empty.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String trackTitle;
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							trackTitle = this.trackInfoTitle;
						}
						else {
							trackTitle = this.getString(R.string.track_has_no_title);
						}
						titleText.setText(trackTitle);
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
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the description has not been laid
								// out yet when the dialog is being prepared.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio567246.this.trackInfoScrollY);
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
				}
				break;
			}
			case 3: {
				final AudioItem item = this.pendingItem;
				// A live stream gets server metadata, unless its URL failed last time, in which
				// case empty metadata is shown without a request.
				if (item != null) {
					if (item.trackType.isLive()) {
						if (this.isDifferentFromLastBad(item.url)) {
							this.pendingItem = item;
							final MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.MetadataFetchTaskListener() {
								@Override
								public final void onMetadataFetchTaskCancelled(final String url) {
									Audio567246.this.infoTask = null;
									Audio567246.this.pendingItem = null;
									if (Audio567246.this.uiHandler != null) {
										Audio567246.this.uiHandler.post(new Runnable() {
											@Override
											public final void run() {
												Audio567246.this.removeDialog(3);
											}
										});
									}
								}

								@Override
								public final void onMetadataFetchTaskError(final String url) {
									// The failing URL is remembered so the next request for this
									// stream skips the fetch.
									Audio567246.this.lastBadUrl = url;
									Audio567246.this.showTrackInfo(item, StreamMetadata.empty());
								}

								@Override
								public final void onMetadataFetchTaskFinished(final StreamMetadata streamMetadata, final String url) {
									// Null or empty metadata marks the URL as bad; real metadata
									// clears the mark, so a later request fetches again.
									if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
										Audio567246.this.lastBadUrl = url;
									}
									else {
										Audio567246.this.lastBadUrl = null;
									}
									Audio567246.this.showTrackInfo(item, streamMetadata);
								}
							});
							this.infoTask = fetchTask;
							fetchTask.execute(new String[] { item.url });
							return;
						}
						this.showTrackInfo(item, StreamMetadata.empty());
						return;
					}
					this.pendingItem = item;
					// One listener serves both the asset and the remote lookup: success shows
					// title, artist, album, year and description in dialog 2, an error shows the
					// fallback, and a cancel only removes dialog 3.
					final MetadataTask.MetadataTaskListener metadataTaskListener = new MetadataTask.MetadataTaskListener() {
						@Override
						public final void onMetadataTaskCancelled(final String url) {
							Audio567246.this.infoTask = null;
							Audio567246.this.pendingItem = null;
							if (Audio567246.this.uiHandler != null) {
								Audio567246.this.uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio567246.this.removeDialog(3);
									}
								});
							}
						}

						@Override
						public final void onMetadataTaskError(final String url) {
							Audio567246.this.infoTask = null;
							Audio567246.this.pendingItem = null;
							if (Audio567246.this.uiHandler != null) {
								Audio567246.this.uiHandler.post(new Audio567246_TrackInfoFallback(Audio567246.this, item));
							}
						}

						@Override
						public final void onMetadataTaskFinished(final TrackInfo trackMetadata, final String url) {
							Audio567246.this.infoTask = null;
							Audio567246.this.pendingItem = null;
							if (Audio567246.this.uiHandler != null) {
								Audio567246.this.uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio567246.this.removeDialog(3);
										Audio567246.this.trackInfoTitle = item.title;
										// Missing metadata leaves artist, album and year empty,
										// which hides their sections.
										Audio567246.this.trackInfoArtist = trackMetadata != null ? trackMetadata.artist : "";
										Audio567246.this.trackInfoAlbum = trackMetadata != null ? trackMetadata.album : "";
										Audio567246.this.trackInfoYear = trackMetadata != null ? trackMetadata.year : "";
										Audio567246.this.trackInfoShoutcast = "";
										Audio567246.this.trackInfoDescription = item.description;
										Audio567246.this.trackInfoScrollY = 0;
										Audio567246.this.showingTrackInfo = true;
										Audio567246.this.showDialog(2);
									}
								});
							}
						}
					};
					// Asset tracks are read from the app's assets, under the playlist folder when
					// one is set. If the file cannot be opened, the title and description are
					// shown.
					if (item.isAsset()) {
						this.trackInfoWaitsForPlaylist = this.playlist == null;
						if (this.trackInfoWaitsForPlaylist) {
							return;
						}
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataTaskListener);
						this.infoTask = assetTask;
						try {
							final String url = item.url;
							final String folder = this.playlist.folder;
							// The folder is prefixed when set; for example, folder "music" and URL
							// "a.mp3" give "music/a.mp3", and an empty folder gives "a.mp3".
							final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
							return;
						}
						catch (IOException ex) {
							ex.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Audio567246_TrackInfoFallback(this, item));
							}
							return;
						}
					}
					// Other tracks are looked up from their URL by a remote task.
					final RemoteInfoTask remoteTask = new RemoteInfoTask(metadataTaskListener);
					this.infoTask = remoteTask;
					remoteTask.execute(new String[] { item.url });
					return;
				}
				// Without a pending item there is nothing to look up, so the progress dialog is
				// removed in a posted runnable, after showDialog has returned.
				if (this.uiHandler != null) {
					this.uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							Audio567246.this.removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem;
				// Marks the radio entry that matches the current shuffle mode.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				// Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
				switch (this.getRepeatMode()) {
					default: {
						checkedId = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The codes map as in setRingtoneWithPermission: 3 means TYPE_ALARM. Only a first result
		// of PERMISSION_GRANTED runs the action, and the pending state is cleared in every case.
		switch (requestCode) {
			case 1: {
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
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart, going by the manager's saved
		// status: an expanded one is expanded again, and a saved one is loaded if at most one day
		// old. Any other status starts nothing.
		if (!this.playlistExpandable) {
			return;
		}
		AdManager.resume();
		final PlaylistStatus status = Audio567246_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			this.expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED) {
			this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The keys mirror the ones onCreate reads back.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read only while dialog 2 is showing; otherwise no
		// TrackInfoScrollY is written, and onCreate reads 0.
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
		bundle.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again each time the screen starts.
		this.playbackType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound with the START action unless already bound or on its way;
		// the cache service is bound on every start, which pairs with the unbind in every onStop.
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			final Intent intent = new Intent("com.selvario.kou.adam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		this.bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class),
				this.cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered with the local broadcast manager only if it is not already,
		// and all are unregistered in onStop.
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selvario.kou.adam.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.broadcastManager.registerReceiver(this.audioReceiver = new AudioServiceReceiver(), intentFilter);
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.broadcastManager.registerReceiver(this.ringtoneReceiver = new Audio567246.SetRingtoneReceiver(), intentFilter);
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.broadcastManager.registerReceiver(this.playlistReceiver = new Audio567246.PlaylistManagerReceiver(), intentFilter);
		}
		// The service may not be connected yet, so the controls may show the reset state until
		// onServiceConnected refreshes them.
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio567246_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding also happens while the bind is pending or after a disconnect. bindPending is
		// cleared too, so the next onStart binds again.
		if (this.serviceBound || this.bindPending) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindPending = false;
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
		// The cached views are dropped so the next start looks them up again; the spinner is
		// stopped because its menu item may not survive.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		// -1 means no toolbar color. The accent color is still applied from textColor, where -1 again
		// falls back to the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The base activity calls this to set the audio_main layout.
		this.setContentView(R.layout.audio_main);
	}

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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean loaded = "com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean attachToService = true;
			if (loaded) {
				if (Audio567246.this.audioService == null
						|| Audio567246.this.audioService.getPlaylist() != null && !Audio567246.this.audioService.getPlaylist().isSamePlaylist(Audio567246.this.playlist)) {
					attachToService = false;
				}
				// The stored repeat and shuffle modes override whatever the loaded playlist
				// carried.
				final Playlist.RepeatMode repeatMode = Audio567246.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio567246.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio567246_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio567246.this.playlist = loadedPlaylist;
					Audio567246.this.playlist.repeatMode = repeatMode;
					Audio567246.this.playlist.shuffleMode = shuffleMode;
					Audio567246.this.syncServicePlaylist(Audio567246.this.playlist);
					Audio567246.this.refreshList();
					Audio567246.this.updateModeIcons();
					// The loaded playlist is written back through savePlaylist once the list and
					// icons are updated.
					Audio567246.this.savePlaylist();
					if (attachToService) {
						Audio567246.this.audioService.setPlaylist(Audio567246.this.playlist);
						Audio567246.this.audioService.startIndex = 0;
					}
					Audio567246.this.updatePlaybackUi();
					if (Audio567246.this.audioService != null && Audio567246.this.isPlayingPlaylist()
							&& Audio567246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio567246.this.startTimeBlink();
					}
				}
				return;
			}
			if ("com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is expanded from the resource arrays
				// instead.
				Audio567246.this.expandPlaylist();
				return;
			}
			if ("com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio567246.this.audioService == null
						|| Audio567246.this.audioService.getPlaylist() != null && !Audio567246.this.audioService.getPlaylist().isSamePlaylist(Audio567246.this.playlist)) {
					attachToService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio567246.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio567246.this.getShuffleMode();
				// Same steps as a load, but without saving here, since the expand request already
				// asked the manager to save; the spinner stops even when no playlist came back.
				final Playlist expandedPlaylist = Audio567246_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio567246.this.playlist = expandedPlaylist;
					Audio567246.this.playlist.repeatMode = repeatMode;
					Audio567246.this.playlist.shuffleMode = shuffleMode;
					Audio567246.this.syncServicePlaylist(Audio567246.this.playlist);
					Audio567246.this.refreshList();
					Audio567246.this.updateModeIcons();
					if (attachToService) {
						Audio567246.this.audioService.setPlaylist(Audio567246.this.playlist);
						Audio567246.this.audioService.startIndex = 0;
					}
				}
				Audio567246.this.stopRefreshSpinner();
				return;
			}
			if (!"com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selvario.kou.adam.Audio567246.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error stops the spinner; save and load errors change nothing
				// on screen.
				final String statusName = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio567246.this.stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored while the service is not playing this activity's
			// playlist.
			if (!Audio567246.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
				intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button at position 0; Stopped resets
				// the bar and blanks the title unless it is the no_track text; Playing does a full
				// refresh; Paused starts the time blink.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (Audio567246.this.audioService != null) {
							Audio567246.this.setTrackTitle(Audio567246.this.audioService.getTrackTitle());
						}
						Audio567246.this.updatePlayPauseButtons(true);
						Audio567246.this.resetTimeBlink();
						if (Audio567246.this.seekBar != null) {
							Audio567246.this.seekBar.setProgress(0);
						}
						Audio567246.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						Audio567246.this.resetSeekBar();
						Audio567246.this.updatePlayPauseButtons(false);
						Audio567246.this.resetTimeBlink();
						if (Audio567246.this.statusText != null
								&& !Audio567246.this.statusText.equals(Audio567246.this.getString(R.string.no_track))) {
							Audio567246.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio567246.this.updatePlaybackUi();
						Audio567246.this.updatePlayPauseButtons(true);
						Audio567246.this.resetTimeBlink();
						break;
					}
					case Paused: {
						Audio567246.this.updatePlayPauseButtons(false);
						Audio567246.this.startTimeBlink();
						break;
					}
					default: {
						break;
					}
				}
				// The rows are redrawn after every state change, so each row can show its track's
				// state.
				final RecyclerView.Adapter adapter = Audio567246.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio567246.this.seekBar != null) {
					// A missing position extra counts as 0.
					final int position = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);
					Audio567246.this.seekBar.setProgress(position);
					Audio567246.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; once the service has stopped, a new text blanks
				// the title unless the title already is no_track.
				if (text == null || text.length() == 0) {
					text = Audio567246.this.getString(R.string.no_track);
				}
				else if (Audio567246.this.audioService != null && Audio567246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& Audio567246.this.statusText != null && !Audio567246.this.statusText.equals(Audio567246.this.getString(R.string.no_track))) {
					text = "";
				}
				Audio567246.this.setTrackTitle(text);
				return;
			}
			if (!"com.selvario.kou.adam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selvario.kou.adam.broadcast.ERROR".equals(action)) {
				// Error broadcasts put their message in the title line.
				final String message = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio567246.this.setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; the background thread reads the activity's playlist
		 * and services through it.
		 */
		Audio567246 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.cacheService != null) {
				final boolean storageAvailable = NetworkState.isStorageAvailable();
				final boolean downloadAllowed = NetworkState.canDownload();
				if (this.activity.audioService != null) {
					final boolean sameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item; sameAs being false already keeps the status-setting block
					// below from running for any item.
					final AudioItem current = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.url;
							final boolean isCurrent = item.matches(current);
							if (this.activity.cacheService.isTracked(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									// A track marked cached whose file is gone, or whose storage
									// is unavailable, loses its downloaded mark.
									if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
										this.activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
										this.activity.cacheService.setDownloaded(url, true);
									}
									else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// A QUEUED download is started again when downloading is allowed,
								// but only for cacheable, non-live items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLive()) {
										this.activity.cacheService.downloadItem(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (sameAs && isCurrent) {
								CacheItem.CacheState playState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									}
									else {
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// status.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setStatus(url, playState);
								changed = true;
							}
						}
					}
				}
				else {
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.url;
							if (this.activity.cacheService.isTracked(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									// The same file checks as above, without any playback status
									// changes.
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									this.activity.cacheService.setDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
										this.activity.cacheService.setDownloaded(url, true);
									}
									else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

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
