package com.selvario.kou.adam;

/** Receives a file's tags on the main thread. */
public interface InfoCallback {
   /** @param info the tags, {@link TrackInfo#empty()} when the file has none, or null when it could not be read */
   void onTrackInfo(TrackInfo info);
}
