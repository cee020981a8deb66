/*
 * Keeps one process-wide Context in a static field and answers connectivity questions through it.
 * setContext must be called before the checks mean anything. Until then getConnectivityManager
 * returns null and isConnected returns false.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//=============================================================================
/**
 * Connectivity checks for the cache. They need a Context, so this class keeps the application
 * Context that AudioCacheService.onCreate hands it; before that every check answers false.
 */
final class NetworkState {
   /**
    * volatile so a Context set on one thread is seen by checks made on other threads.
    */
   private static volatile Context appContext;
   //--------------------------------------------------------------------------
   private NetworkState() {
   }
   //--------------------------------------------------------------------------
   static void setContext(Context context) {
      // The context must be non-null, since it is dereferenced at once. Keeping the application
      // Context avoids holding an Activity or Service after it ends.
      Context app = context.getApplicationContext();
      appContext = (app != null) ? app : context;
   }
   //--------------------------------------------------------------------------
   static Context getContext() {
      return appContext;
   }
   //--------------------------------------------------------------------------
   /** The ConnectivityManager, or null when no Context has been set. */
   static ConnectivityManager getConnectivityManager() {
      // Read once into a local so the null check and the getSystemService call use the same value.
      Context context = appContext;
      if (context == null) return null;
      return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
   }
   //--------------------------------------------------------------------------
   /** True when some network connection is up. */
   static boolean isConnected() {
      ConnectivityManager manager = getConnectivityManager();
      if (manager == null) return false;
      NetworkInfo info = manager.getActiveNetworkInfo();
      // An active network that is not yet connected, for example one still connecting, counts as
      // not connected.
      return info != null && info.isConnected();
   }
}
// *EOF*
