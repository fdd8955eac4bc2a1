package com.selvario.kou.adam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache-storage checks for the screens and the cache service. Needs the application
 * Context, kept by init (called in AndromoActivity.onCreate and AudioCacheService.onCreate).
 */
public class NetworkState {

   static Context context;

   static void init(Context ctx) {
      // Keeps the application Context rather than the caller's, so this static field holds no
      // screen.
      context = ctx.getApplicationContext();
   }

   private static NetworkInfo activeNetwork() {
      // Every check needs init to have run first; until then context is null and the call throws.
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      return cm.getActiveNetworkInfo();
   }

   static boolean isConnected() {
      NetworkInfo info = activeNetwork();
      return info != null && info.isConnected();
   }

   static boolean isWifiConnected() {
      NetworkInfo info = activeNetwork();
      return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
   }

   /** The cache lives in internal storage (AudioCacheMap.getDirectory); usable while it has room. */
   static boolean isStorageAvailable() {
      // Any usable byte counts as room; the size of the file to download is not compared.
      return context.getFilesDir().getUsableSpace() > 0;
   }

   /** Queued downloads may run now: a network and room for the file. */
   static boolean canDownload() {
      return isConnected() && isStorageAvailable();
   }
}
