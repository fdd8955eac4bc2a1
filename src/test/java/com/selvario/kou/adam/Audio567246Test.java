/*
 * Checks under Robolectric the Audio567246 screen: tap-to-play and restarting a row from its start
 * through context group 18. It also covers the track info dialog for a tagged asset, an unreadable
 * remote file and a missing asset, and cache re-sync after stop and restart. open, tapRow and pick
 * each end with host.drain(). pick sends onContextItemSelected a RoboMenuItem whose id is the row
 * and whose group id picks the action.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio567246Test {

   private final AppHost host = new AppHost();

   private Audio567246 open() {
      return host.openFromHome(Audio567246.class);
   }

   private void tapRow(Audio567246 screen, int row) {
      screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
      host.drain();
   }

   private void pick(Audio567246 screen, int group, int row) {
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
      host.drain();
   }

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567246 screen = open();
      tapRow(screen, 0);
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Drones 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void restartFromTheBeginningSeeksOnlyThePlayingRow() {
      Audio567246 screen = open();
      tapRow(screen, 0);
      // Pausing first means playback does not move the position set by seekTo between the two
      // picks below.
      screen.findViewById(R.id.pause).performClick();
      host.drain();
      AudioService service = host.service(AudioService.class);
      service.seekTo(1500);
      // Row 1 is not the playing row, so restarting it must leave the service at 1500 ms.
      pick(screen, 18, 1);
      assertEquals(1500, service.getCurrentPosition());
      // Row 0 is the playing row, so the same action seeks it back to 0.
      pick(screen, 18, 0);
      assertEquals(0, service.getCurrentPosition());
   }

   /** A file shows its tags; one whose tags cannot be read, or an asset that cannot be opened, still its title and description. */
   @Test
   public void trackInfoShowsFileTagsElseTitleAndDescription() throws Exception {
      DataSource source = host.assetSource("music/567246_1.ogg");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      Audio567246 screen = open();
      pick(screen, 6, 0);
      // Group 6 on row 0 opens the tagged asset's info, and the registered artist is expected in
      // it.
      assertEquals("Adam Tones", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
      // Robolectric prepares a dialog only when it creates it, so each later round gets a new one.
      screen.removeDialog(2);
      AudioItem remote = new AudioItem();
      remote.title = "Far";
      remote.description = "Away";
      remote.url = "http://localhost:8765/far.ogg";
      // Reading tags from this url, keyed with an empty header map, now throws
      // IllegalArgumentException, so no tags can be read for the remote item.
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.url, new HashMap<String, String>()), new IllegalArgumentException());
      AudioItem missing = new AudioItem();
      missing.title = "Gone";
      missing.description = "Missing asset";
      missing.url = "gone.ogg";
      // Each round sets pendingItem, shows dialog 3 and expects the latest dialog to hold the
      // item's own title and description. Dialog 2 is removed after each round so the next round
      // does not reuse a dialog prepared for the previous item.
      for (AudioItem item : new AudioItem[] { remote, missing }) {
         screen.pendingItem = item;
         screen.showDialog(3);
         host.drain();
         Dialog info = ShadowDialog.getLatestDialog();
         assertTrue(info.isShowing());
         assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
         assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
         screen.removeDialog(2);
      }
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      AudioCacheService cache = host.service(AudioCacheService.class);
      ActivityController<Audio567246> controller = Robolectric.buildActivity(Audio567246.class).setup();
      host.drain();
      tapRow(controller.get(), 0);
      controller.pause().stop();
      host.drain();
      // Stopping is expected to release exactly two service connections.
      assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
      controller.restart().resume();
      host.drain();
      // On return, row 0's file is expected to be marked PLAYING in the cache.
      assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("567246_1.ogg").state);
   }
}
