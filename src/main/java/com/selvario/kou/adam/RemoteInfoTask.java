/*
 * Reads a remote file's tags off the main thread. doInBackground keeps the URL, opens it with a
 * MediaMetadataRetriever and reads the tags; a runtime failure yields the exception's text
 * instead. onPostExecute passes either result, with the URL, to deliverTags.
 */
package com.selvario.kou.adam;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file (execute(url)). */
public class RemoteInfoTask extends MetadataTask<String> {

   /**
    * Set by doInBackground and read by onPostExecute.
    */
   private String url;

   public RemoteInfoTask(OnFinishedListener listener) {
      super(listener);
   }

   public RemoteInfoTask(InfoCallback callback) {
      super(callback);
   }

   public RemoteInfoTask(MetadataCallback callback) {
      super(callback);
   }

   public RemoteInfoTask(MetadataTaskListener listener) {
      super(listener);
   }

   public RemoteInfoTask(Callback callback) {
      super(callback);
   }

   public RemoteInfoTask(TrackInfoListener listener) {
      super(listener);
   }

   @Override
   protected Object doInBackground(String... urls) {
      // Only the first URL is used; any others are ignored.
      url = urls[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(url, new HashMap<String, String>());
         return readTags(retriever);
      } catch (RuntimeException e) {
         // The failure text takes the place of the tags and goes to deliverTags all the same.
         return e.toString();
      } finally {
         // Releases the retriever whether the read succeeded or threw.
         release(retriever);
      }
   }

   @Override
   protected void onPostExecute(Object result) {
      deliverTags(result, url);
   }
}
