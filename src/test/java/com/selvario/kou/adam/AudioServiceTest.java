/*
 * Tests AudioService playback with Robolectric's ShadowMediaPlayer, where every source reports
 * 2000 ms unless a test says otherwise. A receiver on LocalBroadcastManager collects state names
 * and error messages in order. setUp builds the Audio567231 playlist from resource arrays and
 * creates the service through a ServiceController. command() delivers a start intent with the next
 * start id, then idles the main looper, so the player callbacks and broadcasts have arrived before
 * any assertion. The tests that need other services to answer use an AppHost instead.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback of a screen's playlist, driven by start commands as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

   private static final String P = "com.selvario.kou.adam.";
   private final Application app = RuntimeEnvironment.getApplication();
   private final List<String> states = new ArrayList<>();
   private final List<String> errors = new ArrayList<>();
   private ServiceController<AudioService> controller;
   private AudioService service;
   private Playlist playlist;
   private int startId;

   @Before
   public void setUp() {
      // MediaInfo(2000, 0) gives each source a 2000 ms duration and no preparation delay, so a
      // track prepares at once.
      ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
      IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
      filter.addAction(P + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // State broadcasts carry the STATE extra; any other broadcast is recorded as an error
            // message.
            if (intent.hasExtra(P + "extra.STATE")) {
               states.add(intent.getStringExtra(P + "extra.STATE"));
            } else {
               errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
         }
      }, filter);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
      builder.id = P + "Audio567231";
      playlist = builder.addTracks(app, R.array.Audio567231_track_files, R.array.Audio567231_track_titles,
            R.array.Audio567231_track_descriptions, R.array.Audio567231_track_types).build();
      controller = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create();
      service = controller.get();
      service.setPlaylist(playlist);
   }

   private void command(String action, int index) {
      Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
      // Each command gets a new start id (1, 2, 3 and so on).
      controller.withIntent(intent).startCommand(0, ++startId);
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void playsAssetTrackByStartCommand() {
      command(service.getPlayAction(), 0);
      assertEquals(Arrays.asList("Preparing", "Playing"), states);
      assertEquals("567231_1.ogg", service.getCurrentItem().url);
      assertEquals(2000, service.getDuration());
      assertNotNull(shadowOf(service).getLastForegroundNotification());
   }

   @Test
   public void pausesAndStops() {
      command(service.getPlayAction(), 1);
      command(service.getPauseAction(), 0);
      assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
      command(service.getStopAction(), 0);
      assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states);
      // The current position reads -1 after a stop.
      assertEquals(-1, service.getCurrentPosition());
      assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1));
   }

   /** At a track's end: again under ONE_TRACK, wrapping to the first under ALL_TRACKS, stop under OFF. */
   @Test
   public void advancesAtTrackEndByRepeatMode() {
      int last = playlist.size() - 1;
      List<String> again = Arrays.asList("Preparing", "Playing", "Preparing", "Playing");
      // Each row holds the repeat mode, the starting index, the index expected after the track
      // ends, and the states expected.
      Object[][] cases = {
         {Playlist.RepeatMode.ONE_TRACK, 1, 1, again},
         {Playlist.RepeatMode.ALL_TRACKS, last, 0, again},
         {Playlist.RepeatMode.OFF, last, -1, Arrays.asList("Preparing", "Playing", "Stopped")},
      };
      for (Object[] c : cases) {
         // Stops and clears the states so that each row starts from the same point.
         command(service.getStopAction(), 0);
         states.clear();
         service.setRepeatMode((Playlist.RepeatMode) c[0]);
         command(service.getPlayAction(), (Integer) c[1]);
         // 2100 ms is just past the 2000 ms duration, so the track ends exactly once.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
         assertEquals(c[0].toString(), c[2], playlist.getCurrentIndex());
         assertEquals(c[0].toString(), c[3], states);
      }
   }

   @Test
   public void playsDownloadedRemoteFileFromCache() {
      List<DataSource> opened = new ArrayList<>();
      // Records every source the player opens, while keeping the same 2000 ms duration.
      ShadowMediaPlayer.setMediaInfoProvider(ds -> {
         opened.add(ds);
         return new ShadowMediaPlayer.MediaInfo(2000, 0);
      });
      AudioItem remote = new AudioItem();
      remote.url = "http://localhost:8765/track.ogg";
      playlist.tracks.add(remote);
      AudioCacheMap cache = new AudioCacheMap(null);
      // Marks the remote url as downloaded to /cache/track.ogg in the map the service reads under
      // audio_cache.dat.
      cache.setPath(remote.url, "/cache/track.ogg");
      cache.setDownloaded(remote.url, true);
      AudioCacheService.putCache("audio_cache.dat", cache);
      command(service.getPlayAction(), playlist.size() - 1);
      // Clears the entry after the play so that no other test finds it.
      AudioCacheService.putCache("audio_cache.dat", null);
      // Only the local cached path was opened, never the http url.
      assertEquals(Arrays.asList(DataSource.toDataSource("/cache/track.ogg")), opened);
      assertFalse(service.isStreaming());
   }

   /** A PLAY for a list the service does not hold has its manager load it, then plays the track. */
   @Test
   public void playOfUnheldListLoadsItThenPlays() throws IOException {
      // Saves the playlist under the file name that the load intent names.
      new Playlist.PlaylistLoader(playlist).save(app, "Audio567231_playlist.json");
      AppHost host = new AppHost();
      AudioService hosted = host.service(AudioService.class);
      Intent load = Audio567231_PlaylistManager.createLoadIntent(app, "Audio567231_playlist.json");
      // The hosted service holds no playlist, so the PLAY carries the list's id and a
      // PendingIntent that has its manager load it.
      app.startService(new Intent(hosted.getPlayAction(), null, app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1)
            .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
      host.drain();
      assertEquals(playlist.id, hosted.getPlaylist().id);
      assertEquals("567231_2.ogg", hosted.getCurrentItem().url);
      assertTrue(hosted.isPlaying());
   }

   /** The cache saver runs as a foreground service too; when it ends the playback notification stays. */
   @Test
   public void cacheSaveLeavesPlaybackNotificationUp() {
      command(service.getPlayAction(), 0);
      Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "rt.dat");
      // Runs the saver's whole life at once: create, one start command, then destroy.
      Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1).destroy();
      Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
      // Notification 1 still shows the playing track's title after the saver has gone.
      assertEquals(service.getTrackTitle(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
   }

   @Test
   public void failingDataSourceGivesError() {
      // Opening the live url throws, so the play never reaches Playing.
      ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("refused"));
      command(service.getPlayAction(), playlist.indexOfUrl("http://localhost:8765/live"));
      assertEquals(Arrays.asList("Preparing", "Stopped"), states);
      // The error text is built from the title of the track that failed.
      assertEquals(Arrays.asList("Unable to play " + playlist.getCurrentItem().title), errors);
   }
}
