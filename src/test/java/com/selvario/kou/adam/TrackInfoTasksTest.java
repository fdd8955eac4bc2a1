/*
 * Runs the metadata tasks on their background thread and collects what each hands back on the main
 * thread. For streams, a local HTTP server answers only /7.html with the page the test set, while
 * the task is given the /live url on the same host, so any figures it reports came from that
 * status page. For local tracks, tag values are registered with Robolectric's metadata retriever
 * shadow for an asset and must come back through AssetTrackInfoTask.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

   private HttpServer server;
   private String page;
   private String streamUrl;
   /**
    * Every callback appends here in call order: a result as one entry, an error as the url
    * followed by its code.
    */
   private final List<Object> delivered = new ArrayList<>();

   private final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
      @Override
      public void onResult(StreamMetadata m) {
         delivered.add(m);
      }

      @Override
      public void onError(String url, int code) {
         delivered.add(url);
         delivered.add(code);
      }
   };

   @Before
   public void startServer() throws Exception {
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/7.html", exchange -> {
         byte[] body = page.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      // Nothing serves /live itself.
      streamUrl = "http://localhost:" + server.getAddress().getPort() + "/live";
   }

   @After
   public void stopServer() {
      server.stop(0);
   }

   /** Waits for doInBackground, then lets the main looper run onPostExecute. */
   private static void finish(MetadataTask<?> task) throws Exception {
      // The timeout turns a hung task into a failure instead of a stuck test.
      task.get(10, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void statusPageGivesTheStreamFigures() throws Exception {
      // The first six comma fields fill the figures in order; everything after the sixth comma,
      // commas included, becomes the song title.
      page = "<html><body>12,1,30,100,9,128,Band, The - Song</body></html>";
      MetadataFetchTask task = new MetadataFetchTask(listener);
      task.execute(streamUrl);
      finish(task);
      assertEquals(1, delivered.size());
      StreamMetadata m = (StreamMetadata) delivered.get(0);
      assertEquals("12 1 30 100 9 128", m.currentListeners + " " + m.status + " " + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
      assertEquals("Band, The - Song", m.getSongTitle());
   }

   @Test
   public void urlWithoutStatusPageGivesErrorCodeAndEmptyMetadata() throws Exception {
      page = "<html><body>Not Found</body></html>";
      MetadataFetchTask task = new MetadataFetchTask(listener);
      task.execute(streamUrl);
      finish(task);
      // Stopping the server makes the second fetch fail at the connection instead of on the page.
      server.stop(0);
      task = new MetadataFetchTask(listener);
      task.execute(streamUrl);
      finish(task);
      // Each failed fetch delivers three entries: the url, its code, then the shared empty
      // metadata through onResult; a page without figures gives -1 and no server gives -3.
      assertEquals(6, delivered.size());
      assertEquals(streamUrl, delivered.get(0));
      assertEquals(-1, delivered.get(1));
      assertSame(StreamMetadata.empty(), delivered.get(2));
      assertEquals(-3, delivered.get(4));
      assertSame(StreamMetadata.empty(), delivered.get(5));
   }

   @Test
   public void assetTagsGiveArtistAlbumYear() throws Exception {
      AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("music/567231_1.ogg");
      // The shadow answers only for a source with this descriptor, offset and length, which is the
      // range the task reads from the AssetFileDescriptor it is given.
      DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Adam Tones");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
      // Ogg files carry the year as a DATE comment.
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");
      AssetTrackInfoTask task = new AssetTrackInfoTask((InfoCallback) delivered::add);
      task.execute(file);
      finish(task);
      TrackInfo info = (TrackInfo) delivered.get(0);
      assertEquals("Adam Tones|Tones|2026", info.artist + "|" + info.album + "|" + info.year);
   }
}
