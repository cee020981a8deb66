/*
 * Answers two yes/no checks for the cache sync: is the cache folder usable, and may a download
 * start now. Both answer false when NetworkState supplies no Context or manager.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

//=============================================================================
/**
 * What the cache sync task asks of the device: whether the cached files can be reached and
 * whether a download may start now. Uses the Context kept by NetworkState.
 */
final class DeviceState {
   private DeviceState() {
   }
   //--------------------------------------------------------------------------
   /**
    * True when the storage holding the cache can be used: the cache folder (files/audio_cache,
    * in the app's internal storage) exists or can be created.
    */
   static boolean isStorageAvailable() {
      Context context = NetworkState.getContext();
      if (context == null) return false;
      File dir = new File(AudioCacheMap.cacheDirPath(context));
      // mkdirs runs only when the folder is missing and also creates missing parents; if creation
      // fails, storage counts as unavailable.
      return dir.isDirectory() || dir.mkdirs();
   }
   //--------------------------------------------------------------------------
   /** True when a connection is up and it is not metered (Wi-Fi or the like). */
   static boolean canDownload() {
      if (!NetworkState.isConnected()) return false;
      ConnectivityManager manager = NetworkState.getConnectivityManager();
      // A missing manager means no download, and a metered mobile link blocks downloads even while
      // connected.
      return manager != null && !manager.isActiveNetworkMetered();
   }
}
// *EOF*
