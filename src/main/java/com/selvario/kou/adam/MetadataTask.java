package com.selvario.kou.adam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the track-info tasks. The result reaches the caller's listener on the main thread, from
 * onPostExecute; a cancelled task delivers nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

   /** Told when any of the tasks finishes. */
   public interface OnFinishedListener {
      /**
       * @param resultCode 0, or a negative code when nothing was read
       * @param result a StreamMetadata (fetch) or a TrackInfo (tags), else null
       */
      void taskFinished(int taskId, int resultCode, Object result);
   }

   /** Told how reading a file's tags ended; url is the file's, null for an asset. */
   public interface MetadataTaskListener {
      /** Not called: a cancelled task delivers nothing. */
      void onMetadataTaskCancelled(String url);
      void onMetadataTaskError(String url);
      void onMetadataTaskFinished(TrackInfo tags, String url);
   }

   /** Given a file's tags, "" where missing, or the reason they could not be read. */
   public interface Callback {
      void complete(String artist, String album, String year);
      void error(String message);
   }

   /** Given a file's tags as an item. */
   public interface TrackInfoListener {
      /** @param item an item carrying title, artist, album and year, or null when nothing was read */
      void onTrackInfoRead(AudioItem item);
   }

   /** The caller's contract, one of the listener types of the subclass's constructors. */
   final Object listener;

   /**
    * The listener may be of any type; if it matches none of the handled types, the result goes
    * nowhere.
    */
   MetadataTask(Object listener) {
      this.listener = listener;
   }

   /**
    * Reads the tags of the retriever's source, "" where missing. DATE holds the year, else the date
    * (Ogg files carry their year as a DATE comment).
    */
   static Map<String, String> readTags(MediaMetadataRetriever retriever) {
      Map<String, String> tags = new HashMap<String, String>();
      tags.put("TITLE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
      tags.put("ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
      tags.put("ALBUM", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
      String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // Year first; the date is used only when there is no year tag.
      tags.put("DATE", year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
      // Turning missing tags into "" lets deliverTags call length() without a null check.
      for (Map.Entry<String, String> tag : tags.entrySet()) {
         if (tag.getValue() == null) {
            tag.setValue("");
         }
      }
      return tags;
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch (IOException e) {
         // A failed release is only logged; the tags already read are still returned.
         e.printStackTrace();
      }
   }

   /**
    * Hands the outcome of a tag read to the listener.
    *
    * @param result the map of {@link #readTags}, or the reason the file could not be read
    * @param url the file's URL, null for an asset
    */
   @SuppressWarnings("unchecked")
   void deliverTags(Object result, String url) {
      // Anything that is not a Map is a failure; its String.valueOf becomes the Callback error
      // message.
      Map<String, String> tags = result instanceof Map ? (Map<String, String>) result : null;
      TrackInfo info = null;
      if (tags != null) {
         String artist = tags.get("ARTIST"), album = tags.get("ALBUM"), year = tags.get("DATE");
         // Relies on readTags having put all three keys. The title does not count: a file with
         // only a title gives TrackInfo.empty(). Example: "", "", "" gives empty(); "", "", "1999"
         // gives a TrackInfo.
         info = artist.length() + album.length() + year.length() == 0 ? TrackInfo.empty() : new TrackInfo(artist, album, year);
      }
      // Only the first matching type is told. OnFinishedListener gets 0 with info, or -1 with
      // null.
      if (listener instanceof OnFinishedListener) {
         ((OnFinishedListener) listener).taskFinished(hashCode(), info != null ? 0 : -1, info);
      } else if (listener instanceof InfoCallback) {
         ((InfoCallback) listener).onTrackInfo(info);
      } else if (listener instanceof MetadataCallback) {
         ((MetadataCallback) listener).setMetadata(tags);
      } else if (listener instanceof MetadataTaskListener) {
         if (info != null) {
            ((MetadataTaskListener) listener).onMetadataTaskFinished(info, url);
         } else {
            ((MetadataTaskListener) listener).onMetadataTaskError(url);
         }
      } else if (listener instanceof Callback) {
         if (info != null) {
            ((Callback) listener).complete(info.artist, info.album, info.year);
         } else {
            ((Callback) listener).error(String.valueOf(result));
         }
      } else if (listener instanceof TrackInfoListener) {
         // The item is null only when the tags could not be read.
         AudioItem item = null;
         if (info != null) {
            item = new AudioItem();
            // Taken from the raw tags, because TrackInfo has no title.
            item.title = tags.get("TITLE");
            item.artist = info.artist;
            item.album = info.album;
            item.year = info.year;
         }
         ((TrackInfoListener) listener).onTrackInfoRead(item);
      }
   }
}
