package com.selvario.kou.adam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a screen's playlist with MediaPlayer. Screens bind it to read its state and
 * drive it with start commands, so playback goes on after they unbind; it reports by local
 * broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

   public enum PlaybackState { Preparing, Playing, Paused, Stopped }

   private static final String PREFIX = "com.selvario.kou.adam.";
   private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
   private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
   private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
   private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
   private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
   private static final String CHANNEL_ID = "audio_playback";
   private static final int NOTIFICATION_ID = 1;

   /** The running service, for the managers' hooks; main thread only. */
   private static AudioService instance;

   /** Track to play once a list asked for by a PLAY command is handed over. */
   public int startIndex;
   /**
    * Set while a PLAY command waits for its list. adopt plays startIndex only for the list whose
    * id equals pendingPlaylistId.
    */
   private boolean autoPlay;
   private String pendingPlaylistId;
   private Playlist playlist;
   private AudioItem currentItem;
   private MediaPlayer player;
   private boolean prepared;
   /** The current track plays from the network, not from an asset or the cache. */
   private boolean streaming;
   private PlaybackState state = PlaybackState.Stopped;
   private int playerType;
   private LocalBroadcastManager broadcaster;

   /** Called by a playlist manager on its worker thread after LOAD. */
   public static void onPlaylistLoaded(Playlist playlist) {
      handOver(playlist);
   }

   /** Called by a playlist manager on its worker thread after EXPAND, with the expanded list. */
   public static void onPlaylistExpanded(Playlist expanded) {
      handOver(expanded);
   }

   /**
    * Posted to the main thread because the service's fields are main-thread only. A null list is
    * ignored.
    */
   private static void handOver(final Playlist list) {
      if (list == null) {
         return;
      }
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            // Checked when the post runs, so a list arriving after onDestroy is dropped.
            if (instance != null) {
               instance.adopt(list);
            }
         }
      });
   }

   /**
    * Takes the list a PLAY command waited for and plays its track, or takes a new copy of the list
    * being played, keeping the current track.
    */
   private void adopt(Playlist list) {
      // autoPlay is cleared first, so a later copy of the same list is only adopted, not played
      // again.
      if (autoPlay && list.id != null && list.id.equals(pendingPlaylistId)) {
         autoPlay = false;
         playlist = list;
         play(startIndex);
      } else if (playlist != null && playlist.isSamePlaylist(list)) {
         if (currentItem != null) {
            // The current track is found by url in the new copy. If it is gone, the copy keeps its
            // own current index.
            int index = list.indexOfUrl(currentItem.url);
            if (list.isValidIndex(index)) {
               list.setCurrentIndex(index);
            }
         }
         playlist = list;
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
      broadcaster = LocalBroadcastManager.getInstance(this);
      // Channels exist only from API 26, and NotificationCompat ignores the channel id below it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
               getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
         ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
      }
   }

   @Override
   public void onDestroy() {
      // Leaves instance alone if a newer service has already replaced it.
      if (instance == this) {
         instance = null;
      }
      releasePlayer();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      // A missing extra keeps the last known player type.
      playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent or an unknown action does nothing.
      String action = intent != null ? intent.getAction() : null;
      if (ACTION_PLAY.equals(action)) {
         playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
         int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex);
         String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
         // An id other than the loaded list's asks for loading. No id, or the same id, plays from
         // the current list.
         if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // Another screen's list, perhaps with its screen gone: its manager loads it from file
            // and onPlaylistLoaded hands it over.
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the command does nothing.
            if (load != null) {
               try {
                  // Recorded before send. A cancelled intent clears autoPlay, so no later list
                  // starts playing.
                  pendingPlaylistId = id;
                  startIndex = index;
                  autoPlay = true;
                  load.send();
               } catch (PendingIntent.CanceledException e) {
                  autoPlay = false;
               }
            }
         } else {
            play(index);
         }
      } else if (ACTION_PAUSE.equals(action)) {
         pause();
      } else if (ACTION_STOP.equals(action)) {
         stop();
      } else if (ACTION_NEXT.equals(action)) {
         if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
         }
      } else if (ACTION_PREV.equals(action)) {
         if (playlist != null) {
            playlist.previous();
            playCurrent();
         }
      }
      // A killed service is not restarted.
      return START_NOT_STICKY;
   }

   /** Plays track index of the list (the first for no valid index); resumes it when paused on it. */
   private void play(int index) {
      // A missing or empty list leaves the state untouched.
      if (playlist == null || playlist.size() == 0) {
         return;
      }
      // An index the list rejects falls back to track 0.
      if (!playlist.isValidIndex(index)) {
         index = 0;
      }
      playlist.setCurrentIndex(index);
      AudioItem item = playlist.getItem(index);
      // The same track while not stopped is never restarted. Paused resumes it, and Preparing or
      // Playing go on as they are.
      if (state != PlaybackState.Stopped && item.matches(currentItem)) {
         if (state == PlaybackState.Paused) {
            if (prepared) {
               player.start();
               setState(PlaybackState.Playing);
            } else {
               // Paused before preparation ended, so it turns back to Preparing and onPrepared
               // starts it.
               setState(PlaybackState.Preparing);
            }
         }
         return;
      }
      startTrack(item);
   }

   /** Starts the list's current track, or stops when the list has none. */
   private void playCurrent() {
      AudioItem item = playlist.getCurrentItem();
      if (item == null) {
         stop();
      } else {
         startTrack(item);
      }
   }

   private void startTrack(AudioItem item) {
      // The old player is released before a new one is made, so at most one MediaPlayer exists.
      releasePlayer();
      currentItem = item;
      streaming = false;
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      player.setOnSeekCompleteListener(this);
      // Preparing is set before preparation starts. onPrepared starts playback unless a pause came
      // in between.
      setState(PlaybackState.Preparing);
      broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
      broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
      try {
         if (item.isAsset()) {
            // Asset urls are relative to the playlist's folder: folder "music" and url "a.mp3"
            // open "music/a.mp3".
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // setDataSource has taken what it needs, so the descriptor is closed at once.
            fd.close();
         } else {
            // A remote file downloaded into the shared cache plays from its file.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // Streams when no shared cache is registered or the track is not downloaded there.
            // item.url is the cache key.
            streaming = cache == null || !cache.hasCachedFile(item.url);
            player.setDataSource(streaming ? item.url : cache.getFilePath(item.url));
         }
         // Returns at once, and onPrepared or onError reports later.
         player.prepareAsync();
      } catch (IOException e) {
         fail();
      }
   }

   /**
    * Stopped or already Paused does nothing.
    */
   private void pause() {
      if (state == PlaybackState.Playing) {
         player.pause();
         setState(PlaybackState.Paused);
      } else if (state == PlaybackState.Preparing) {
         // The player is left alone, and onPrepared later sees Paused and does not start it.
         setState(PlaybackState.Paused);
      }
   }

   private void stop() {
      releasePlayer();
      if (state != PlaybackState.Stopped) {
         setState(PlaybackState.Stopped);
      }
      // The service still lives on while a screen is bound.
      stopSelf();
   }

   private void fail() {
      String title = getTrackTitle();
      stop();
      broadcast(new Intent(PREFIX + "broadcast.ERROR")
            .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, title)));
   }

   private void releasePlayer() {
      // Cleared first, so the getters return -1 and seekTo does nothing once the player is gone.
      prepared = false;
      if (player != null) {
         player.release();
         player = null;
      }
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      prepared = true;
      // A pause that came while preparing keeps the track paused.
      if (state == PlaybackState.Preparing) {
         mp.start();
         setState(PlaybackState.Playing);
      }
   }

   /** At the end of a track: the same one again, the next in play order, or stop after the last. */
   @Override
   public void onCompletion(MediaPlayer mp) {
      if (playlist == null) {
         stop();
      } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
         // Repeats by building a new player for the same item, not by seeking to 0.
         startTrack(currentItem);
      } else {
         // The list picks the next track, and a null current item stops the service.
         playlist.advance(Playlist.AdvanceReason.MANUAL);
         playCurrent();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      fail();
      // true marks the error as handled, so MediaPlayer does not also call onCompletion.
      return true;
   }

   @Override
   public void onSeekComplete(MediaPlayer mp) {
      broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
            .putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
   }

   /**
    * Every call broadcasts, even for the same state. The notification is rebuilt for all but
    * Stopped, and when Paused it is not ongoing, so it can be swiped away.
    */
   private void setState(PlaybackState newState) {
      state = newState;
      broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
            .putExtra(PREFIX + "extra.STATE", newState.name())
            .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
      if (newState == PlaybackState.Stopped) {
         // true also removes the notification.
         stopForeground(true);
      } else {
         startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
               .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
               .setContentTitle(getTrackTitle())
               .setContentText(playlist != null ? playlist.name : null)
               .setOngoing(newState != PlaybackState.Paused)
               .build());
      }
   }

   private void broadcast(Intent intent) {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcaster.sendBroadcast(intent);
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public void setAutoPlay(boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public AudioItem getCurrentItem() {
      return currentItem;
   }

   public PlaybackState getPlaybackState() {
      return state;
   }

   /** Position in the track, ms; -1 while no track is loaded. */
   public int getCurrentPosition() {
      // prepared is true only between onPrepared and release, so player is never null here.
      return prepared ? player.getCurrentPosition() : -1;
   }

   /** Length of the track, ms; -1 while no track is loaded or for a stream. */
   public int getDuration() {
      return prepared ? player.getDuration() : -1;
   }

   /** Now-playing text: the current track's title, else its url. */
   public String getTrackTitle() {
      if (currentItem == null) {
         return "";
      }
      // A null or empty title falls back to the url.
      return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
   }

   /** A track is loaded, so its duration and position are known. */
   public boolean hasTrack() {
      return prepared;
   }

   public boolean isPlaying() {
      return state == PlaybackState.Playing;
   }

   public boolean isPaused() {
      return state == PlaybackState.Paused;
   }

   public boolean isStopped() {
      return state == PlaybackState.Stopped;
   }

   public boolean isPreparing() {
      return state == PlaybackState.Preparing;
   }

   /**
    * Paused and Stopped both count as inactive.
    */
   public boolean isActive() {
      return state == PlaybackState.Preparing || state == PlaybackState.Playing;
   }

   /** The current track comes from the network, not the cache. */
   public boolean isStreaming() {
      // Set per track in startTrack, and assets never stream.
      return streaming;
   }

   public void seekTo(int millis) {
      // Ignored until prepared. onSeekComplete then broadcasts the new position.
      if (prepared) {
         player.seekTo(millis);
      }
   }

   public void setRepeatMode(Playlist.RepeatMode mode) {
      // Without a list the mode is dropped, and getRepeatMode reports OFF.
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
   }

   public Playlist.RepeatMode getRepeatMode() {
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   public String getPlayAction() {
      return ACTION_PLAY;
   }

   public String getPauseAction() {
      return ACTION_PAUSE;
   }

   public String getStopAction() {
      return ACTION_STOP;
   }

   public String getNextAction() {
      return ACTION_NEXT;
   }

   public String getPrevAction() {
      return ACTION_PREV;
   }
}
