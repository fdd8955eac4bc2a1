package com.selvario.kou.adam;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

   /** What a track's entry in the screen's track types array names. */
   public enum TrackType {
      /** An asset or remote file that ends. */
      FILE,
      /** An .m3u or .pls file or URL that lists tracks; the builder expands it. */
      PLAYLIST,
      /** A live stream that has no end. */
      STREAM;

      /**
       * Only STREAM is live, so PLAYLIST counts as not live.
       */
      public boolean isLive() {
         return this == STREAM;
      }
   }

   /**
    * Returned by empty() to every caller, so its fields are shared by all of them.
    */
   private static final AudioItem EMPTY = new AudioItem();

   public String title = "";
   public String artist = "";
   public String album = "";
   public String year = "";
   public String description = "";
   /** Asset path below the playlist's folder, or a web address; also the cache key. */
   public String url = "";
   public TrackType trackType = TrackType.FILE;

   public AudioItem() {
   }

   public static AudioItem empty() {
      return EMPTY;
   }

   /** Whether the url names a file under the app's assets. */
   public boolean isAsset() {
      // Any non-empty url without "://" is an asset, for example "music/a.mp3". A null or empty
      // url is neither an asset nor remote.
      return url != null && url.length() > 0 && !url.contains("://");
   }

   /** Whether the url is a web address. */
   public boolean isRemote() {
      // Only http and https count, so other schemes are neither remote nor assets.
      return url != null && (url.startsWith("http://") || url.startsWith("https://"));
   }

   /** Whether the track may be downloaded into the cache: a remote file, not a live stream. */
   public boolean isCacheable() {
      return isRemote() && !trackType.isLive();
   }

   /** The same track: this very item, or one with the same url. */
   public boolean matches(AudioItem other) {
      // A null or empty url matches only the same object, so two separate empty items are
      // different tracks.
      return this == other || (other != null && url != null && url.length() > 0 && url.equals(other.url));
   }

   public static boolean matches(AudioItem a, AudioItem b) {
      // Two nulls match, but a null and an item do not.
      return a == b || (a != null && a.matches(b));
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Field order must match createFromParcel. trackType must not be null, since its name is
      // written.
      out.writeString(title);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
      out.writeString(description);
      out.writeString(url);
      out.writeString(trackType.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         AudioItem item = new AudioItem();
         item.title = in.readString();
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         item.description = in.readString();
         item.url = in.readString();
         // valueOf throws for a name TrackType lacks.
         item.trackType = TrackType.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
