package com.selvario.kou.adam;

import android.Manifest;
import android.app.Activity;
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
import android.content.SharedPreferences.Editor;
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

import com.selvario.kou.adam.CacheItem.CacheState;
import com.selvario.kou.adam.Playlist.AdvanceReason;
import com.selvario.kou.adam.Playlist.RepeatMode;
import com.selvario.kou.adam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's listener for row taps
 * and context menus, so row taps reach playTrack and long presses reach onCreateTrackContextMenu
 * and onContextItemSelected.
 */
public class Audio567231 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
   private LocalBroadcastManager localBroadcastManager;

   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;

   /**
    * Starting tints for controls and icons; applyThemeColors replaces both from the toolbar theme
    * in onCreate and again from onToolbarSwatchReady.
    */
   private int accentColor = 0xDFFFFFFF;
   private int iconTint = 0xDFFFFFFF;
   private int toolbarColor;

   /**
    * The running lookup for the track info dialog. The dialog's cancel listener and onDestroy
    * cancel it, and showTrackInfo and the task callbacks set it back to null.
    */
   MetadataTask trackInfoTask;
   /**
    * Item whose info is being fetched. onSaveInstanceState saves it as a parcelable, and onCreate
    * restores it, so that showing dialog 3 again after recreation restarts the lookup for the same
    * track.
    */
   AudioItem pendingTrackItem;
   /** Dialog 3 was restored before the playlist was loaded; the lookup starts once it is. */
   private boolean trackInfoWaitsForPlaylist;
   private View trackInfoView;

   /**
    * True while the track info dialog (id 2) is meant to be open. It is cleared by the dialog's OK
    * button or by cancel, and is saved and restored so onPrepareDialog can refill the dialog after
    * rotation.
    */
   boolean showingTrackInfo;
   private Toast toast = null;

   /**
    * Vertical scroll offset of the info dialog's scroll view. It is read from the live view on
    * save, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info
    * is shown.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Live-stream URL for which the metadata query is skipped: isDifferentFromLastBad returns false
    * for it, and onPrepareDialog then shows the info without stream metadata. It survives
    * recreation through the bundle.
    */
   volatile String lastBadUrl;

   /**
    * Resource id of the app name; -1 until onCreate resolves it. It supplies the fallback share
    * text when nothing is playing.
    */
   int appLabelId = -1;

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Mirror of the title text. It is kept even while titleView is null, so saved state and the
    * comparisons with the no_track string see the latest value.
    */
   private String statusText;
   /**
    * Whether the refresh menu item stays in the options menu. It is true only for expandable
    * playlists and is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Records a request to show refresh progress that arrived before the options menu existed;
    * onCreateOptionsMenu applies it once refreshMenuItem is found.
    */
   private boolean refreshProgressVisible;
   private MenuItem refreshMenuItem;

   private int displayRotation = -1;

   private boolean playlistExpandable;

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   private boolean retainingInstance;
   private Playlist playlist;

   private AudioCacheListener cacheListener;
   /**
    * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, where -1 means none.
    * Whichever of onServiceConnected or refreshPlaylistView first runs with both a playlist and a
    * bound service consumes it and resets it to -1.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;

   /**
    * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position, held across the
    * permission dialogs and the system settings screen; -1 means nothing is pending. Both are
    * cleared together on every exit path.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;

   private static boolean enabled = true;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * bindRequested is set before bindService returns, so onStart does not bind a second time
    * before the connection arrives. onStop unbinds when either flag is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private boolean cacheConnected;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private PlaylistCacheTask cacheTask;

   private boolean blinkVisible = false;

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder carries a reference whose get() result is null-checked below before any use.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         refreshPlaybackUi();

         // Restores the blinking time display when the activity returns to a paused track of its
         // own playlist.
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
         }

         // Reconciles playlists. If the service has none, it receives this one. If it holds the
         // same playlist, this activity adopts the service's instance so that the current index
         // and state are shared. A different playlist is left alone.
         if (Audio567231.this.playlist != null && audioService != null) {
            Playlist service = audioService.getPlaylist();
            if (service == null || service.size() == 0) {
               audioService.setPlaylist(Audio567231.this.playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            } else if (Audio567231.this.playlist.isSamePlaylist(service)) {
               Audio567231.this.playlist = service;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter)Audio567231.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(service);
               }
            }

            // Handles the case where the playlist was ready before the bind completed, so
            // refreshPlaylistView could not start playback yet. An explicit track index takes
            // precedence over the plain pending flag, which starts at index 0.
            if (Audio567231.this.autoPlayTrack >= 0) {
               Audio567231.this.playTrack(Audio567231.this.autoPlayTrack);
               Audio567231.this.autoPlayTrack = -1;
               Audio567231.this.autoPlayPending = false;
            } else if (Audio567231.this.autoPlayPending) {
               Audio567231.this.playTrack(0);
               Audio567231.this.autoPlayPending = false;
            }
         }

         Audio567231.this.updateShuffleIcon(Audio567231.this.getShuffleMode());
         Audio567231.this.updateRepeatIcon(Audio567231.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheConnected = true;
         // The file switch is issued before mergeAndDelete is given the other file name, and that
         // order is kept here.
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio567231_cache.dat");
         // With a playlist at hand, its items' cache states are brought in line with the files
         // and the player.
         if (Audio567231.this.playlist != null) {
            // Held in a field so onStop can cancel the scan when the activity leaves the screen.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio567231.this;
            cacheTask.execute();
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheConnected = false;
         // The cache listener belongs to the connection, so it is dropped along with it.
         cacheListener = null;
      }
   };

   // Toggles the current time display while playback is paused
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         // Each tick flips the current-time label between visible and invisible; stopBlinking
         // forces it back to visible.
         if (Audio567231.this.currentTimeView != null) {
            int vis;
            if (Audio567231.this.blinkVisible) {
               vis = View.VISIBLE;
            } else {
               vis = View.INVISIBLE;
            }

            Audio567231.this.currentTimeView.setVisibility(vis);
            Audio567231.this.blinkVisible = !Audio567231.this.blinkVisible;
         }
      }
   });

   /**
    * Created with the activity, so runnables posted from task callbacks run on the main thread,
    * where dialogs can be shown and removed.
    */
   private final Handler mainHandler = new Handler();

   /**
    * Rearms itself every 1000 ms through the seek bar only while the service reports playing, so
    * it stops by itself after a pause or stop. A position of -1 means the service has none and is
    * shown as 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audio567231.this.audioService != null) {
            if (Audio567231.this.seekBar == null) {
               return;
            }
            int position = Audio567231.this.audioService.getCurrentPosition();
            if (position != -1) {
               Audio567231.this.seekBar.setProgress(position);
               Audio567231.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               Audio567231.this.seekBar.setProgress(position);
               Audio567231.this.setCurrentTimeText("0:00");
            }

            if (Audio567231.this.audioService.isPlaying()) {
               Audio567231.this.seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds the share text as title followed by the artist, album and year present, in
    * parentheses. For example, title T, album B, no artist and year Y gives "T (B, Y)", and a
    * remote item then gets " " plus its URL. With no title, the URL alone is used. Non-empty text
    * is wrapped in the listening_to string, while empty text is returned as is so that callers can
    * substitute the app name.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            text = title;
            if (hasArtist || hasAlbum || hasYear) {
               StringBuilder builder = new StringBuilder();
               builder.append(title).append(" (");
               text = builder.toString();
               if (hasArtist) {
                  builder = new StringBuilder();
                  builder.append(text).append(artist);
                  text = builder.toString();
                  if (hasAlbum) {
                     builder = new StringBuilder();
                     builder.append(text).append(", ").append(album);
                     text = builder.toString();
                  }

                  if (hasYear) {
                     builder = new StringBuilder();
                     builder.append(text).append(", ").append(year);
                     text = builder.toString();
                  }
               } else if (hasAlbum) {
                  builder = new StringBuilder();
                  builder.append(text).append(album);
                  text = builder.toString();
                  if (hasYear) {
                     builder = new StringBuilder();
                     builder.append(text).append(", ").append(year);
                     text = builder.toString();
                  }
               } else if (hasYear) {
                  builder = new StringBuilder();
                  builder.append(text).append(year);
                  text = builder.toString();
               }

               builder = new StringBuilder();
               builder.append(text).append(")");
               text = builder.toString();
            }

            if (item.isRemote()) {
               if (text.length() > 0) {
                  StringBuilder builder = new StringBuilder();
                  builder.append(text).append(" ");
                  text = builder.toString();
               }

               StringBuilder builder = new StringBuilder();
               builder.append(text).append(item.url);
               text = builder.toString();
            }
         } else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }

      return text.length() == 0 ? text : getString(R.string.listening_to, text);
   }

   /**
    * With real stream metadata, the title becomes the item title, two line separators, and then
    * the current song title, and a five-line block is built: online status, current and unique
    * listeners, peak, maximum and bitrate. Artist, album and year are blanked so onPrepareDialog
    * hides those rows.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
      String shoutcast;
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
         shoutcast = new StringBuilder()
               .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
               .toString();
      } else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Called from task callbacks. The task and pending-item references are cleared first, so the
    * progress dialog's cancel listener finds nothing to cancel. The dialog swap is posted to the
    * main thread: dialog 3 is removed before the fields are filled and dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      trackInfoTask = null;
      pendingTrackItem = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audio567231.this.removeDialog(3);
               Audio567231.this.fillTrackInfo(item, metadata);
               Audio567231.this.trackInfoScrollY = 0;
               Audio567231.this.showingTrackInfo = true;
               Audio567231.this.showDialog(2);
               Audio567231.this.isDifferentFromLastBad(item.url);
            }
         });
      }
   }

   /**
    * Empty strings make onPrepareDialog hide every optional row and show the track_has_no_title
    * text.
    */
   void clearTrackInfoDisplay() {
      trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
   }

   // Nothing to do here: onPrepareDialog(2) fills the dialog from the fields when showDialog(2) runs.
   void updateTrackInfoDisplay() {
   }

   /**
    * The next info dialog opens scrolled to the top.
    */
   void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
   }

   /**
    * A null URL returns false, so a live item without a URL is shown without a metadata fetch.
    */
   private boolean isDifferentFromLastBad(String url) {
      return url != null && !url.equals(lastBadUrl);
   }

   /**
    * Returns false when the cache service is unbound or the path is null or empty; otherwise it
    * checks that the service-mapped file exists on disk.
    */
   private boolean isCachedFilePresent(String path) {
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
   }

   /**
    * If the service holds the previous instance of this activity's playlist, it is replaced
    * directly. If it holds another instance of the same playlist, the current index is carried
    * over: the service's own index is used when it still points at the service's current item,
    * otherwise the item is searched by equality and then by URL. A different playlist makes the
    * method return with the service untouched. In every non-returning case, the playback state is
    * copied into the new playlist before it is handed over.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.prepare();
            if (!current.isSameInstance(this.playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.matches(current.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     // A second search by URL finds the track when the item objects differ but
                     // point at the same source.
                     if (index == -1) {
                        index = newPlaylist.indexOfUrl(item.url);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the three RingtoneManager types to their labels. Any other value throws
    * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM.
    */
   private String getRingtoneTypeName(int type) {
      int id = 0;
      switch(type) {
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
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(id);
   }

   /**
    * The view is looked up lazily because onStop and playTrack set titleView to null.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Parks an empty playlist shell with the key, modes and id in the manager's static slot, then
    * sends EXPAND with the resource ids of the four track arrays and the file name.
    * SAVE_AFTER_EXPANDING asks the manager to write the result to that file. The reply comes back
    * as PLAYLIST_EXPANDED or ERROR, and the refresh progress stays on until one of them hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.selvario.kou.adam.Audio567231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567231_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio567231/playlist_1007353_841869_567231";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = this.getClass().getName();
      Audio567231_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567231_track_files);
      intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567231_track_titles);
      intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567231_track_descriptions);
      intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567231_track_types);
      intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567231_playlist.json");
      intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   private void refreshPlaylistView() {
      if (this.trackInfoWaitsForPlaylist) {
         // dialog 3 was restored before the playlist: prepared again, it starts the lookup
         this.removeDialog(3);
         this.showDialog(3);
      }
      // The adapter is created once and afterwards only has its playlist swapped, so the list
      // keeps its adapter across reloads.
      if (recyclerView != null) {
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567231));
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(playlist);
            }
         }

         // Restores the scroll position that savePlaybackState stored under "listIndex",
         // defaulting to the top.
         SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }

         // Auto-play starts only if the service is preparing, or is paused while holding a
         // different playlist. For example, autoPlayTrack 3 with the service paused on this same
         // playlist leaves playback as it is but still clears the request.
         if (playlist != null && audioService != null) {
            boolean same;
            if (autoPlayTrack >= 0) {
               same = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isPreparing() || audioService.isPaused() && !same) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
            } else {
               if (!autoPlayPending) {
                  return;
               }
               same = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isPreparing() || audioService.isPaused() && !same) {
                  playTrack(0);
               }
            }
            autoPlayPending = false;
         }

      }
   }

   /**
    * Looked up lazily in the same way as the title view.
    */
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }

   }

   /**
    * Moves this playlist's cursor first, so the adapter and the service see the new index. Nothing
    * is sent when the adapter has no item at that position or the service is unbound. titleView is
    * set to null so the next refreshPlaybackUi replaces the title with the service's track title.
    * If the service is not bound yet, the same play intent is used to bind, and onServiceConnected
    * refreshes the UI.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      // recyclerView must already exist; onCreate sets it before any path that reaches here.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", index);
         this.startService(intent);
         titleView = null;
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }

   }

   /**
    * Forces the label back to visible, so stopping mid-blink cannot leave the time hidden.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   private void setCurrentTimeText(final String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * The gate used by the receiver, the buttons and the seek listener: service events and controls
    * apply only while the service is playing this activity's playlist.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void refreshPlaybackUi() {
      // Looked up on every call because onStop sets seekBar to null. Without a seek bar, nothing
      // is updated.
      seekBar = (SeekBar) Audio567231.this.findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }

      if (audioService != null && isPlayingCurrentPlaylist()) {
         seekBar.setEnabled(true);
         if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
         } else {
            seekBar.setMax(audioService.getDuration());
            // The title is refreshed only when it is missing or shows no_track, so text set by
            // broadcasts, such as an error message, survives later refreshes.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getTrackTitle());
            }

               String time;
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  time = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  time = "0:00";
               }
               setCurrentTimeText(time);

               position = audioService.getDuration();
               if (position != -1) {
                  time = TimeFormatter.format(position);
               } else {
                  time = "0:00";
               }
               setTotalTimeText(time);

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }

            // A new listener is attached on each refresh. Seeks reach the service only while it
            // plays this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar sb, int seekPosition, boolean byUser) {
                  // The byUser check keeps programmatic setProgress calls from the updater and
                  // broadcasts from seeking the service back to the same spot.
                  if (byUser && Audio567231.this.audioService != null) {
                     if (Audio567231.this.isPlayingCurrentPlaylist()) {
                        Audio567231.this.audioService.seekTo(seekPosition);
                     }

                     Audio567231.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
      } else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlinking();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Reads the stored name with OFF as the default; an unknown stored name makes valueOf throw.
    * The fallback to the playlist, then the service, then OFF applies only when getPrefs returns
    * null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      RepeatMode repeat = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
         repeat = RepeatMode.valueOf(name);
      }

      if (repeat == null) {
         if (playlist != null) {
            repeat = playlist.repeatMode;
         } else if (audioService != null) {
            repeat = audioService.getRepeatMode();
         } else {
            repeat = RepeatMode.OFF;
         }
      }

      return repeat;
   }

   /**
    * Same lookup as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
         mode = ShuffleMode.valueOf(name);
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Writes to the activity's own preferences, a file separate from getPrefs: the first fully
    * visible row and, when there is a playlist, its player state name and current index. commit
    * writes synchronously, so the values are on disk before onPause returns or before an expansion
    * starts.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         // NO_POSITION means no row is fully visible (empty list or a row taller than the screen), so
         // scrolling restores to the top.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
         if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  index = playlist.getCurrentIndex();
                  editor.putInt("currentTrack", index);
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * A true flag counts only when the service holds this playlist. For example, the service
    * playing another screen's playlist still shows the play button here. Exactly one of the two
    * buttons is visible after each call.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean actuallyPlaying = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (playButton != null) {
         if (actuallyPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (actuallyPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Named file holding REPEAT_MODE and PLAYLIST_MODE; it is distinct from the per-activity file
    * used for the scroll position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.selvario.kou.adam.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * OFF uses the plain repeat icon in the muted tint, ONE_TRACK the repeat-one icon in the accent
    * color, and ALL_TRACKS the plain icon in the accent color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         switch(repeatMode) {
         case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            return;

         }

      }
   }

   /**
    * Applies the mode to the service, then to this playlist, then to the icon, and stores it so
    * getRepeatMode returns it next time. A null or empty message shows no toast, which is how the
    * options menu calls it.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }

   }

   /**
    * When the menu item exists, its action view is expanded now; otherwise refreshProgressVisible
    * remembers the request for onCreateOptionsMenu.
    */
   private void showRefreshProgress() {
      boolean needProgress = true;
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         needProgress = false;
      }

      refreshProgressVisible = needProgress;
   }

   private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshProgressVisible = false;
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; dismissing with
    * back goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create().show();
   }

   /**
    * The playlist travels through the manager's static slot rather than the intent, so it must be
    * set before the SAVE intent is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.selvario.kou.adam.Audio567231.PlaylistManager.action.SAVE", null, this, Audio567231_PlaylistManager.class);
      intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567231_playlist.json");
      Audio567231_PlaylistManager.setCurrentPlaylist(playlist);
      this.startService(intent);
   }

   @Override
   public final void onTrackClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
      // ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and sends the current index, or 0 without a playlist.
    * Prev and next go to the service only while it plays this playlist; otherwise they just move
    * the local cursor and redraw the rows without starting playback. Repeat cycles OFF, ONE_TRACK,
    * ALL_TRACKS and back to OFF. Shuffle toggles between the two modes.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         Intent intent;
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
               intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               this.startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               this.startService(intent);
            } else if (playlist != null) {
               playlist.advance(AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch(mode) {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               return;
            }
         }
      }
   }

   /**
    * The item id is the row position given in onCreateTrackContextMenu, and the group id selects
    * the action. Group 6 opens the track info progress dialog. Groups 1 to 3 need write-settings
    * access before the storage permission, and group 4 shares. The remaining numbered groups act
    * on playback or the cache. A plain break or a labelled break out of menuGroups ends at the
    * final return true, so those menu items count as handled even when nothing happened.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent intent = null;
            int handled = 0;
            menuGroups: switch (groupId) {
            case 1:
               if (showRingtoneMenu) {
                  // When settings can already be written, the flow goes straight to the storage
                  // permission step; otherwise the settings screen is offered first. Both record
                  // the group and position as pending.
                  if (canWriteSystemSettings()) {
                     requestRingtonePermission(1, itemId);
                     return true;
                  }
                  requestSettingsPermission(1, itemId);
                  return true;
               }
               break;
            case 2:
               if (showNotificationMenu) {
                  if (canWriteSystemSettings()) {
                     requestRingtonePermission(2, itemId);
                     return true;
                  }
                  requestSettingsPermission(2, itemId);
                  return true;
               }
               break;
            case 3:
               if (showAlarmMenu) {
                  if (canWriteSystemSettings()) {
                     requestRingtonePermission(3, itemId);
                     return true;
                  }
                  requestSettingsPermission(3, itemId);
                  return true;
               }
               break;
            case 4:
               if (showShareMenu) {
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        String text = buildNowPlayingText(track);
                        // Falls back to the listening_to text with the app name when the track
                        // yields no text.
                        String shareText = text.length() == 0
                              ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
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
                  Intent cacheIntent;
                  Intent controlIntent;
                  switch (groupId) {
                  case 11:
                     if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                           // A fresh request code keeps this PendingIntent from matching an
                           // earlier one, because PendingIntent equality ignores extras.
                           int requestCode = IdGenerator.nextId();
                           Playlist currentPlaylist = this.playlist;
                           String title = track.title;
                           // The play intent is wrapped as a PendingIntent and handed to the cache
                           // service with the download. It carries the track index, player type 0,
                           // the playlist id, the manager's action prefix, an optional title, and
                           // a nested PendingIntent that loads the saved playlist file.
                           Intent playIntent = new Intent("com.selvario.kou.adam.audio.action.PLAY", null, this, AudioService.class);
                           playIntent.putExtra("com.selvario.kou.adam.extra.TRACK_INDEX", itemId);
                           playIntent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
                           if (currentPlaylist != null) {
                              playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_ID", currentPlaylist.id);
                           }
                           playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_MANAGER_PREFIX", Audio567231_PlaylistManager.getActionPrefix());
                           if (title != null && !title.isEmpty()) {
                              playIntent.putExtra("com.selvario.kou.adam.extra.TITLE", title);
                           }
                           Intent loadIntent = Audio567231_PlaylistManager.createLoadIntent(this, "Audio567231_playlist.json");
                           playIntent.putExtra("com.selvario.kou.adam.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                           PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                           if (service != null) {
                              // A bound cache service is called directly. Otherwise a DOWNLOAD
                              // intent with AUTOPLAY true carries the same PendingIntent. Both
                              // paths break out of the inner switch to the analytics calls and
                              // return true.
                              if (audioCacheService != null) {
                                 audioCacheService.download(track.url, false, true, service);
                                 break;
                              }
                              Intent downloadIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", track.url);
                              downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", service);
                              startService(downloadIntent);
                              break;
                           }
                           // PendingIntent.getService returned null, so no download is started.
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                           return true;
                        }
                     }
                     break menuGroups;
                  case 12:
                     if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                           if (audioCacheService != null) {
                              audioCacheService.downloadItem(track.url);
                              return true;
                           }
                           // Downloads without auto-play; only cacheable, non-live tracks qualify.
                           cacheIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", track.url);
                           cacheIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                           return true;
                        }
                     }
                     break menuGroups;
                  case 13:
                     // Cancelling needs the bound cache service, and there is no intent fallback
                     // for it.
                     if (this.playlist != null && audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                           audioCacheService.cancelDownload(track.url);
                           return true;
                        }
                     }
                     break menuGroups;
                  case 14:
                  case 15:
                     playTrack(itemId);
                     break;
                  case 16:
                     // Pause and stop (groups 16 and 17) act only when the long-pressed row is the
                     // current track of the playlist the service is playing.
                     if (audioService != null && this.playlist != null
                           && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                        return true;
                     }
                     break menuGroups;
                  case 17:
                     if (audioService != null && this.playlist != null
                           && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                        return true;
                     }
                     break menuGroups;
                  // Rewind: for the current track of the playing playlist, it seeks to 0 and
                  // resets the stored progress. For any other row, it only resets the stored
                  // progress, which needs the bound cache service. Rows are redrawn so progress
                  // indicators update.
                  case 18:
                     if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           audioService.startIndex = 0;
                           audioService.setAutoPlay(false);
                           audioService.seekTo(0);
                           if (audioCacheService != null) {
                              audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                           }
                           handled = 1;
                        } else if (audioCacheService != null) {
                           audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                           handled = 1;
                        }
                        if (handled != 0) {
                           RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                           if (adapter != null) {
                              adapter.notifyDataSetChanged();
                              return true;
                           }
                        }
                     }
                     break menuGroups;
                  case 19:
                     if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                           // A bound cache service deletes directly; otherwise a DELETE intent is
                           // started.
                           if (audioCacheService != null) {
                              audioCacheService.deleteDownload(track.url);
                              return true;
                           }
                           cacheIntent = new Intent("com.selvario.kou.adam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", track.url);
                           startService(cacheIntent);
                           return true;
                        }
                     }
                     break menuGroups;
                  default:
                     // Groups not listed here are passed to the base activity.
                     return super.onContextItemSelected(item);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
         } else if (this.playlist != null) {
            // The item is stored for onPrepareDialog(3), which starts the lookup; storing it also
            // lets onSaveInstanceState keep it across rotation.
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null) {
               track.trackType.isLive();
               pendingTrackItem = track;
               showDialog(3);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
    * ERROR actions.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String actionType = intent.getAction();
         if (!"com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET".equals(actionType)) {
            "com.selvario.kou.adam.SetRingtoneService.ERROR".equals(actionType);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service is playing this activity's playlist, so events
    * from other screens do not change this UI.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String actionType = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.selvario.kou.adam.broadcast.STATE_CHANGED".equals(actionType)) {
            String state = intent.getStringExtra("com.selvario.kou.adam.extra.STATE");
            intent.getIntExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);

            // The STATE extra holds the name of an AudioService.PlaybackState constant.
            switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the pause button immediately and resets the time to 0:00 before
               // the first position arrives.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getTrackTitle());
                  }
                  updatePlayPauseButtons(true);
                  Audio567231.this.stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  Audio567231.this.stopBlinking();
                  break;
               // Paused starts the blinking time display; the next Playing or Preparing state
               // stops it.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // The title is blanked on stop unless it already shows no_track, so that
                  // placeholder stays.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }

            // Rows are redrawn after any state change so the playing and paused markers follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.selvario.kou.adam.broadcast.POSITION_CHANGED".equals(actionType)) {
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.selvario.kou.adam.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionType)) {
            String title = intent.getStringExtra("com.selvario.kou.adam.extra.NOW_PLAYING_TEXT");
            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            }
            setTrackTitle(title);
         } else if (!"com.selvario.kou.adam.broadcast.TRACK_CHANGED".equals(actionType)
               && "com.selvario.kou.adam.broadcast.ERROR".equals(actionType)) {
            String errorMessage = intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * After the base onCreate, the control bar is inflated and the buttons are wired. Saved state
    * is then restored before the playlist decision, because the restored dialog flags choose the
    * load's maximum age. When the playlist manager is idle, an expandable playlist is requested
    * from it, and a fixed one is built from the resource arrays and shown at once. When the
    * manager is busy, only the flags and the progress indicator are set, and its broadcast
    * delivers the playlist later.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio567231_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated layout keeps the id given in its own XML, which
         // onToolbarSwatchReady looks up.
         stub.setInflatedId(View.NO_ID);
          View inflated = stub.inflate();
          if (inflated == null) {
             stub.setVisibility(View.GONE);
          }
      }

      if (playButton == null) {
        this.playButton = (ImageButton) this.findViewById(R.id.play);
      }
      
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }
      
      ImageButton next = (ImageButton)findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }
      
      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }
      
      ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      // recyclerView is dereferenced without checks in several methods, so the layout must contain
      // this view.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appLabelId == -1) {
         appLabelId = AppInfo.getAppNameResId(this);
      }

      boolean trackInfoPending = false;
      if (bundle != null) {
         showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         // A restored open dialog or a restored pending lookup both count as pending track info.
         trackInfoPending = showingTrackInfo;
         lastBadUrl = bundle.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshProgressVisible = bundle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      if (!Audio567231_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio567231_track_types, R.array.Audio567231_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // The maximum age is 0 when track info was showing or pending at restore, and
            // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
            long maxAge = 0;
            if (!showingTrackInfo && !trackInfoPending) {
               maxAge = DateUtils.DAY_IN_MILLIS;
            }
            startPlaylistLoad(maxAge);
         } else {
            // Uses the same playlist key as expandPlaylist. Shuffle and repeat come from the
            // stored preferences, so a rebuilt playlist keeps the user's modes.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Audio567231/playlist_1007353_841869_567231";
            Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio567231_track_files, R.array.Audio567231_track_titles, R.array.Audio567231_track_descriptions, R.array.Audio567231_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.id = this.getClass().getName();
            playlist = trackBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // On a fresh start the flags are computed from the resources; after recreation the
         // restored values are kept.
         if (bundle == null) {
            needRefreshAction = Playlist.isExpandable(this, R.array.Audio567231_track_types, R.array.Audio567231_track_files);
            playlistExpandable = needRefreshAction;
         }

         if (Audio567231_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      applyThemeColors(-1);
   }

   /**
    * An argument of -1 means the accent comes from the toolbar theme's text color, and if the
    * theme has none, the current accent is kept. Any other value, such as the swatch text color
    * from onToolbarSwatchReady, is used directly. The icon tint is the theme's secondary color
    * derived from the accent, or the accent itself without a theme.
    */
   private void applyThemeColors(int accentColor) {
      int themeResId;

      if (accentColor == -1) {
         themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
            this.accentColor = accentColor;
         }
      } else {
         this.accentColor = accentColor;
      }

      this.iconTint = this.accentColor;
      themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), this.accentColor);
      }

      ImageView img = (ImageView)this.findViewById(R.id.play);
      if (img != null) {
         img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView)this.findViewById(R.id.pause);
      if (img != null) {
         img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)this.findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(this.accentColor);
      }

      tv = (TextView)this.findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(this.accentColor);
      }

      img = (ImageView)this.findViewById(R.id.prev);
      if (img != null) {
         img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView)this.findViewById(R.id.next);
      if (img != null) {
         img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start in the muted tint; updateShuffleIcon and updateRepeatIcon switch
      // them to the accent color when a mode is on.
      img = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (img != null) {
         img.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (img != null) {
         img.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)this.findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(this.accentColor);
      }
   }

   /**
    * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
    * expansion instead.
    */
   private void startPlaylistLoad(long maxAge) {
       Intent intent = new Intent("com.selvario.kou.adam.Audio567231.PlaylistManager.action.LOAD", null, this, Audio567231_PlaylistManager.class);
       intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.FILENAME", "Audio567231_playlist.json");
       intent.putExtra("com.selvario.kou.adam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
       startService(intent);
    }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         // The inflated view is kept in a field because onPrepareDialog fills it each time
         // showDialog(2) runs and onSaveInstanceState reads its scroll offset.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(this.trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                           Audio567231.this.showingTrackInfo = false;
                        }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                           Audio567231.this.showingTrackInfo = false;
                        }
                     })
                     .create();
      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
         // showDialog(3) creates it anew and onPrepareDialog starts a fresh task.
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  Audio567231.this.removeDialog(3);
               }
            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
    * refresh item is kept only for expandable playlists, and any progress requested before the
    * menu existed is shown now that refreshMenuItem is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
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

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshProgressVisible) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Each item's id is the row position and its group id names the action, matching the cases in
    * onContextItemSelected. Nothing is added for an invalid position. The ringtone entry appears
    * only on voice-capable devices.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null) {
         if (this.playlist.isValidIndex(position)) {
            AudioItem item = Audio567231.this.playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneMenu && this.isVoiceCapable()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
               menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancelling the lookup keeps its callback from posting a dialog into a destroyed activity.
    */
   @Override
   protected void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Share prefers the service's track title, unless it is no_track, and appends the URL for
    * remote items. Without a track in the service, it falls back to this playlist's current item,
    * then to the app name. Refresh saves the list position before the expansion replaces the
    * playlist. Repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int id = item.getItemId();
      Intent intent;
      AudioItem trackItem;
      switch(id) {
      case R.id.share:
         String nowPlaying = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getTrackTitle();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               nowPlaying = this.getString(R.string.listening_to, title);
            }

            trackItem = this.audioService.getCurrentItem();
            if (trackItem != null && trackItem.isRemote()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying = nowPlaying + " ";
               }
               nowPlaying = nowPlaying + trackItem.url;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            trackItem = this.playlist.getCurrentItem();
            nowPlaying = this.buildNowPlayingText(trackItem);
         }

         if (nowPlaying.length() == 0) {
            nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
         }

         intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", nowPlaying);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
      }

      if (!handled) {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * Saving here keeps the scroll position and current track even if the process is later killed.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each optional section (heading, divider line, text) is shown only when its field is
      // non-empty and hidden otherwise, so a reused dialog never shows rows from the previous
      // track.
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               String title = null;
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               } else {
                  title = this.getString(R.string.track_has_no_title);
               }
               titleText.setText(title);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }

            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the text has been laid out; scrolling
                     // earlier would be clamped to the old content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio567231.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
         }
      } else if (id == 3) {
         // Dialog 3 doubles as the trigger for the lookup: each prepare starts a task for
         // pendingTrackItem and keeps it referenced until the callback clears it.
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            MetadataTask.OnFinishedListener listener;
            if (item.trackType.isLive()) {
               // Live streams query stream metadata only when their URL differs from lastBadUrl;
               // a matching URL shows the info without metadata.
               if (this.isDifferentFromLastBad(item.url)) {
                  // The item stays set while the task runs, so onSaveInstanceState can save it and
                  // recreation restarts the lookup.
                  this.pendingTrackItem = item;
                  listener = new MetadataTask.OnFinishedListener() {
                     @Override
                     public final void taskFinished(int taskId, int resultCode, Object result) {
                        StreamMetadata metadata;
                        Audio567231.this.trackInfoTask = null;
                        Audio567231.this.pendingTrackItem = null;
                        // Any result other than StreamMetadata, including null from a failed
                        // query, is shown as empty metadata, so the dialog still opens with the
                        // title and description.
                        if (result instanceof StreamMetadata) {
                           metadata = (StreamMetadata)result;
                        } else {
                           metadata = StreamMetadata.empty();
                        }

                        Audio567231.this.showTrackInfo(item, metadata);
                     }
                  };
                  MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.url});
               } else {
                  this.showTrackInfo(item, StreamMetadata.empty());
               }
            } else {
               this.pendingTrackItem = item;
               listener = new MetadataTask.OnFinishedListener() {
                  @Override
                  public final void taskFinished(int taskId, int resultCode, Object result) {
                     Audio567231.this.trackInfoTask = null;
                     Audio567231.this.pendingTrackItem = null;
                     // The tag tasks give a TrackInfo, or null when the tags could not be read.
                     new Audio567231_TrackInfoCallback(Audio567231.this, item).onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
                  }
               };
               // Asset tracks need the playlist's folder to build the asset path. If the playlist
               // is not there yet, the method returns, and refreshPlaylistView shows dialog 3
               // again once it arrives.
               if (item.isAsset()) {
                  this.trackInfoWaitsForPlaylist = this.playlist == null;
                  if (this.trackInfoWaitsForPlaylist) {
                     return;
                  }
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                  this.trackInfoTask = assetTask;

                  try {
                     // With folder "music" and URL "a.mp3", the path is "music/a.mp3"; a null or
                     // empty folder leaves "a.mp3".
                     String fileName = item.url;
                     String folder = this.playlist.folder;
                     String path = fileName;
                     if (folder != null) {
                        path = fileName;
                        if (!"".equals(folder)) {
                           StringBuilder builder = new StringBuilder();
                           builder.append(folder).append("/").append(fileName);
                           path = builder.toString();
                        }
                     }

                     AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                     assetTask.execute(new AssetFileDescriptor[]{descriptor});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio567231.this.showTrackInfo(item, StreamMetadata.empty());
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                  this.trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.url});
               }
            }
         } else if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio567231.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
    * or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            ShuffleMode mode = this.getShuffleMode();
            int resId = 0;
            if (mode == ShuffleMode.SEQUENTIAL) {
               resId = R.id.shuffle_mode_off;
            } else {
               resId = R.id.shuffle_mode_on;
            }

            item = submenu.findItem(resId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            RepeatMode mode = this.getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               resId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               resId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            item = submenu.findItem(resId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1 to 3 are the context-menu groups passed through requestRingtonePermission,
      // mapped here to the ringtone, notification and alarm types. A denial does nothing, and the
      // pending values are cleared afterwards in every case.
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Runs only for expandable playlists. If the manager's last status was EXPANDED, the playlist
    * is expanded again. If it was SAVED, it is reloaded with a one-day maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio567231_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }

   /**
    * Marks a configuration-change restart; onPause sets the flag back to false.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll offset is read from the live view only while the dialog is showing; otherwise the
    * last stored value is written. The keys match those read back in onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View sv = this.trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            this.trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressVisible);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * The audio service is bound once per start, guarded by the two flags. The cache service is
    * bound on every start, matching the unbind in onStop. Each receiver is registered only if its
    * field is null, and onStop sets the fields back to null, so each start registers them once.
    * The final refresh shows the reset state until the service connects.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.selvario.kou.adam.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.selvario.kou.adam.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      bindService(new Intent("com.selvario.kou.adam.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, Context.BIND_AUTO_CREATE);

      IntentFilter filter;
      if (audioServiceReceiver == null) {
         filter = new IntentFilter("com.selvario.kou.adam.broadcast.STATE_CHANGED");
         filter.addAction("com.selvario.kou.adam.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.selvario.kou.adam.broadcast.POSITION_CHANGED");
         filter.addAction("com.selvario.kou.adam.broadcast.TRACK_CHANGED");
         filter.addAction("com.selvario.kou.adam.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         filter = new IntentFilter("com.selvario.kou.adam.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.selvario.kou.adam.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         filter = new IntentFilter("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      this.refreshPlaybackUi();
   }

   /**
    * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
    * one, takes the stored shuffle and repeat modes, and is reconciled with the service before the
    * list is redrawn. NOT_LOADED starts an expansion. SAVED needs nothing, and of the error
    * statuses only ERROR_EXPANDING changes the UI, by hiding the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String actionType = intent.getAction();
         Playlist playlist;
         boolean same;
         RepeatMode repeatMode;
         ShuffleMode shuffleMode;
         if ("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionType)) {
            // Computed against the old playlist before it is replaced. It is true when the service
            // has no playlist or holds this activity's playlist, so the service then receives the
            // new one; a service playing another playlist keeps it.
            same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio567231.this.playlist));
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            playlist = Audio567231_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio567231.this.playlist = playlist;
               Audio567231.this.playlist.repeatMode = repeatMode;
               Audio567231.this.playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(Audio567231.this.playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // A loaded playlist is written back to its file right away, while an expanded one
               // was already saved by the manager because of SAVE_AFTER_EXPANDING.
               savePlaylist();
               if (same) {
                  audioService.setPlaylist(Audio567231.this.playlist);
                  audioService.startIndex = 0;
               }

               refreshPlaybackUi();
               // The blink is restarted here because a reload can arrive while the service sits
               // paused on this playlist.
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionType)) {
            expandPlaylist();
         } else if ("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionType)) {
            same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio567231.this.playlist));
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            playlist = Audio567231_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio567231.this.playlist = playlist;
               Audio567231.this.playlist.repeatMode = repeatMode;
               Audio567231.this.playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(Audio567231.this.playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (same) {
                  audioService.setPlaylist(Audio567231.this.playlist);
                  audioService.startIndex = 0;
               }
            }

            hideRefreshProgress();
         } else if (!"com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionType)) {
            if ("com.selvario.kou.adam.Audio567231.PlaylistManager.broadcast.ERROR".equals(actionType)) {
               String status = intent.getStringExtra("com.selvario.kou.adam.PlaylistManager.extra.STATUS");
               if (status != null) {
                  PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                  switch(playlistStatus) {
                     case ERROR_SAVING:
                     case ERROR_LOADING:
                        break;
                     case ERROR_EXPANDING:
                        hideRefreshProgress();
                        return;
                     default:
                        return;
                  }
               }
            }

         }
      }
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
    * cache scan, unbinds both services, and unregisters the receivers. The cached views are set to
    * null so they are looked up again after the next start.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio567231_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      this.unbindService(this.cacheConnection);
      this.cacheConnected = false;

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio567231_activity_title);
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
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * A color of -1 means no swatch, so the control bar keeps its background, but the controls are
    * still recolored with the text color.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      if (color != -1) {
         toolbarColor = color;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }

      this.applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   // Reconciles the cache states of the playlist items with the files on disk and the player state
   final class PlaylistCacheTask extends AsyncTask {
      Audio567231 activity;

      /**
       * Two passes share the same file checks. A tracked entry marked cached is unmarked unless
       * Wi-Fi is on and its file exists. An entry in the DOWNLOADED state is marked cached when
       * both hold, and otherwise reset to NONE. With the audio service bound, QUEUED downloads
       * restart when connected, and PLAYING or STREAMING marks move to STOPPED on every row except
       * the current track. The current track of this playlist is then marked STREAMING, PLAYING or
       * PAUSED to match the player.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean refresh = false;
         if (playlist != null && this.activity.audioCacheService != null) {
            boolean isWifi = NetworkState.isWifiConnected();
            boolean isConnected = NetworkState.isConnected();
            if (this.activity.audioService != null) {
               boolean inPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // Outside this playlist, inPlaylist is false, so no row takes the current-track
               // branch.
               AudioItem current = inPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = this.activity.playlist.size();
               refresh = false;
               for (int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if (item != null) {
                     String url = item.url;
                     boolean isCurrent = item.matches(current);
                     if (this.activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                           if (!(isWifi && this.activity.isCachedFilePresent(cacheItem.filePath))) {
                              this.activity.audioCacheService.setDownloaded(url, false);
                              refresh = true;
                           }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                           if (isWifi && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                              this.activity.audioCacheService.setDownloaded(url, true);
                           } else {
                              this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                           }

                           refresh = true;
                        }

                        CacheState cacheState = cacheItem.state;
                        if (isConnected && cacheState == CacheState.QUEUED) {
                           if (item.isCacheable() && !item.trackType.isLive()) {
                              this.activity.audioCacheService.downloadItem(item.url);
                           }
                        } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!inPlaylist || !isCurrent)) {
                           this.activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                           refresh = true;
                        }
                     }

                     if (inPlaylist && isCurrent) {
                        CacheState playState;
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              playState = CacheState.STREAMING;
                           } else {
                              playState = CacheState.PLAYING;
                           }
                        } else {
                           // A current track that is neither playing nor paused keeps whatever
                           // status the cache already has.
                           if (!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           playState = CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setStatus(url, playState);
                        refresh = true;
                     }
                  }
               }
            } else {
               int size = this.activity.playlist.size();
               refresh = false;
               for (int index = 0; index < size && !this.isCancelled(); ++index) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if (item != null) {
                     String url = item.url;
                     if (this.activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                           if (isWifi && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                              continue;
                           }
                           this.activity.audioCacheService.setDownloaded(url, false);
                        } else {
                           if (cacheItem.state != CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (isWifi && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                              this.activity.audioCacheService.setDownloaded(url, true);
                           } else {
                              this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                           }
                        }
                        refresh = true;
                     }
                  }
               }
            }
         }

         // True when any status changed; onPostExecute redraws the rows only in that case and only
         // if the task was not cancelled.
         return new Boolean(refresh);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object changed) {
         Boolean isChanged = (Boolean)changed;
         if (!this.isCancelled() && isChanged && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int responseCode, Intent data) {
      // 50 is the request code used when requestSettingsPermission opens the write-settings
      // screen. If writing is now allowed, the pending request moves on to the storage permission;
      // otherwise it is dropped.
      if (requestCode == 50) {
         if (canWriteSystemSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, responseCode, data);
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the position is valid,
    * the track is not live, and, for the ringtone type only, the device can make calls. Only then
    * is the item, folder and type handed to SetRingtoneService, whose result comes back as a local
    * broadcast.
    */
   private void setRingtoneOrSound(int position, final int type) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }

            if (item != null) {
               if (item.trackType.isLive()) {
                  Toast.makeText(Audio567231.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               } else {
                  if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(Audio567231.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(Audio567231.this, SetRingtoneService.class);
                     intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.selvario.kou.adam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.selvario.kou.adam.SetRingtoneService.RINGTONE_TYPE", type);
                     Audio567231.this.startService(intent);
                  }
               }
            } else {
               Toast.makeText(Audio567231.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio567231.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio567231.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Before Android M, write-settings access was granted at install, so true is returned there.
    */
   private boolean canWriteSystemSettings() {
      boolean can;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         can = Settings.System.canWrite(Audio567231.this);
      } else {
         can = true;
      }

      return can;
   }

   /**
    * A phone type of NONE means no calling; a missing telephony service counts as capable.
    */
   private boolean isVoiceCapable() {
      boolean answer;

      TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
         int type = manager.getPhoneType();
         answer = type != TelephonyManager.PHONE_TYPE_NONE;
      } else {
         answer = true;
      }

      return answer;
   }

   /**
    * Records the request, then either acts at once when the storage permission is held, or asks
    * for it with the group number as request code. In the latter case, onRequestPermissionsResult
    * finishes the action and clears the pending values.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Passes the field rather than the argument; both hold the same group
                        // number at this point.
                        ActivityCompat.requestPermissions(Audio567231.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }

            });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      } else {
         switch (requestCode) {
         case 1:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * The positive button opens the system screen for this package with request code 50, and
    * onActivityResult continues from there; any other answer drops the pending request.
    */
   private void requestSettingsPermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  String packageName = "package:com.selvario.kou.adam";
                  intent.setData(Uri.parse(packageName));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {

         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }

      });
   }

   /**
    * A single Toast is reused, so rapid mode changes replace the text instead of queueing several
    * toasts.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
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
    * This playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is reshuffled
    * only when hasSameOrder reports that its order differs from this one's. Choosing SEQUENTIAL
    * only changes the mode field; no order is restored here. The choice is stored under
    * PLAYLIST_MODE for getShuffleMode.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (ShuffleMode.SHUFFLE == shuffleMode) {
            boolean matches = playlist != null && servicePlaylist.hasSameOrder(playlist);
            if (!matches) {
               servicePlaylist.shuffle();
            }
         }

      }

      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the accent color; any other mode resets
    * the drawable and uses the muted tint.
    */
   private void updateShuffleIcon(ShuffleMode shuffleMode) {
      ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            break;
         }

      }
   }
}
