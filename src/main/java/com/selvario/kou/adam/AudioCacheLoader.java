package com.selvario.kou.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from FILENAME in internal storage and registers it with
 * AudioCacheService.putCache before answering LOADED; FILE_NOT_FOUND or ERROR otherwise. Every
 * reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
      String result = "ERROR";
      try (InputStream in = openFileInput(filename)) {
         // A fresh map with no delete listener. putCache registers it under the file's name, so
         // callers later find it with getCache(filename).
         AudioCacheMap map = new AudioCacheMap(null);
         map.read(in);
         AudioCacheService.putCache(filename, map);
         result = "LOADED";
      } catch (FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch (IOException | RuntimeException e) {
         e.printStackTrace();
      }
      Intent reply = new Intent("com.selvario.kou.adam.AudioCacheLoader.broadcast." + result);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      // Every request extra is copied back, not only FILENAME.
      reply.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }
}
