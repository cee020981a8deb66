/*
 * An IntentService that loads one saved audio cache per intent on its worker thread and reports
 * the outcome by broadcast, so the caller never waits on a disk read. The filename is checked, the
 * file is read through AudioCacheMap.readFrom if it exists, the map's cache folder is set from
 * this app's files folder, and the result goes out in category DEFAULT with the filename so a
 * receiver can match it to the file it asked for.
 */
package com.quaredex.lagunikeardila;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

//=============================================================================
/**
 * Reads the private file FILENAME (written by AudioCacheSaver) into an AudioCacheMap whose cache
 * folder is this app's. Broadcasts LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with
 * FILENAME for an unreadable or corrupt file. A file that does not exist yet is a cache with no
 * entries, so it is LOADED as an empty map: AudioCacheService only saves a file it has loaded.
 */
public class AudioCacheLoader extends IntentService {
   public static final String BROADCAST_LOADED = "com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.LOADED";
   public static final String BROADCAST_ERROR = "com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.ERROR";
   //--------------------------------------------------------------------------
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }
   //--------------------------------------------------------------------------
   @Override protected void onHandleIntent(Intent intent) {
      if (intent == null) return;
      String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      // An absent or empty name can't be sent back, so the error carries an empty filename.
      if (filename == null || filename.length() == 0) {
         broadcastError("");
         return;
      }
      AudioCacheMap cache;
      try {
         // getFileStreamPath throws before any read for a bad name, which the catch below turns
         // into ERROR.
         if (!getFileStreamPath(filename).exists()) {
            cache = new AudioCacheMap();
         }
         else {
            InputStream in = openFileInput(filename);
            try {
               cache = AudioCacheMap.readFrom(in);
            }
            finally {
               // Closed in finally, so a corrupt file that makes readFrom throw still releases the
               // stream.
               in.close();
            }
         }
      }
      catch (IOException | IllegalArgumentException e) {
         // IllegalArgumentException: the name holds a path separator.
         broadcastError(filename);
         return;
      }
      // The folder is set here because writeTo leaves it out of the file; every loaded map thus
      // points at this device's files/audio_cache.
      cache.setCacheDirPath(AudioCacheMap.cacheDirPath(this));
      Intent intentLoaded = new Intent(BROADCAST_LOADED);
      intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
      intentLoaded.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      intentLoaded.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
      sendBroadcast(intentLoaded);
   }
   //--------------------------------------------------------------------------
   private void broadcastError(String filename) {
      Intent intent = new Intent(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
}
// *EOF*
