package com.selvario.kou.adam;

/** Receives a live stream's statistics on the main thread. */
public interface StreamMetadataCallback {
   /** @param m the statistics, or null when the URL gave none */
   void onMetadataFetched(StreamMetadata m);
}
