package com.selvario.kou.adam;

/** Told when an entry of an AudioCacheMap changes. */
public interface StatusListener {
   /**
    * Called with the changed entry's key and its new state.
    */
   void onStatusChanged(String key, CacheItem.CacheState state);
}
