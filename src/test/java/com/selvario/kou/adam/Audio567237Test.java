/*
 * Checks under Robolectric the Audio567237 screen. It covers tap-to-play, the file track info
 * dialog, a stream status page served by a local HttpServer, the write-settings prompt, the
 * AutoPlayTrack intent extra, and cache re-sync after stop and restart. open builds the activity
 * with the given intent (null for a plain launch) and drains the host. tapRow, pick and trackTitle
 * wrap the view and menu steps the tests share, each draining after the action.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio567237Test {

   private final AppHost host = new AppHost();

   private Audio567237 open(Intent intent) {
      Audio567237 screen = Robolectric.buildActivity(Audio567237.class, intent).setup().get();
      host.drain();
      return screen;
   }

   private void tapRow(Audio567237 screen, int row) {
      screen.playlistView.findViewHolderForAdapterPosition(row).itemView.performClick();
      host.drain();
   }

   private void pick(Audio567237 screen, int group, int row) {
      // The RoboMenuItem id carries the row and its group id the action, which is enough for
      // onContextItemSelected without a shown menu.
      RoboMenuItem item = new RoboMenuItem(row);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
      host.drain();
   }

   private String trackTitle(Audio567237 screen) {
      return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
   }

   @Test
   public void opensFromHomeAndPlaysATappedTrack() {
      Audio567237 screen = host.openFromHome(Audio567237.class);
      tapRow(screen, 1);
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Sweeps 2", trackTitle(screen));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
   }

   @Test
   public void fileTrackInfoShowsItsTags() throws Exception {
      DataSource source = host.assetSource("music/567237_1.ogg");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      Audio567237 screen = open(null);
      pick(screen, 6, 0);
      Dialog info = ShadowDialog.getLatestDialog();
      assertTrue(info.isShowing());
      assertEquals("Adam Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
      assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
   }

   /** This screen remembers a stream whose status page has no figures and asks it no more. */
   @Test
   public void aStreamPageWithoutFiguresIsAskedOnce() throws Exception {
      AtomicInteger asked = new AtomicInteger();
      // The screen's stream at row 3 is expected to request /7.html on localhost port 8765. The
      // bind fails if that port is already taken.
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
      // Counts each request, then answers 200 with a page that holds no figures.
      // sendResponseHeaders is given the exact body length before the bytes are written and the
      // exchange closed.
      server.createContext("/7.html", exchange -> {
         asked.incrementAndGet();
         byte[] body = "<html><body>no figures</body></html>".getBytes("UTF-8");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try {
         Audio567237 screen = open(null);
         // Both picks of row 3 use the same server, so a request made by either pick would raise
         // the count checked below.
         pick(screen, 6, 3);
         pick(screen, 6, 3);
         assertEquals(1, asked.get());
         // Even with the page asked only once, the latest dialog still carries the item's title
         // "Sweeps live".
         assertEquals("Sweeps live", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
      } finally {
         // Stopping in finally frees port 8765 even when an assertion fails.
         server.stop(0);
      }
   }

   @Test
   public void writeSettingsOpensForThisApp() {
      AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
      // Setting OPSTR_WRITE_SETTINGS to MODE_IGNORED for this uid and package makes the
      // write-settings check fail. Picking group 2 row 0 is then expected to show an AlertDialog
      // whose positive button is clicked next.
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
      Audio567237 screen = open(null);
      pick(screen, 2, 0);
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.drain();
      // The click is expected to start ACTION_MANAGE_WRITE_SETTINGS for a result, with a package:
      // URI naming this app.
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:com.selvario.kou.adam", settings.intent.getDataString());
   }

   @Test
   public void autoPlayTrackStartsOnlyWhileTheServiceIsStopped() {
      // The service is still stopped at the first launch, so AutoPlayTrack 1 plays the second row,
      // "Sweeps 2".
      Audio567237 first = open(new Intent().putExtra("AutoPlayTrack", 1));
      assertEquals("Sweeps 2", trackTitle(first));
      // This launch asks for row 0 while the service already plays, so playback goes on and the
      // title stays "Sweeps 2".
      Audio567237 second = open(new Intent().putExtra("AutoPlayTrack", 0));
      assertTrue(host.service(AudioService.class).isPlaying());
      assertEquals("Sweeps 2", trackTitle(second));
   }

   @Test
   public void cacheServiceIsBoundAndSyncsThePlayingTrackOnReturn() {
      AudioCacheService cache = host.service(AudioCacheService.class);
      ActivityController<Audio567237> controller = Robolectric.buildActivity(Audio567237.class).setup();
      host.drain();
      tapRow(controller.get(), 0);
      controller.pause().stop();
      host.drain();
      // Stopping the activity is expected to release exactly two bound service connections.
      assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
      controller.restart().resume();
      host.drain();
      // After restart and resume, the cache entry for row 0's file is expected to be PLAYING
      // again.
      assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("567237_1.ogg").state);
   }
}
