/*
 * Checks under Robolectric tap-to-play, the track info dialog, the removal of dialog 3 after it
 * fails or finds nothing pending, and AudioCacheService re-sync after the activity stops and
 * returns. The helpers open, tapRow and pick each end with host.drain(), so tests can assert
 * straight after them. pick builds a RoboMenuItem whose id is the row and whose group id picks the
 * action, then hands it to onContextItemSelected with no real context menu.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio567236Test {

   private final AppHost host = new AppHost();

   private Audio567236 open() {
      return host.openFromHome(Audio567236.class);
   }

   private void tapRow(Audio567236 screen, int row) {
      // findViewHolderForAdapterPosition returns null for a row that is not laid out, so row must
      // be one the RecyclerView has already bound.
      screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
      host.drain();
   }

   private void pick(Audio567236 screen, int group, int row) {
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
      host.drain();
   }

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567236 screen = open();
      tapRow(screen, 0);
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Sirens 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void fileTrackInfoShowsItsTagsAndKeepsItsDescription() throws Exception {
      DataSource source = host.assetSource("music/567236_1.ogg");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      Audio567236 screen = open();
      // Group 6 with row 0 is expected to open the info dialog for 567236_1.ogg, the asset given
      // an artist above.
      pick(screen, 6, 0);
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Adam Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
      assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
   }

   @Test
   public void progressDialogIsRemovedWhenAnAssetCannotBeOpenedOrNothingIsPending() {
      // Robolectric's removeDialog forgets the dialog without dismissing it: the next showDialog
      // of a removed dialog creates a new one (and prepares it), a kept one is shown again as is.
      Audio567236 screen = open();
      // The url names no asset, so the test expects opening it to fail with an unable_to_read_file
      // toast that carries the title "Gone".
      AudioItem missing = new AudioItem();
      missing.title = "Gone";
      missing.url = "gone.ogg";
      screen.pendingTrackInfoItem = missing;
      screen.showDialog(3);
      host.drain();
      Dialog first = ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.unable_to_read_file, "Gone"), ShadowToast.getTextOfLatestToast());
      // The field is not touched between rounds, so the no_track_loaded toast expected next means
      // the first round cleared pendingTrackInfoItem. assertNotSame shows the first dialog was
      // removed, not kept.
      screen.showDialog(3);
      host.drain();
      Dialog second = ShadowDialog.getLatestDialog();
      assertNotSame(first, second);
      assertEquals(screen.getString(R.string.no_track_loaded), ShadowToast.getTextOfLatestToast());
      screen.showDialog(3);
      // A third call with nothing pending must again yield a fresh dialog, so the removal also
      // happens on the nothing-pending path.
      assertNotSame(second, ShadowDialog.getLatestDialog());
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      AudioCacheService cache = host.service(AudioCacheService.class);
      // Built directly rather than through openFromHome because the test needs the controller to
      // drive pause, stop, restart and resume.
      ActivityController<Audio567236> controller = Robolectric.buildActivity(Audio567236.class).setup();
      host.drain();
      tapRow(controller.get(), 0);
      controller.pause().stop();
      host.drain();
      controller.restart().resume();
      host.drain();
      // After the return, the cache entry for row 0's file is expected in the PLAYING state.
      assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("567236_1.ogg").state);
   }
}
