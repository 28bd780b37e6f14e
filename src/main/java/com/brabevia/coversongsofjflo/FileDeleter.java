/*
 * Runs File.delete on a background thread and hands the result to the callback on the main thread;
 * only the first path is used.
 */
package com.brabevia.coversongsofjflo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
   interface DeleteCallback {
      void onDeleted(boolean successful);
   }

   private final DeleteCallback callback;


   FileDeleter(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      // Returns false both when the file could not be deleted and when it did not exist.
      return new File(paths[0]).delete();
   }

   @Override
   protected void onPostExecute(Boolean successful) {
      this.callback.onDeleted(successful);
   }
}
