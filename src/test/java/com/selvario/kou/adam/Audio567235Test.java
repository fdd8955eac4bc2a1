/*
 * Checks under Robolectric that the Audio567235 screen, opened through AppHost, plays a tapped
 * playlist row. It checks that AudioService reports playing, the title reads "Pulses 2" and the
 * pause control is visible. A second test registers a fake artist for one asset, picks context
 * group 6 for row 0, and expects the latest dialog to show that artist and the description "A
 * short tone".
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio567235Test {

   /**
    * JUnit builds a new test instance for each test method, so each test gets its own AppHost and
    * no host state carries over.
    */
   private final AppHost host = new AppHost();

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567235 screen = host.openFromHome(Audio567235.class);
      // Adapter positions start at zero, so position 1 is the second row, which is why the
      // expected title is "Pulses 2".
      screen.playlistView.findViewHolderForAdapterPosition(1).itemView.performClick();
      host.drain();
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Pulses 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   /** The asset's tags reach dialog 2 through Audio567235_TrackInfoCallback. */
   @Test
   public void fileTrackInfoShowsItsTags() throws Exception {
      DataSource source = host.assetSource("music/567235_1.ogg");
      // The shadow retriever keys this artist to the exact DataSource built for
      // music/567235_1.ogg, so the screen sees it only if it opens that same asset.
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Pulses");
      Audio567235 screen = host.openFromHome(Audio567235.class);
      RoboMenuItem item = new RoboMenuItem(0);
      item.setGroupId(6);
      screen.onContextItemSelected(item);
      host.drain();
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Adam Pulses", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
      assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
   }
}
