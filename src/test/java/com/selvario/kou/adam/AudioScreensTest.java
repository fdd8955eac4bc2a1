/*
 * Runs two lifecycle checks on every screen in HomeActivity.SCREENS, each through a real
 * Robolectric activity. One checks that track info asked for before a recreate shows in the
 * restored dialog. The other checks that a screen whose audio service connection reported a
 * disconnect still unbinds when it stops.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;

/** What every audio screen does alike, tried on each of them. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

   private final AppHost host = new AppHost();

   private ActivityController<? extends Activity> open(Class<?> screen) {
      // setup() creates, starts and resumes the screen; the drain then runs the service work that
      // it started.
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
      host.drain();
      return controller;
   }

   @Test
   public void aFileTrackInfoFetchedWhileTheScreenTurnsShowsOnceThePlaylistIsBack() throws Exception {
      for (Class<?> screen : HomeActivity.SCREENS) {
         // The screen's simple name without "Audio", for example 567231, which names its first
         // asset, music/567231_1.ogg.
         String number = screen.getSimpleName().substring("Audio".length());
         ShadowMediaMetadataRetriever.addMetadata(host.assetSource("music/" + number + "_1.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + number);
         ActivityController<? extends Activity> controller = open(screen);
         RoboMenuItem trackInfo = new RoboMenuItem(0);
         trackInfo.setGroupId(6);
         controller.get().onContextItemSelected(trackInfo);
         // Recreates the screen after the track info request, so the result has to reach the new
         // instance.
         controller.recreate();
         // Robolectric keeps dialogs out of the saved state; the framework restores dialog 3 as this does.
         controller.get().showDialog(3);
         host.drain();
         TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
         assertEquals(screen.getSimpleName(), "Artist " + number, artist.getText().toString());
      }
   }

   @Test
   public void aStopAfterTheAudioServiceDisconnectedStillUnbindsIt() {
      for (Class<?> screen : HomeActivity.SCREENS) {
         ActivityController<? extends Activity> controller = open(screen);
         int unbound = shadowOf(host.app).getUnboundServiceConnections().size();
         // Iterates over a copy, since the callbacks may change the bound connections.
         for (ServiceConnection connection : new ArrayList<>(shadowOf(host.app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
         }
         controller.pause().stop();
         // Stopping still adds two unbinds, counting the connection that was told it had
         // disconnected.
         assertEquals(screen.getSimpleName(), unbound + 2, shadowOf(host.app).getUnboundServiceConnections().size());
         controller.destroy();
      }
   }
}
