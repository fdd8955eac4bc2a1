package com.selvario.kou.adam;

/** Tags read from a file; a missing tag is an empty string. */
public class TrackInfo {

   /**
    * One shared instance, since callers test for it by identity; another TrackInfo with three
    * empty strings does not count as empty.
    */
   private static final TrackInfo EMPTY = new TrackInfo("", "", "");

   public final String artist;
   public final String album;
   public final String year;

   TrackInfo(String artist, String album, String year) {
      this.artist = artist;
      this.album = album;
      this.year = year;
   }

   /** The shared "no tags read" instance; callers compare with it by identity. */
   public static TrackInfo empty() {
      return EMPTY;
   }
}
