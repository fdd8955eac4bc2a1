package com.selvario.kou.adam;

/** Receives a live stream's statistics on the main thread. */
public interface StreamMetadataCallback {
   /** @param metadata the statistics; empty() when the URL's page has none, null when it can't be read */
   void onMetadataFetched(StreamMetadata metadata);
}
