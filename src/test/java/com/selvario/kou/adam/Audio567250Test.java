/*
 * Checks under Robolectric the Audio567250 screen: tap-to-play, the time label blinking only while
 * paused, and the track info dialog for an asset and for a stream with no metadata. It also covers
 * cache re-sync after stop and restart. tap clicks a view and drains the host. trackInfo picks
 * group 6 for a row and returns the latest dialog. text reads a TextView's string.
 */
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio567250Test {

   private final AppHost host = new AppHost();

   private Audio567250 open() {
      return host.openFromHome(Audio567250.class);
   }

   private void tap(View view) {
      view.performClick();
      host.drain();
   }

   /**
    * The item id is the row and group id 6 the action. After draining, the most recently shown
    * dialog is returned.
    */
   private Dialog trackInfo(Audio567250 screen, int row) {
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(6);
      screen.onContextItemSelected(item);
      host.drain();
      return ShadowDialog.getLatestDialog();
   }

   private static String text(View view) {
      return ((TextView) view).getText().toString();
   }

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567250 screen = open();
      tap(screen.recyclerView.findViewHolderForAdapterPosition(0).itemView);
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Whistles 1", text(screen.findViewById(R.id.track_title)));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void timeLabelBlinksWhilePausedAndStaysShownWhilePlaying() {
      Audio567250 screen = open();
      View time = screen.findViewById(R.id.time_current);
      tap(screen.recyclerView.findViewHolderForAdapterPosition(0).itemView);
      tap(screen.findViewById(R.id.pause));
      // idleFor advances the main looper clock by 600 ms and runs anything due by then, so a blink
      // step in that window takes effect. While paused, the label is expected hidden at that
      // point.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
      assertEquals(View.INVISIBLE, time.getVisibility());
      tap(screen.findViewById(R.id.play));
      assertTrue(host.service(AudioService.class).isPlaying());
      // The same 600 ms wait while playing must leave the label visible.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
      assertEquals(View.VISIBLE, time.getVisibility());
   }

   @Test
   public void fileTrackInfoShowsTheFilesTags() throws Exception {
      DataSource source = host.assetSource("music/567250_1.ogg");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      Dialog info = trackInfo(open(), 0);
      assertEquals("Whistles 1", text(info.findViewById(R.id.title_text)));
      assertEquals("Adam Tones", text(info.findViewById(R.id.artist_text)));
      assertEquals("A short tone", text(info.findViewById(R.id.description_text)));
   }

   @Test
   public void streamWithoutMetadataShowsOfflineToastAndOnlyTheTitle() throws Exception {
      // No context is created, so this HttpServer answers every request with 404. The test expects
      // the screen to treat that as offline.
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
      server.start();
      try {
         Audio567250 screen = open();
         // Row 3 is expected to be the stream. Its dialog keeps only the title and hides
         // shoutcast_text.
         Dialog info = trackInfo(screen, 3);
         assertEquals(screen.getString(R.string.metadata_status_offline), ShadowToast.getTextOfLatestToast());
         assertEquals("Whistles live", text(info.findViewById(R.id.title_text)));
         assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      } finally {
         // Stopping in finally frees port 8765 even when an assertion fails.
         server.stop(0);
      }
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      AudioCacheService cache = host.service(AudioCacheService.class);
      ActivityController<Audio567250> controller = Robolectric.buildActivity(Audio567250.class).setup();
      host.drain();
      tap(controller.get().recyclerView.findViewHolderForAdapterPosition(0).itemView);
      controller.pause().stop();
      host.drain();
      // Stopping is expected to release exactly two service connections.
      assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
      controller.restart().resume();
      host.drain();
      // On return, row 0's file is expected PLAYING in the cache.
      assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("567250_1.ogg").state);
   }
}
