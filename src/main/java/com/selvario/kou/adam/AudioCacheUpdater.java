package com.selvario.kou.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY at PATH) in a cache that is not AudioCacheService's current
 * one: the map registered under AUDIO_CACHE_FILENAME, else that file, is marked and saved to the
 * file. Replies SAVED or ERROR with all extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

   /** Not the download notification's id, so stopping this service leaves that one up. */
   private static final int NOTIFICATION_ID = 2;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Started through startForegroundService; the "audio_cache" channel is AudioCacheService's.
      startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * A registered map is changed in place, so its listeners hear the change. Otherwise a map is
    * read from the file, saved, and dropped without being registered.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.selvario.kou.adam.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.selvario.kou.adam.extra.KEY");
      String path = intent.getStringExtra("com.selvario.kou.adam.extra.PATH");
      String result = "ERROR";
      try {
         AudioCacheMap map = AudioCacheService.getCache(filename);
         if (map == null) {
            // No delete listener, so deleting a replaced file is not reported.
            map = new AudioCacheMap(null);
            try (InputStream in = openFileInput(filename)) {
               map.read(in);
            } catch (FileNotFoundException e) {
               // no file yet: the download is its first entry
            }
         }
         // If the key already had another existing file, setPath deletes that file in the
         // background.
         map.setPath(key, path);
         map.setDownloaded(key, true);
         map.setState(key, CacheItem.CacheState.DOWNLOADED);
         // Saved even when the three setters changed nothing.
         try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
         }
         result = "SAVED";
      } catch (IOException | RuntimeException e) {
         e.printStackTrace();
      }
      Intent reply = new Intent("com.selvario.kou.adam.AudioCacheUpdater.broadcast." + result);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      reply.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }
}
