package com.selvario.kou.adam;

/** Marker for parties that follow the audio cache; AudioCacheService implements it. */
public interface AudioCacheListener {
}
