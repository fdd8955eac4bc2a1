package com.selvario.kou.adam;

import java.util.Map;

/** Receives a file's tags on the main thread, keyed TITLE, ARTIST, ALBUM and DATE. */
public interface MetadataCallback {
   /** @param tags the tags, "" where missing, or null when the file could not be read */
   void setMetadata(Map<String, String> tags);
}
