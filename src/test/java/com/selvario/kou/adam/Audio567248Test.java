/*
 * Checks under Robolectric the Audio567248 screen: tap-to-play, the track info dialog for a tagged
 * asset, the AutoPlayTrack extra gated on the service state, and cache re-sync after the activity
 * stops and returns. Only tapRow is shared, clicking a row and draining the host. The other tests
 * build the menu item, launch the activity and drain inline.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class Audio567248Test {

   private final AppHost host = new AppHost();

   private void tapRow(Audio567248 screen, int row) {
      screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
      host.drain();
   }

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567248 screen = host.openFromHome(Audio567248.class);
      // Position 0 is the first row, so the expected title is "Beeps 1".
      tapRow(screen, 0);
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Beeps 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void trackInfoShowsTheTagsOfAFile() throws Exception {
      DataSource source = host.assetSource("music/567248_1.ogg");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      Audio567248 screen = host.openFromHome(Audio567248.class);
      // The item id 0 names the row and group id 6 the action. The dialog is expected to combine
      // the row's title with the artist registered for its asset.
      RoboMenuItem item = new RoboMenuItem(0);
      item.setGroupId(6);
      screen.onContextItemSelected(item);
      host.drain();
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Beeps 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
      assertEquals("Adam Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
      assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
   }

   /** This screen's autoplay gate is a stopped service: a second launch does not restart the playing list. */
   @Test
   public void autoPlayTrackStartsOnlyWhileTheServiceIsStopped() {
      // The service is still stopped here, so AutoPlayTrack 1 autoplays the second row, "Beeps 2".
      Audio567248 first = Robolectric.buildActivity(Audio567248.class, new Intent().putExtra("AutoPlayTrack", 1)).setup().get();
      host.drain();
      assertEquals("Beeps 2", ((TextView) first.findViewById(R.id.track_title)).getText().toString());
      // This launch asks for row 0 while the list already plays, so the title it shows is expected
      // to stay "Beeps 2".
      Audio567248 second = Robolectric.buildActivity(Audio567248.class, new Intent().putExtra("AutoPlayTrack", 0)).setup().get();
      host.drain();
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Beeps 2", ((TextView) second.findViewById(R.id.track_title)).getText().toString());
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      AudioCacheService cache = host.service(AudioCacheService.class);
      ActivityController<Audio567248> controller = Robolectric.buildActivity(Audio567248.class).setup();
      host.drain();
      tapRow(controller.get(), 0);
      // pause then stop takes the activity through leaving the screen, and the two released
      // connections are checked only after the drain.
      controller.pause().stop();
      host.drain();
      assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
      // restart then resume brings the activity back, after which row 0's file is expected PLAYING
      // in the cache.
      controller.restart().resume();
      host.drain();
      assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("567248_1.ogg").state);
   }
}
