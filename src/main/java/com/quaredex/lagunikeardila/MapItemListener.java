/*
 * Forwards each change reported by a cache listener to the service behind the given receiver. It
 * relies on the receiver's service field, which must be set before the first change arrives.
 */
package com.quaredex.lagunikeardila;

//=============================================================================
/**
 * Listener of a map that arrived from AudioCacheLoader: each item change goes out as the
 * service's STATUS_CHANGE broadcast, like ServiceCacheListener does for the service's own map.
 */
final class MapItemListener implements CacheListener {
   /**
    * Reached through on every change rather than copied, so it must stay non-null for the
    * listener's lifetime.
    */
   final AudioCacheService$AudioCacheLoaderReceiver receiver;
   //--------------------------------------------------------------------------
   MapItemListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
      this.receiver = receiver;
   }
   //--------------------------------------------------------------------------
   @Override public void onItemChanged(String fromUri, CacheState status) {
      // Every change is forwarded unfiltered, repeats included.
      receiver.service.broadcastStatus(fromUri, status);
   }
}
// *EOF*
