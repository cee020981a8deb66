/*
 * Carries the service, the URI and the path from deleteCache to the delete result, so that the
 * right entry is updated and reported.
 */
package com.quaredex.lagunikeardila;

//=============================================================================
/**
 * Finishes AudioCacheService.deleteCache once FileDeleteTask has run: the entry is marked not
 * downloaded and READY and DELETED is broadcast, or ERROR when the file could not be deleted.
 */
final class FileDeleteListener {
   final AudioCacheService service;
   final String fromUri;
   final String path;
   //--------------------------------------------------------------------------
   FileDeleteListener(AudioCacheService service, String fromUri, String path) {
      this.service = service;
      this.fromUri = fromUri;
      this.path = path;
   }
   //--------------------------------------------------------------------------
   /** Called on the main thread. */
   void onDeleteComplete(boolean deleted) {
      if (deleted) {
         // The flag is cleared before the status change and the broadcast, so anything reacting to
         // READY or DELETED already sees isCached false.
         service.setDownloaded(fromUri, false);
         service.setStatus(fromUri, CacheState.READY);
         service.broadcastDeleted(fromUri, path);
      }
      else {
         // On failure, the entry's flag and status are left as they were.
         service.broadcastErrorMessage(fromUri, "Could not delete " + path);
      }
   }
}
// *EOF*
