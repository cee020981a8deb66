/*
 * An IntentService that persists one parcelled cache map per intent on its worker thread. It
 * writes the entries to FILENAME.tmp in private mode, closes it, then renames it onto FILENAME,
 * and every broadcast carries the filename in category DEFAULT so a receiver can tell which file
 * the result concerns.
 */
package com.quaredex.lagunikeardila;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

//=============================================================================
/**
 * Writes the AUDIO_CACHE map of each intent to the private file FILENAME (the format is
 * AudioCacheMap.writeTo's). It writes FILENAME + ".tmp" first and renames it, so a failed save
 * leaves the previous file intact. Broadcasts SAVED or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
   public static final String BROADCAST_SAVED = "com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.SAVED";
   public static final String BROADCAST_ERROR = "com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.ERROR";
   //--------------------------------------------------------------------------
   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }
   //--------------------------------------------------------------------------
   @Override protected void onHandleIntent(Intent intent) {
      if (intent == null) return;
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
      // Nothing can be saved without both a name and a map; a null name is reported as "" so the
      // extra is never null.
      if (filename == null || filename.length() == 0 || cache == null) {
         broadcast(BROADCAST_ERROR, (filename != null) ? filename : "");
         return;
      }
      String tempName = filename + ".tmp";
      try {
         // MODE_PRIVATE replaces any .tmp left from an earlier failed save rather than appending
         // to it.
         OutputStream out = openFileOutput(tempName, MODE_PRIVATE);
         try {
            cache.writeTo(out);
         }
         finally {
            // Closed before the rename, so the file that takes FILENAME's place holds everything
            // writeTo wrote.
            out.close();
         }
         File temp = getFileStreamPath(tempName);
         // File.renameTo returns false instead of throwing; turning that into an IOException sends
         // it through the same cleanup and ERROR path.
         if (!temp.renameTo(getFileStreamPath(filename))) {
            throw new IOException("Could not rename " + tempName + " to " + filename);
         }
         broadcast(BROADCAST_SAVED, filename);
      }
      catch (IOException | IllegalArgumentException e) {
         // IllegalArgumentException: the name holds a path separator.
         try {
            // Removes the half-written .tmp; the delete's result is not checked, and a bad name
            // throws again here, hence the inner catch.
            getFileStreamPath(tempName).delete();
         }
         catch (IllegalArgumentException ignored) {
         }
         broadcast(BROADCAST_ERROR, filename);
      }
   }
   //--------------------------------------------------------------------------
   private void broadcast(String action, String filename) {
      Intent intent = new Intent(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
}
// *EOF*
