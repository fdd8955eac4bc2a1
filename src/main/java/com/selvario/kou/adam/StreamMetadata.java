package com.selvario.kou.adam;

/** Statistics of a live stream, as its server's status page gives them. */
public class StreamMetadata {

   /**
    * status 0 makes the empty instance read as offline, and the non-null title keeps
    * getSongTitle() from returning null.
    */
   private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

   /** Non-zero when the stream is online. */
   public final int status;
   public final int currentListeners;
   public final int uniqueListeners;
   public final int peakListeners;
   public final int maxListeners;
   public final int bitrate;
   private final String songTitle;

   /**
    * Arguments come in a different order from the fields: current listeners first, then status.
    */
   StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
      this.status = status;
      this.currentListeners = currentListeners;
      this.uniqueListeners = uniqueListeners;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   /** The shared "nothing fetched" instance; callers compare with it by identity. */
   public static StreamMetadata empty() {
      // Identity checks hold only because this single instance is always returned.
      return EMPTY;
   }

   /** The song now playing, never null. */
   public String getSongTitle() {
      return songTitle;
   }
}
