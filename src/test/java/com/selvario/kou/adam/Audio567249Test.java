/*
 * Checks under Robolectric the Audio567249 screen: tap-to-play, the track info dialog filled from
 * an asset's tags, the fallback to an item's own fields when tags cannot be read, and cache
 * re-sync after stop and restart. Screens come from openFromHome or a direct Robolectric build.
 * Each launch is followed by host.drain() before any click, menu pick or showDialog call, and
 * those steps drain again before assertions.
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
public class Audio567249Test {

   private final AppHost host = new AppHost();

   private void tapRow(Audio567249 screen, int row) {
      screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
      host.drain();
   }

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567249 screen = host.openFromHome(Audio567249.class);
      // Position 1 is the second row, hence "Hums 2".
      tapRow(screen, 1);
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Hums 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   /** This screen takes a file's tags as an item (TrackInfoListener), title included. */
   @Test
   public void fileTrackInfoShowsItsTags() throws Exception {
      DataSource source = host.assetSource("music/567249_1.ogg");
      // A tag title is registered along with the artist, so the dialog can show "Low Hum" in place
      // of the row's own title.
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Hum");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      // The metadata is registered before this launch, and both are keyed to the same asset path,
      // music/567249_1.ogg.
      Audio567249 screen = Robolectric.buildActivity(Audio567249.class).setup().get();
      host.drain();
      RoboMenuItem item = new RoboMenuItem(0);
      item.setGroupId(6);
      screen.onContextItemSelected(item);
      host.drain();
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Low Hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
      assertEquals("Adam Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
      assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
   }

   /** Tags that cannot be read leave the item's own title and description in the dialog. */
   @Test
   public void unreadableTagsShowTheItemsOwnFields() {
      Audio567249 screen = Robolectric.buildActivity(Audio567249.class).setup().get();
      host.drain();
      AudioItem remote = new AudioItem();
      remote.title = "Far";
      remote.description = "Away";
      remote.url = "http://localhost:8765/far.ogg";
      // Reading tags from this url, keyed with an empty header map, now throws, so the screen gets
      // no tags for this item.
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote.url, new HashMap<String, String>()), new IllegalArgumentException());
      // Setting trackInfoItem and calling showDialog(3) directly skips the context menu and hands
      // the screen an item that is not in its list.
      screen.trackInfoItem = remote;
      screen.showDialog(3);
      host.drain();
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Far", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
      // With no tags read, the description also comes from the item itself.
      assertEquals("Away", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      AudioCacheService cache = host.service(AudioCacheService.class);
      ActivityController<Audio567249> controller = Robolectric.buildActivity(Audio567249.class).setup();
      host.drain();
      tapRow(controller.get(), 0);
      controller.pause().stop();
      host.drain();
      // Stopping is expected to release exactly two service connections.
      assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
      controller.restart().resume();
      host.drain();
      // After the return, row 0's file is expected PLAYING in the cache.
      assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("567249_1.ogg").state);
   }
}
