package com.selvario.kou.adam;

/**
 * One entry of an AudioCacheMap: the download state of a track and the file that holds it.
 */
public class CacheItem {

   public enum CacheState { NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

   public CacheState state = CacheState.NONE;
   /** A downloaded file backs the item. */
   public boolean cached;
   /** Absolute path of the item's file, "" when none was assigned. */
   public String filePath = "";
   /** Resume position set through AudioCacheMap.setProgress. */
   int progress;

   /**
    * A fresh item on each call, in state NONE with no file, so callers may change it without
    * affecting others.
    */
   public static CacheItem empty() {
      return new CacheItem();
   }
}
