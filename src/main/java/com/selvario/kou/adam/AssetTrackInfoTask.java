package com.selvario.kou.adam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset (execute(descriptor)); the descriptor is closed when done. */
public class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor> {

   public AssetTrackInfoTask(OnFinishedListener listener) {
      super(listener);
   }

   public AssetTrackInfoTask(InfoCallback callback) {
      super(callback);
   }

   public AssetTrackInfoTask(MetadataCallback callback) {
      super(callback);
   }

   public AssetTrackInfoTask(MetadataTaskListener listener) {
      super(listener);
   }

   public AssetTrackInfoTask(Callback callback) {
      super(callback);
   }

   public AssetTrackInfoTask(TrackInfoListener listener) {
      super(listener);
   }

   @Override
   protected Object doInBackground(AssetFileDescriptor... files) {
      AssetFileDescriptor file = files[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
         return readTags(retriever);
      } catch (RuntimeException e) {
         return e.toString();
      } finally {
         release(retriever);
         try {
            file.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(Object result) {
      deliverTags(result, null);
   }
}
