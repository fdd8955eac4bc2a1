/*
 * Tests AudioCacheService as a screen uses it, under Robolectric, with a local HTTP server on a
 * free port that serves the audio and HTML bodies. Each test binds the service through AppHost,
 * then checks item states, files on disk and the download notification. Downloads go through
 * FileDownloader. Some tests start it by hand from the next started-service intent. The release
 * latch can hold slow.ogg halfway, so a test can see progress or cancel while bytes are still
 * owed. Before each bind, setUp sets every cache file name's entry to null, so no map carries over
 * from another test.
 */
package com.selvario.kou.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import com.selvario.kou.adam.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService's jobs as a screen uses them, with its helper services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

   /**
    * Prefix for extra keys; start() appends the extra's own name to it.
    */
   private static final String EXTRA = "com.selvario.kou.adam.extra.";
   /**
    * Prefix for service actions, such as START, DELETE, SAVE_CACHE and LOAD_CACHE.
    */
   private static final String ACTION = "com.selvario.kou.adam.AudioCache.action.";

   /**
    * Not final because saveCacheAndLoadCacheRoundTripTheMap swaps in a new host to begin again
    * from disk.
    */
   private AppHost host = new AppHost();
   /**
    * Counted down once, either by a test or by tearDown, to let slow.ogg send its second half.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   private HttpServer server;
   private AudioCacheService cache;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system pick a free port; url() reads it back from getAddress().
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      // A cached pool keeps a slow.ogg response that is blocked on the latch from holding up other
      // requests.
      server.setExecutor(Executors.newCachedThreadPool());
      // a.ogg: 4000 bytes; slow.ogg: 2000 bytes, then 2000 more once the test releases it
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         boolean html = path.endsWith(".html");
         exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/ogg");
         // The declared length matches what is written: 6 bytes for HTML, and 2000 plus 2000 bytes
         // for audio.
         exchange.sendResponseHeaders(200, html ? 6 : 4000);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[html ? 6 : 2000]);
            out.flush();
            // Waits at most 5 seconds; after that the rest is written even if no test released it.
            if (path.startsWith("/slow")) release.await(5, TimeUnit.SECONDS);
            if (!html) out.write(new byte[2000]);
         } catch (Exception e) {
            // the client went away
         }
      });
      server.start();
      // Sets to null the entry for each of the three cache file names the tests use, so each test
      // binds to fresh maps.
      for (String name : new String[] {"audio_cache.dat", "Audio567234_cache.dat", "rt.dat"}) AudioCacheService.putCache(name, null);
      cache = bind();
   }

   @After
   public void tearDown() {
      // LocalBroadcastManager outlives the test: take the service's receivers off it
      cache.onDestroy();
      // Frees any handler still waiting on the latch so that server.stop(0) is not left with a
      // blocked exchange.
      release.countDown();
      server.stop(0);
   }

   /** Binds as a screen does and returns the service from its binder. */
   private AudioCacheService bind() {
      // One-element array so the anonymous connection can hand the service back to this method.
      final AudioCacheService[] bound = new AudioCacheService[1];
      host.service(AudioCacheService.class);
      host.app.bindService(new Intent(ACTION + "START").setClass(host.app, AudioCacheService.class), new ServiceConnection() {
         @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() unwraps it into the instance
            // the tests call directly.
            bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         }
         @Override public void onServiceDisconnected(ComponentName name) { }
      }, Context.BIND_AUTO_CREATE);
      // Without draining, onServiceConnected would not have run yet and this would return null.
      host.drain();
      return bound[0];
   }

   private String url(String name) {
      return "http://localhost:" + server.getAddress().getPort() + "/" + name;
   }

   private void start(String action, String extra, String value) {
      // For example, start("DELETE", "FROM_URI", key) sends action ACTION + "DELETE" with extra
      // EXTRA + "FROM_URI" set to key, then drains.
      host.app.startService(new Intent(ACTION + action).setClass(host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
      host.drain();
   }

   /** Hands the downloader its request and delivers replies until the condition holds. */
   private void runDownloaderUntil(BooleanSupplier condition) throws Exception {
      // download() only asks for FileDownloader to be started; the test takes that intent and
      // delivers it to a hosted downloader itself.
      Intent request = shadowOf(host.app).getNextStartedService();
      host.service(FileDownloader.class).onStartCommand(request, 0, 1);
      // Polls up to 2000 times at 10 ms each, about 20 seconds, idling the main looper each time
      // so replies posted from the download thread get handled.
      for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Fails the test if the condition never held within the polling limit.
      assertTrue(condition.getAsBoolean());
   }

   private Notification notification() {
      NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
      // Null when no notification with this id is showing, which several tests assert at their
      // end.
      return shadowOf(nm).getNotification(R.id.audio_download_notification);
   }

   @Test
   public void downloadShowsProgressAndEndsCachedAndDownloaded() throws Exception {
      String key = url("slow.ogg");
      assertTrue(cache.download(key, false, false, null));
      assertEquals(CacheState.QUEUED, cache.getItem(key).state);
      // Progress rises above 0 once the first 2000 bytes arrive while the server holds the rest.
      runDownloaderUntil(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
      // The maximum equals the 4000-byte Content-Length that the server declared.
      assertEquals(4000, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      assertEquals(new File(cache.getFilePath(key)).getName(), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      assertEquals(CacheState.DOWNLOADING, cache.getItem(key).state);
      // Lets the server send the remaining 2000 bytes; the drain then handles the completion.
      release.countDown();
      host.drain();
      CacheItem item = cache.getItem(key);
      assertEquals(CacheState.DOWNLOADED, item.state);
      assertTrue(item.cached);
      assertEquals(4000, new File(item.filePath).length());
      assertNull(notification());
   }

   @Test
   public void cancelStopsTheRunningDownload() throws Exception {
      String key = url("slow.ogg");
      cache.download(key, false, false, null);
      runDownloaderUntil(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
      // Cancels while the server is still holding back half of the body.
      cache.cancelDownload(key);
      host.drain();
      assertEquals(CacheState.CANCELLED, cache.getItem(key).state);
      assertFalse(new File(cache.getFilePath(key)).exists());
      assertNull(notification());
   }

   @Test
   public void anHtmlPageInPlaceOfAudioEndsInError() {
      // Served as text/html with a 6-byte body.
      String key = url("page.html");
      cache.downloadItem(key);
      host.drain();
      assertEquals(CacheState.ERROR, cache.getItem(key).state);
      assertFalse(cache.getItem(key).cached);
      assertFalse(new File(cache.getFilePath(key)).exists());
      assertNull(notification());
   }

   @Test
   public void aDownloadFinishedAfterSwitchingIsRecordedInItsOwnFile() throws Exception {
      String key = url("slow.ogg");
      // The download starts under rt.dat and completes only after switching back to
      // audio_cache.dat.
      cache.switchFile("rt.dat");
      host.drain();
      cache.download(key, false, false, null);
      runDownloaderUntil(() -> cache.getItem(key).state == CacheState.DOWNLOADING);
      cache.switchFile("audio_cache.dat");
      release.countDown();
      host.drain();
      // The finished key is absent from the now-active map; it appears only in the saved rt.dat,
      // as read below.
      assertFalse(cache.isTracked(key));
      AudioCacheMap saved = new AudioCacheMap(null);
      try (InputStream in = host.app.openFileInput("rt.dat")) {
         saved.read(in);
      }
      assertEquals(CacheState.DOWNLOADED, saved.getState(key));
      assertTrue(new File(saved.getFilePath(key)).exists());
      assertNull(notification());
   }

   @Test
   public void aDownloadFailedAfterSwitchingLeavesNoNotification() {
      cache.switchFile("rt.dat");
      host.drain();
      cache.downloadItem(url("page.html"));
      cache.switchFile("audio_cache.dat");
      host.drain();
      assertNull(notification());
   }

   @Test
   public void deleteRemovesTheCachedFile() {
      String key = url("a.ogg");
      cache.downloadItem(key);
      host.drain();
      File file = new File(cache.getFilePath(key));
      assertTrue(file.exists());
      // Deletes through a start command rather than a direct method call.
      start("DELETE", "FROM_URI", key);
      assertFalse(file.exists());
      assertFalse(cache.getItem(key).cached);
      // The key stays tracked but returns to READY with no cached file.
      assertEquals(CacheState.READY, cache.getItem(key).state);
   }

   @Test
   public void autoplayFiresItsIntentOnceDownloaded() {
      PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
      cache.download(url("a.ogg"), false, true, play);
      // Nothing is broadcast before the drain, because the download has not run yet.
      assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
      host.drain();
      assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
   }

   @Test
   public void saveCacheAndLoadCacheRoundTripTheMap() {
      cache.setStatus("k", CacheState.QUEUED);
      cache.setDownloaded("k", true);
      cache.setProgress("k", 1234);
      // Writes the map to rt.dat in the app's files directory.
      start("SAVE_CACHE", "FILENAME", "rt.dat");
      assertTrue(host.app.getFileStreamPath("rt.dat").exists());
      // Destroys the service and clears rt.dat's entry so that the reload below can only come from
      // disk.
      cache.onDestroy();
      AudioCacheService.putCache("rt.dat", null);

      // A new host and a new bind begin with an empty map: k is not tracked until LOAD_CACHE runs.
      host = new AppHost();
      cache = bind();
      assertFalse(cache.isTracked("k"));
      start("LOAD_CACHE", "FILENAME", "rt.dat");
      // Switching to rt.dat makes the loaded map active, so getItem returns k's saved fields.
      cache.switchFile("rt.dat");
      CacheItem item = cache.getItem("k");
      assertEquals(CacheState.QUEUED, item.state);
      assertTrue(item.cached);
      assertEquals(1234, item.progress);
   }

   @Test
   public void aFirstSwitchKeepsTheItemsTrackedBeforeIt() throws Exception {
      // Writes rt.dat directly, holding only "old", before the service has switched to any file.
      AudioCacheMap saved = new AudioCacheMap(null);
      saved.setState("old", CacheState.DOWNLOADED);
      try (OutputStream out = host.app.openFileOutput("rt.dat", 0)) {
         saved.write(out);
      }
      cache.setStatus("new", CacheState.QUEUED);
      // After this first switch, both the item from the file and the item tracked before the
      // switch are present.
      cache.switchFile("rt.dat");
      host.drain();
      assertEquals(CacheState.DOWNLOADED, cache.getItem("old").state);
      assertEquals(CacheState.QUEUED, cache.getItem("new").state);
   }

   @Test
   public void mergeAndDeleteFoldsAScreenFileIntoTheSharedOne() throws Exception {
      AudioCacheMap old = new AudioCacheMap(null);
      old.setState("old", CacheState.DOWNLOADED);
      try (OutputStream out = host.app.openFileOutput("Audio567234_cache.dat", 0)) {
         old.write(out);
      }
      // Switches to the shared file first, so the screen file is merged into audio_cache.dat.
      cache.switchFile("audio_cache.dat");
      cache.setStatus("new", CacheState.QUEUED);
      cache.mergeAndDelete("Audio567234_cache.dat");
      host.drain();
      assertFalse(host.app.getFileStreamPath("Audio567234_cache.dat").exists());
      // An empty FILENAME saves to the current file, which the read below takes as
      // audio_cache.dat.
      start("SAVE_CACHE", "FILENAME", "");
      AudioCacheMap shared = new AudioCacheMap(null);
      try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
         shared.read(in);
      }
      assertEquals(CacheState.DOWNLOADED, shared.getState("old"));
      assertEquals(CacheState.QUEUED, shared.getState("new"));
   }

   @Test
   public void earlyReturnsLeaveNoNotification() {
      String key = url("a.ogg");
      cache.downloadItem(key);
      host.drain();
      // A second call for a cached key returns true.
      assertTrue(cache.downloadItem(key)); // already cached
      // An empty key returns false.
      assertFalse(cache.downloadItem(""));
      ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network, a new download returns false.
      shadowOf(cm).setActiveNetworkInfo(null);
      assertFalse(cache.downloadItem(url("other.ogg")));
      // None of these early returns leaves a notification.
      assertNull(notification());
   }
}
