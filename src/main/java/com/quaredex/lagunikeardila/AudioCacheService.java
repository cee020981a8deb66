/*
 * Owns the audio cache map and serves it in three ways: CacheStore calls forwarded to the map,
 * commands through onStartCommand, and clients bound through ServiceBinder. Saving, loading and
 * downloading run in separate services started by Intent. Three receivers registered in onCreate
 * hear their outcomes and write back into this service's fields (cache, loadedFile, loadingFile,
 * savingFile and pendingFile). A file switch runs in order: the current file is saved, the new
 * name waits in pendingFile, and the saver receiver starts the load once the save ends. onDestroy
 * unregisters the receivers, saves the loaded file and drops the map.
 */
package com.quaredex.lagunikeardila;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

//=============================================================================
public class AudioCacheService extends Service implements CacheStore {
   // Private data members
   private final Handler handler = new Handler();
   /**
    * Each receiver is created in onCreate only while its field is null, and onDestroy unregisters
    * it and sets the field back to null.
    */
   private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
   private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
   private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
   //--------------------------------------------------------------------------
   public AudioCacheService() {
      // Because the map is made here, the delegating methods below have a map to forward to even
      // if called before onCreate.
      cache = new AudioCacheMap();
   }
   //--------------------------------------------------------------------------
   @Override public void onCreate() {
      // A null map, or the shared EMPTY instance, is replaced by a fresh map, so the folder path
      // and listener below are never set on EMPTY.
      if (cache == null || cache == AudioCacheMap.EMPTY) {
         cache = new AudioCacheMap();
      }
      // The map made in the constructor had no Context to find its folder with; it gets it here.
      ((AudioCacheMap)cache).setCacheDirPath(AudioCacheMap.cacheDirPath(this));
      // This listener is set only on the map present now. A map delivered later by a LOADED result
      // gets a MapItemListener from the loader receiver instead.
      cache.setListener(new ServiceCacheListener(this));
      // NetworkState and DeviceState answer from the application Context kept here.
      NetworkState.setContext(this);
      
      if (downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.quaredex.lagunikeardila.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.quaredex.lagunikeardila.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.quaredex.lagunikeardila.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.quaredex.lagunikeardila.FileDownloader.broadcast.ERROR");
         // Every category on an Intent must appear in the filter, so adding CATEGORY_DEFAULT lets
         // broadcasts carrying that category still match.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
         if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
      }
      
      if (saverReceiver == null) {
         IntentFilter filter = new IntentFilter("com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
         if (saverReceiver != null) {
            registerAppReceiver(saverReceiver, filter);
            // savingFile starts as null from its declaration. Setting it to "" here gives it the
            // same idle value the saver receiver restores after each save.
            saving = false;
            savingFile = "";
         }
      }

      if (loaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
         if (loaderReceiver != null) {
            registerAppReceiver(loaderReceiver, filter);
            // loadingFile likewise starts as null and is set to the "" idle value that the loader
            // receiver restores after each result.
            loading = false;
            loadingFile = "";
         }
      }
   }
   //--------------------------------------------------------------------------
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      // From Android 13 a receiver registered at run time can be marked not exported, limiting it
      // to this app's broadcasts. Older releases lack the flag and use the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      }
      else {
         registerReceiver(receiver, filter);
      }
   }
   //--------------------------------------------------------------------------
   @Override public void onDestroy() {
      // The receivers are removed before the final save below, so this service never handles the
      // answer to that save.
      if (downloaderReceiver != null) {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saving = false;
         savingFile = "";
      }
      if (loaderReceiver != null) {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         loadingFile = "";
      }
      // savingFile was just reset to "", so this save is not skipped as a duplicate. An empty
      // loadedFile, meaning no load ever completed, makes saveCache do nothing. The map goes into
      // the Intent before cache is nulled below.
      saveCache(loadedFile);
      // Detaching the listener leaves the map holding no reference to this service's listener.
      if (cache != null) cache.setListener(null);
      cache = null;
   }
   //--------------------------------------------------------------------------
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      // Each branch returns START_NOT_STICKY, so after the process is killed the system does not
      // restart the service unless new start requests are pending.
      String action = intent.getAction();
      // START and SET_ITEM do nothing beyond keeping the service started. The other commands read
      // their extras and call the matching method.
      if (action.equals(AudioCacheService.START)) {
         return Service.START_NOT_STICKY;
      }
      else if (action.equals(AudioCacheService.SAVE_CACHE)) {
         String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
         // With no filename given, SAVE_CACHE and LOAD_CACHE fall back to the same default file
         // name.
         if (filename == null || filename.length() == 0) {
            filename = "com.quaredex.lagunikeardila_cache.dat";
         }
         saveCache(filename);
         return Service.START_NOT_STICKY;
      }
      else if (action.equals(AudioCacheService.LOAD_CACHE)) {
         String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
         if (filename == null || filename.length() == 0) {
            filename = "com.quaredex.lagunikeardila_cache.dat";
         }
         loadCache(filename);
         return Service.START_NOT_STICKY;
      }
      else if (action.equals(AudioCacheService.SET_ITEM)) {
         return Service.START_NOT_STICKY;
      }
      else if (action.equals(AudioCacheService.DOWNLOAD)) {
         String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
         // Missing OVERWRITE and AUTOPLAY extras default to false, so a plain DOWNLOAD reuses a
         // present cached file and does not ask for autoplay.
         boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
         boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
         download(fromUri, overwrite, autoplay);
         return Service.START_NOT_STICKY;
      }
      else if (action.equals(AudioCacheService.DELETE)) {
         String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
         deleteCache(fromUri);
         return Service.START_NOT_STICKY;
      }
      return Service.START_NOT_STICKY;
   }
   //--------------------------------------------------------------------------
   @Override public IBinder onBind(Intent intent) {
      // Each bind returns a new ServiceBinder wrapping this service.
      return new ServiceBinder(this);
   }
   //--------------------------------------------------------------------------
   @Override public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind when a client binds again after all
      // clients have unbound.
      return true;
   }
   //--------------------------------------------------------------------------
   private void saveCache(String filename) {
      // Nothing is sent for an empty name, a null map, or a name equal to savingFile, so a repeat
      // request for the file being saved is dropped. A different name is sent even while a save
      // runs, and it takes over savingFile. For example, savingFile "a.dat" becomes "b.dat", and a
      // later SAVED for "a.dat" is ignored.
      if (filename != null && filename.length() > 0) {
         if (cache != null) {
            if (!filename.equals(savingFile)) {
               Intent intent = new Intent(this, AudioCacheSaver.class);
               // The whole map goes to AudioCacheSaver as a Parcelable extra. The cast needs cache
               // to be an AudioCacheMap, or it throws ClassCastException.
               intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
               intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
               // savingFile is set before startService so the saver receiver can match the answer
               // to this request.
               saving = true;
               savingFile = filename;
               startService(intent);
            }
         }
      }
   }
   //--------------------------------------------------------------------------
   String loadedFile = "";
   /**
    * File the loader was last asked for, or "" when idle. The loader receiver acts only on results
    * carrying this name.
    */
   String loadingFile;
   boolean loading;
   //--------------------------------------------------------------------------
   final void loadCache(String filename) {
      // A null map stops the load even though the loader gets only the filename. A name already
      // loading is skipped. A different name is sent even while another load runs, and the earlier
      // result is then ignored because loadingFile has moved on.
      if (filename != null && filename.length() > 0) {
         if (cache != null) {
            if (!filename.equals(loadingFile)) {
               Intent intent = new Intent(this, AudioCacheLoader.class);
               intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
               loading = true;
               loadingFile = filename;
               startService(intent);
               // If this is the file selectCache parked, it is no longer pending.
               if (filename.equals(pendingFile)) {
                  pendingFile = "";
               }
            }
         }
      }
   }
   //--------------------------------------------------------------------------
   String pendingFile = "";
   String savingFile;
   boolean saving;
   //--------------------------------------------------------------------------
   public final void selectCache(String filename) {
      if (filename != null && filename.length() > 0) {
         if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(filename);
         } 
         else {
            if (!filename.equals(loadedFile)) {
               // save the current cache first; the pending one is loaded once saving ends
               pendingFile = filename;
               saveCache(loadedFile);
            } 
            else {
               // Choosing the file already loaded cancels a switch still waiting on a save. The
               // save itself goes on, but finds no pending file when it ends.
               pendingFile = "";
            }
         }
      }
   }
   //--------------------------------------------------------------------------
   CacheListener listener;
   
   @Override public final void setListener(CacheListener listener) {
      this.listener = listener;
   }
   //--------------------------------------------------------------------------
   @Override public final CacheState getStatus(String fromUri) {
      // The CacheStore methods forward to whichever map cache holds now, which a LOADED result can
      // replace. Once onDestroy has nulled it they return neutral values: NONE, false, "" or an
      // empty item.
      if (cache != null) {
         return cache.getStatus(fromUri);
      }
      return CacheState.NONE;
   }
   //--------------------------------------------------------------------------
   @Override public final void setStatus(String fromUri, CacheState status) {
      if (cache != null) cache.setStatus(fromUri, status);
   }
   //--------------------------------------------------------------------------
   @Override public final void setProgress(String fromUri, int progress) {
      if (cache != null) cache.setProgress(fromUri, progress);
   }
   //--------------------------------------------------------------------------
   @Override public final void setProgressStatus(String fromUri, int progress, CacheState status) {
      if (cache != null) cache.setProgressStatus(fromUri, progress, status);
   }
   //--------------------------------------------------------------------------
   @Override public final boolean contains(String fromUri) {
      if (cache != null) {
         return cache.contains(fromUri);
      }
      return false;
   }
   //--------------------------------------------------------------------------
   CacheStore cache;
   //--------------------------------------------------------------------------
   @Override public final boolean isCached(String fromUri) {
      if (cache != null) {
         return cache.isCached(fromUri);
      }
      return false;
   }
   //--------------------------------------------------------------------------
   @Override public final void setDownloaded(String fromUri, boolean downloaded) {
      if (cache != null) cache.setDownloaded(fromUri, downloaded);

   }
   //--------------------------------------------------------------------------
   @Override public final String getPath(String fromUri) {
      if (cache != null) {
         return cache.getPath(fromUri);
      }
      return "";
   }
   //--------------------------------------------------------------------------
   @Override public final void setPath(String fromUri, String toPath) {
      if (cache != null) cache.setPath(fromUri, toPath);
   }
   //--------------------------------------------------------------------------
   @Override public final String getTempPath(String fromUri) {
      if (cache != null) {
         return cache.getTempPath(fromUri);
      }
      return "";
   }
   //--------------------------------------------------------------------------
   @Override public final String createPath(String fromUri) {
      if (cache != null) {
         return cache.createPath(fromUri);
      }
      return "";
   }
   //--------------------------------------------------------------------------
   @Override public final String getCacheDirPath() {
      if (cache != null) {
         return cache.getCacheDirPath();
      }
      return "";
   }
   //--------------------------------------------------------------------------
   @Override public final CacheItem getItem(String fromUri) {
      if (cache != null) {
         return cache.getItem(fromUri);
      }
      return CacheItem.empty();
   }
   //--------------------------------------------------------------------------
   public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
      // Returns true when the file is already present or a download was requested. Returns false
      // for an empty address, a null map or no connection. With overwrite false and a cached entry
      // whose file exists, no network is needed: the status becomes READY and ALREADY_IN_CACHE is
      // broadcast.
      if (cache != null && fromUri != null && fromUri.length() > 0) {
         if (overwrite == false && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            File file = new File(path);
            // An entry marked cached whose file has gone missing falls through and is downloaded
            // again.
            if (file.exists()) {
               cache.setStatus(fromUri, CacheState.READY);
               broadcastAlreadyInCache(fromUri, path, autoplay);
               return true;
            }
         }
         // Without a connection nothing is queued and the status is left as it was, so the caller
         // learns of it only from the false result.
         if (NetworkState.isConnected()) {
            cache.setStatus(fromUri, CacheState.QUEUED);
            File cacheDir = new File(cache.getCacheDirPath());
            // The cache folder and any missing parents are made before a path inside it is chosen
            // and handed to the downloader.
            cacheDir.mkdirs();
            // A fresh path is created and stored for each download request, and the stored value
            // is what goes out as TO_PATH.
            String path = cache.createPath(fromUri);
            cache.setPath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(fromUri));
            // The extras ask for audio types and list text/html as unacceptable. OVERWRITE is sent
            // as false whatever the caller passed.
            intent.putExtra("com.quaredex.lagunikeardila.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.quaredex.lagunikeardila.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);
            return true;
         }
      }
      return false;
   }
   //--------------------------------------------------------------------------
   public final boolean deleteCache(String fromUri) {
      // Returns true whenever the network is up and the entry is cached, even if its path is empty
      // and nothing is done. A connection is required even though only a local file is touched. If
      // the file exists, FileDeleteTask removes it, and its listener gets this service, fromUri
      // and path.
      if (cache != null && fromUri != null && fromUri.length() > 0) {
         if (NetworkState.isConnected()) {
            if (cache.isCached(fromUri)) {
               final String path = cache.getPath(fromUri);
               if (path != null && path.length() > 0) {
                  File file = new File(path);
                  if (file.exists()) {
                     FileDeleteTask task = new FileDeleteTask(new FileDeleteListener(this, fromUri, path));
                     task.execute(path);
                  }
                  else {
                     // If the file is already gone, the entry is marked not downloaded and READY
                     // without running the task.
                     cache.setDownloaded(fromUri, false);
                     cache.setStatus(fromUri, CacheState.READY);
                  }
               }
               return true;
            }
         }
      }
      return false;
   }
   //--------------------------------------------------------------------------
   public final void cancelDownload(String fromUri) {
      if (cache != null && fromUri != null && fromUri.length() > 0) {
         CacheState status = cache.getStatus(fromUri);
         // A cancel is sent only when the entry's status is DOWNLOADING, so a QUEUED entry is left
         // to start.
         if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
            // The CANCEL action goes to the FileDownloader service with the address. A CANCELLED
            // answer from it is recorded by FileDownloaderReceiver.
            Intent cancelIntent = new Intent("com.quaredex.lagunikeardila.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            startService(cancelIntent);
         }
      }
   }
   //--------------------------------------------------------------------------
   static final String START = "com.quaredex.lagunikeardila.AudioCache.action.START";
   //--------------------------------------------------------------------------
   public static final String SAVE_CACHE = "com.quaredex.lagunikeardila.AudioCache.action.SAVE_CACHE";
   //--------------------------------------------------------------------------
   public static final String LOAD_CACHE = "com.quaredex.lagunikeardila.AudioCache.action.LOAD_CACHE";
   //--------------------------------------------------------------------------
   public static final String SET_ITEM = "com.quaredex.lagunikeardila.AudioCache.action.SET_ITEM";
   //--------------------------------------------------------------------------
   public static final String DOWNLOAD = "com.quaredex.lagunikeardila.AudioCache.action.DOWNLOAD";
   //--------------------------------------------------------------------------
   public static final String DELETE = "com.quaredex.lagunikeardila.AudioCache.action.DELETE";
   //--------------------------------------------------------------------------
   public static final String EXTRA_OVERWRITE = "com.quaredex.lagunikeardila.extra.OVERWRITE";
   //--------------------------------------------------------------------------
   public static final String EXTRA_FILENAME = "com.quaredex.lagunikeardila.extra.FILENAME";
   //--------------------------------------------------------------------------
   public static final String EXTRA_AUDIO_CACHE = "com.quaredex.lagunikeardila.extra.AUDIO_CACHE";
   //--------------------------------------------------------------------------
   public static final String EXTRA_FROM_URI = "com.quaredex.lagunikeardila.extra.FROM_URI";
   //--------------------------------------------------------------------------
   public static final String EXTRA_TO_PATH = "com.quaredex.lagunikeardila.extra.TO_PATH";
   //--------------------------------------------------------------------------
   public static final String EXTRA_STATUS = "com.quaredex.lagunikeardila.extra.STATUS";
   //--------------------------------------------------------------------------
   public static final String EXTRA_FILE = "com.quaredex.lagunikeardila.extra.FILE";
   //--------------------------------------------------------------------------
   public static final String EXTRA_AUTOPLAY = "com.quaredex.lagunikeardila.extra.AUTOPLAY";
   //--------------------------------------------------------------------------
   public static final String EXTRA_ERROR_MESSAGE = "com.quaredex.lagunikeardila.extra.ERROR_MESSAGE";
   //--------------------------------------------------------------------------
   static final String BROADCAST_ALREADY_IN_CACHE = "com.quaredex.lagunikeardila.AudioCache.broadcast.ALREADY_IN_CACHE";
   //--------------------------------------------------------------------------
   private void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
      // When download finds the file present, listeners get this instead of DOWNLOADED, with the
      // same three extras so both can be handled alike.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ALREADY_IN_CACHE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   static final String BROADCAST_DELETED = "com.quaredex.lagunikeardila.AudioCache.broadcast.DELETED";
   //--------------------------------------------------------------------------
   final void broadcastDeleted(String fromUri, String toPath) {
      // Carries the same FROM_URI and TO_PATH pair as the download broadcasts, without AUTOPLAY.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   public static final String BROADCAST_DOWNLOADING = "com.quaredex.lagunikeardila.AudioCache.broadcast.DOWNLOADING";
   //--------------------------------------------------------------------------
   public static final String BROADCAST_ERROR = "com.quaredex.lagunikeardila.AudioCache.broadcast.ERROR";
   //--------------------------------------------------------------------------
   final void broadcastError() {
      // Save, load and download errors share BROADCAST_ERROR. This variant puts an empty
      // EXTRA_FILE, so a listener cannot tell which file failed.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILE, "");
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   final void broadcastErrorFile(String file) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   final void broadcastErrorMessage(String file, String message) {
      // Download errors use this variant. The address goes in EXTRA_FILE, not EXTRA_FROM_URI, next
      // to the message.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   final void broadcastStatus(String file, CacheState status) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status travels as its enum name, which CacheState.valueOf turns back into the
      // constant. A null status throws NullPointerException here.
      intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      sendBroadcast(intent);
   }

   //--------------------------------------------------------------------------
   final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   final void broadcastDownloading(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   public static final String BROADCAST_DOWNLOADED = "com.quaredex.lagunikeardila.AudioCache.broadcast.DOWNLOADED";
   //--------------------------------------------------------------------------
   final void broadcastCancelled(String filename) {
      // Cancelled saves and loads share one action that carries only EXTRA_FILENAME, so this
      // broadcast does not say which operation was cancelled.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_CACHE_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   public static final String BROADCAST_STATUS_CHANGE = "com.quaredex.lagunikeardila.AudioCache.broadcast.STATUS_CHANGE";
   //--------------------------------------------------------------------------
   static final String BROADCAST_CACHE_SAVED = "com.quaredex.lagunikeardila.AudioCache.broadcast.SAVED";
   //--------------------------------------------------------------------------
   final void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_CACHE_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The saver receiver sends this once the saver confirms the file named in savingFile.
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
   //--------------------------------------------------------------------------
   static final String BROADCAST_CACHE_CANCELLED = "com.quaredex.lagunikeardila.AudioCache.broadcast.CANCELLED";
   //--------------------------------------------------------------------------
   static final String BROADCAST_CACHE_LOADED = "com.quaredex.lagunikeardila.AudioCache.broadcast.LOADED";
   //--------------------------------------------------------------------------
   final void broadcastLoaded(String filename) {
      // The loader receiver calls this after the delivered map has already replaced cache, so a
      // listener that queries the service then reads the new map.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_CACHE_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
}
// *EOF*
