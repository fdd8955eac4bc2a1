package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio567234Test {

   private final AppHost host = new AppHost();

   private void tap(View view) {
      // Each tap drains, so the services it starts and the work it hands on finish before the
      // asserts.
      view.performClick();
      host.drain();
   }

   private Dialog trackInfo(Audio567234 screen, int row) {
      // As these tests use it, the item id picks the row and group 6 picks track info; the dialog
      // is read only after drain has finished the lookup.
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(6);
      screen.onContextItemSelected(item);
      host.drain();
      return ShadowDialog.getLatestDialog();
   }

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567234 screen = host.openFromHome(Audio567234.class);
      tap(screen.recyclerView.findViewHolderForAdapterPosition(0).itemView);
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Bells 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void timeLabelBlinksWhilePausedAndStaysShownWhilePlaying() {
      Audio567234 screen = host.openFromHome(Audio567234.class);
      View time = screen.findViewById(R.id.time_current);
      tap(screen.recyclerView.findViewHolderForAdapterPosition(0).itemView);
      tap(screen.findViewById(R.id.pause));
      // After 600 ms, the paused label is expected to have been hidden.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
      assertEquals(View.INVISIBLE, time.getVisibility());
      tap(screen.findViewById(R.id.play));
      assertTrue(host.service(AudioService.class).isPlaying());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
      assertEquals(View.VISIBLE, time.getVisibility());
   }

   @Test
   public void streamInfoShowsTheStreamsStatisticsAndAFileAfterItShowsNone() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
      server.createContext("/7.html", exchange -> {
         // The figures are comma-separated: the first, 3, and the fifth, 2, are expected in the
         // listeners line, and the last field is the song.
         byte[] page = "<html><body>3,1,7,100,2,128,Morning Song</body></html>".getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, page.length);
         exchange.getResponseBody().write(page);
         exchange.close();
      });
      server.start();
      try {
         DataSource source = host.assetSource("music/567234_1.ogg");
         ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
         Audio567234 screen = host.openFromHome(Audio567234.class);
         Dialog stream = trackInfo(screen, 3);
         // The expected title is built with the platform line separator, twice, to match the text
         // the dialog is expected to hold.
         String nl = System.getProperty("line.separator");
         assertEquals("Bells live" + nl + nl + "Morning Song", ((TextView) stream.findViewById(R.id.title_text)).getText().toString());
         TextView statistics = stream.findViewById(R.id.shoutcast_text);
         assertEquals(View.VISIBLE, statistics.getVisibility());
         assertTrue(statistics.getText().toString().contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
         // The dialog is dismissed and removed so the next track info creates it anew.
         stream.dismiss();
         // Robolectric prepares a managed dialog only when it creates it.
         screen.removeDialog(2);
         Dialog tags = trackInfo(screen, 0);
         assertEquals("Adam Tones", ((TextView) tags.findViewById(R.id.artist_text)).getText().toString());
         assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
      } finally {
         // There is no @After here, so the server is stopped in finally, which frees the port even
         // when an assert fails.
         server.stop(0);
      }
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      // The reference is taken up front, so the same instance is checked at the end.
      AudioCacheService cache = host.service(AudioCacheService.class);
      ActivityController<Audio567234> controller = Robolectric.buildActivity(Audio567234.class).setup();
      host.drain();
      tap(controller.get().recyclerView.findViewHolderForAdapterPosition(0).itemView);
      controller.pause().stop();
      host.drain();
      // Stopping the screen is expected to unbind both connections, the one to the cache service
      // and the one to AudioService.
      assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
      controller.restart().resume();
      host.drain();
      // On return, the playing file, keyed by its name, is expected in the PLAYING state.
      assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("567234_1.ogg").state);
   }
}
