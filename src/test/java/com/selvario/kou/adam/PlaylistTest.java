/*
 * Exercises Playlist in three areas: saving and reloading through PlaylistLoader, moving through
 * tracks with advance and previous under each repeat and shuffle mode, and building a playlist
 * whose entry points at a PLS file served by an in-process HTTP server. The helpers list and visit
 * build a plain playlist and record the index after each move, so each navigation check compares a
 * whole path as one string.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

   private final Application app = RuntimeEnvironment.getApplication();

   /**
    * Each url also serves as its own title and description, and every track gets the type "File",
    * so only the count and order of tracks matter to the tests that use it.
    */
   private static Playlist list(String... urls) {
      String[] types = new String[urls.length];
      Arrays.fill(types, "File");
      return new Playlist.PlaylistBuilder("id", "name").addTracks(urls, urls, urls, types).build();
   }

   /**
    * Records getCurrentIndex after each step, space separated, with forward steps as MANUAL
    * advances; three forward steps over a fresh three-track list give "0 1 2".
    */
   private static String visit(Playlist p, int steps, boolean forward) {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < steps; i++) {
         if (forward) {
            p.advance(Playlist.AdvanceReason.MANUAL);
         } else {
            p.previous();
         }
         s.append(p.getCurrentIndex()).append(' ');
      }
      return s.toString().trim();
   }

   @Test
   public void loaderRoundTripsThePlaylistWithItsSaveTimeAndReportsBadFiles() throws Exception {
      Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("owner", "name");
      b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      b.description = "d";
      b.author = "a";
      b.artwork = "art";
      b.version = 3;
      b.fontStyle = 2;
      b.currentIndex = 1;
      b.order = new int[] {1, 0};
      Playlist saved = b.addTracks(new String[] {"x.ogg", "http://h/live"}, new String[] {"X", "L"},
            new String[] {"dx", "dl"}, new String[] {"file", "STREAM"}).build();
      saved.playerState = AudioService.PlaybackState.Paused;
      long before = System.currentTimeMillis();
      new Playlist.PlaylistLoader(saved).save(app, "p.json");

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(app, "p.json");
      // Loading alone does not finish the loader; isFinished turns true only once getPlaylist has
      // built the playlist.
      assertFalse(loader.isFinished());
      assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
      Playlist p = loader.getPlaylist(app);
      assertTrue(loader.isFinished());
      // folder and source were never set on the builder, so "music" and AUTOMATIC are the values
      // the loaded playlist takes when none were given.
      assertEquals("owner name music d a art", String.join(" ", p.id, p.name, p.folder, p.description, p.author, p.artwork));
      assertEquals(Arrays.asList(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, Playlist.PlaylistSource.AUTOMATIC,
            AudioService.PlaybackState.Paused, 3, 2, 1), Arrays.asList(p.repeatMode, p.shuffleMode, p.source, p.playerState, p.version, p.fontStyle, p.currentIndex));
      assertArrayEquals(new int[] {1, 0}, p.order);
      assertArrayEquals(new String[] {"file", "STREAM"}, p.trackTypes);
      assertEquals("L dl http://h/live", String.join(" ", p.getItem(1).title, p.getItem(1).description, p.getUrl(1)));
      assertTrue(p.getItem(1).trackType.isLive());
      assertTrue(p.hasSameOrder(saved) && p.isSamePlaylist(saved) && !p.isSameInstance(saved));

      try {
         new Playlist.PlaylistLoader().load(app, "missing.json");
         fail();
      } catch (FileNotFoundException expected) {
      }
      // A truncated JSON object: the file exists, so the load must fail with a plain IOException
      // rather than FileNotFoundException, and leave the loader marked as failed.
      try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
         out.write("{\"id\":".getBytes("UTF-8"));
      }
      Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
      try {
         bad.load(app, "bad.json");
         fail();
      } catch (FileNotFoundException e) {
         fail();
      } catch (IOException expected) {
         assertTrue(bad.hasFailed());
      }
   }

   @Test
   public void advanceAndPreviousFollowRepeatAndShuffle() {
      Playlist p = list("a", "b", "c");
      // With no repeat, stepping past the last track gives -1 and the next step starts again at 0;
      // stepping back from 0 likewise gives -1 before 2 and 1.
      assertEquals("0 1 2 -1 0", visit(p, 5, true));
      assertEquals("-1 2 1", visit(p, 3, false));
      p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // Under ALL_TRACKS, from index 1 the steps go to 2, wrap to 0, then reach 1.
      assertEquals("2 0 1", visit(p, 3, true));
      p.setCurrentIndex(0);
      assertEquals("2", visit(p, 1, false));
      p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      assertEquals("0", visit(p, 1, true));

      Playlist q = list("a", "b", "c");
      q.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      // order lists track indices in play order, so advancing visits 2, 0, 1 and then -1; from
      // index 1, third in that order, going back gives 0, then 2, then -1.
      q.order = new int[] {2, 0, 1};
      assertFalse(q.hasSameOrder(list("a", "b", "c")));
      assertEquals("2 0 1 -1", visit(q, 4, true));
      q.setCurrentIndex(1);
      assertEquals("0 2 -1", visit(q, 3, false));
      q.shuffle();
      int[] sorted = q.order.clone();
      Arrays.sort(sorted);
      assertArrayEquals(new int[] {0, 1, 2}, sorted);
   }

   @Test
   public void builderExpandsARemotePlsIntoItsTracks() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/lists/radio.pls", exchange -> {
         byte[] body = "[playlist]\nFile1=one.ogg\nTitle1=One\nFile2=http://localhost:8765/live\nLength2=-1\nNumberOfEntries=2\n".getBytes("UTF-8");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try {
         String url = "http://localhost:" + server.getAddress().getPort() + "/lists/radio.pls";
         Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "name");
         Playlist p = b.addTracks(new String[] {"a.ogg", url}, new String[] {"A", "Radio"},
               new String[] {"da", "dr"}, new String[] {"file", "Playlist"}).build();
         assertTrue(b.isFinished());
         assertEquals(3, p.size());
         // The relative File1 is resolved against the PLS url; its title comes from Title1, while
         // its description is the one of the replaced entry.
         assertEquals(url.replace("radio.pls", "one.ogg") + " One dr", String.join(" ", p.getUrl(1), p.getItem(1).title, p.getItem(1).description));
         // File2 has no title in the PLS, so it keeps the entry's title "Radio", and its Length2
         // of -1 marks it live; its url is only stored, never fetched.
         assertEquals("http://localhost:8765/live Radio", p.getUrl(2) + " " + p.getItem(2).title);
         assertTrue(p.getItem(2).trackType.isLive() && !p.getItem(1).trackType.isLive());
      } finally {
         server.stop(0);
      }
   }
}
