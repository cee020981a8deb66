/*
 * Deletes files on an AsyncTask worker thread and gives a FileDeleteListener a single yes/no
 * result on the main thread.
 */
package com.quaredex.lagunikeardila;

import android.os.AsyncTask;

import java.io.File;

//=============================================================================
/**
 * Deletes a cached file off the main thread, then reports to its FileDeleteListener on the main
 * thread. Call execute(path).
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   private final FileDeleteListener listener;
   //--------------------------------------------------------------------------
   FileDeleteTask(FileDeleteListener listener) {
      this.listener = listener;
   }
   //--------------------------------------------------------------------------
   /** True when every given file is gone afterwards (a file that was already missing counts). */
   @Override protected Boolean doInBackground(String... paths) {
      boolean deleted = true;
      for (String path : paths) {
         // Null or empty paths are skipped, so a call with no usable path still reports success.
         if (path == null || path.length() == 0) continue;
         File file = new File(path);
         // A failed delete only marks the result; the loop still tries the remaining paths.
         if (file.exists() && !file.delete()) deleted = false;
      }
      return Boolean.valueOf(deleted);
   }
   //--------------------------------------------------------------------------
   @Override protected void onPostExecute(Boolean deleted) {
      // A null result counts as not deleted; with no listener, the result is dropped.
      if (listener != null) listener.onDeleteComplete(deleted != null && deleted.booleanValue());
   }
}
// *EOF*
