package com.selvario.kou.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file in
 * internal storage, and answers every start with SAVED or ERROR carrying the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

   /** Neither the download nor the playback notification's id, so stopping this service leaves those up. */
   private static final int NOTIFICATION_ID = 3;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /**
    * Runs on every start, before super queues the intent for onHandleIntent. A service started
    * with startForegroundService has to call startForeground promptly.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Started through startForegroundService; the "audio_cache" channel is AudioCacheService's.
      startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCache(filename);
      String result = "ERROR";
      // With no map registered under the name, the answer is ERROR and the file is left untouched.
      if (map != null) {
         // MODE_PRIVATE truncates the file first, so it holds only this map's entries.
         try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            result = "SAVED";
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      Intent reply = new Intent("com.selvario.kou.adam.AudioCacheSaver.broadcast." + result);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      // Only FILENAME is echoed, while the loader and the updater copy every request extra.
      reply.putExtra("com.selvario.kou.adam.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }
}
