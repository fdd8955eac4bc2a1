/*
 * Downloads requested files one at a time on the IntentService worker thread, while CANCEL intents
 * take effect at once on the main thread. Each request is checked against cancelTimes, the target
 * file, the HTTP status and the content type, and then streamed to disk with progress broadcasts
 * spaced at least 500 ms apart. The worker publishes its url and connection in the volatile fields
 * so that the main thread can disconnect it. The finally block clears those fields and deletes a
 * partly written file.
 */
package com.selvario.kou.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on the worker thread, one request after another, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every reply carries all
 * extras of its request, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT travel back.
 */
public class FileDownloader extends IntentService {

   /**
    * Prefix of every extra key that is read or sent, as in EXTRA + "FROM_URI".
    */
   private static final String EXTRA = "com.selvario.kou.adam.extra.";
   private static final String CANCEL = "com.selvario.kou.adam.FileDownloader.action.CANCEL";

   /** Time of the latest CANCEL per url; it cancels the requests made before it. */
   private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
   /**
    * Written by the worker and read in onStartCommand on the main thread, hence volatile; set only
    * while a response body is being read.
    */
   private volatile String currentUrl;
   private volatile HttpURLConnection connection;

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is handled here on the main thread: queued requests are skipped when their turn
      // comes, and the running one is cut off.
      if (intent != null && CANCEL.equals(intent.getAction())) {
         String url = intent.getStringExtra(EXTRA + "FROM_URI");
         if (url != null) {
            // A CANCEL without TIMESTAMP stamps itself with the current time. Example: a request
            // stamped 1000 and a cancel stamped 1500 give 1500 >= 1000, so the request is
            // cancelled; a later request stamped 2000 still runs.
            cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            HttpURLConnection running = connection;
            // Disconnecting makes the blocked read throw an IOException. The worker's catch then
            // finds isCancelled true and ends with a CANCELLED reply instead of ERROR.
            if (url.equals(currentUrl) && running != null) running.disconnect();
         }
      }
      // super queues this intent too, so a CANCEL also reaches onHandleIntent, which returns at
      // once for it.
      return super.onStartCommand(intent, flags, startId);
   }

   private boolean isCancelled(String url, long timestamp) {
      Long cancelTime = cancelTimes.get(url);
      // A request without TIMESTAMP counts as 0, so any cancel recorded for its url skips it.
      return cancelTime != null && cancelTime >= timestamp;
   }

   private void reply(String result, Intent request, Intent extras) {
      Intent reply = new Intent("com.selvario.kou.adam.FileDownloader.broadcast." + result);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      // Request extras go in first and result extras after, so a result key overrides a request
      // key of the same name.
      reply.putExtras(request);
      if (extras != null) reply.putExtras(extras);
      // A local broadcast, so only receivers in this app get it.
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }

   private void error(Intent request, String message) {
      reply("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null || CANCEL.equals(intent.getAction())) return;
      String url = intent.getStringExtra(EXTRA + "FROM_URI");
      String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
      long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
      if (isCancelled(url, timestamp)) {
         reply("CANCELLED", intent, null);
         return;
      }
      File file = new File(toPath);
      // Unless OVERWRITE is true, an existing file is left in place and the request ends as an
      // error.
      if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
         error(intent, "File exists: " + toPath);
         return;
      }
      reply("DOWNLOADING", intent, null);
      HttpURLConnection conn = null;
      // started means the file at toPath may have been opened for writing. With complete still
      // false, the finally block deletes it, whether the cause was a cancel or an error.
      boolean started = false;
      boolean complete = false;
      try {
         conn = (HttpURLConnection) new URL(url).openConnection();
         String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
         if (accept != null) conn.setRequestProperty("Accept", accept);
         int code = conn.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK) {
            error(intent, "HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
            // The finally block still disconnects; started is false, so no file is deleted.
            return;
         }
         String type = conn.getContentType();
         // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes "", which
         // the refused list can also name.
         type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
         ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
         if (refused != null && refused.contains(type)) {
            error(intent, "Unacceptable type " + type + ": " + url);
            return;
         }
         // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES.
         long total = conn.getContentLengthLong();
         long done = 0;
         long lastReport = 0;
         byte[] buffer = new byte[8192];
         started = true;
         try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // from here a CANCEL may cut the connection to end a read that waits
            currentUrl = url;
            connection = conn;
            // The cancel check runs before every read, so a cancel takes effect within one buffer
            // even when no disconnect happens.
            for (int count; !isCancelled(url, timestamp) && (count = in.read(buffer)) > 0; ) {
               out.write(buffer, 0, count);
               done += count;
               long now = System.currentTimeMillis();
               // lastReport starts at 0, so the first chunk always reports.
               if (now - lastReport >= 500) {
                  lastReport = now;
                  reply("PROGRESS", intent, new Intent()
                        .putExtra(EXTRA + "PROGRESS_BYTES", done)
                        .putExtra(EXTRA + "TOTAL_BYTES", total));
               }
            }
         }
         // A cancel that lands after the last read still makes the result CANCELLED and deletes
         // the file.
         complete = !isCancelled(url, timestamp);
      } catch (IOException e) {
         // After a cancel, the exception is the expected result of the disconnect, and control
         // falls through to the CANCELLED reply.
         if (!isCancelled(url, timestamp)) {
            error(intent, e.toString());
            return;
         }
      } finally {
         // Cleared before the disconnect so that onStartCommand no longer finds this connection.
         connection = null;
         currentUrl = null;
         if (conn != null) conn.disconnect();
         if (started && !complete) file.delete();
      }
      reply(complete ? "DOWNLOADED" : "CANCELLED", intent, null);
   }
}
