/*
 * Connects cache map events to the owning service: each onItemChanged call passes the URI and its
 * new CacheState straight to the service's broadcastStatus, which sends them out as the status
 * broadcast.
 */
package com.quaredex.lagunikeardila;

//=============================================================================
/**
 * Listener of the map AudioCacheService creates itself: each item change goes out as the
 * service's STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {
   final AudioCacheService service;
   //--------------------------------------------------------------------------
   ServiceCacheListener(AudioCacheService service) {
      this.service = service;
   }
   //--------------------------------------------------------------------------
   @Override public void onItemChanged(String fromUri, CacheState status) {
      service.broadcastStatus(fromUri, status);
   }
}
// *EOF*
