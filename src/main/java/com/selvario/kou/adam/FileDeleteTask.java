package com.selvario.kou.adam;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files in the background and reports on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

   public interface DeleteResultListener {
      void onResult(boolean result);
   }

   private final DeleteResultListener listener;

   public FileDeleteTask(DeleteResultListener listener) {
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean deleted = true;
      // &= keeps deleting the remaining paths after one fails; the result is false if any delete
      // failed and true when no paths are given.
      for (String path : paths) deleted &= new File(path).delete();
      return deleted;
   }

   @Override
   protected void onPostExecute(Boolean result) {
      if (listener != null) listener.onResult(result);
   }
}
