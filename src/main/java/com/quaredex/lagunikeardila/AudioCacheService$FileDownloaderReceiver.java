/*
 * Turns download broadcasts into status changes on the service's cache map and re-broadcasts them
 * under the service's own action names. Every branch first requires a non-empty FROM_URI that the
 * map already contains, so addresses the cache does not know are ignored. DOWNLOADING passes
 * TO_PATH on. DOWNLOADED also marks the entry downloaded and keeps the AUTOPLAY flag. CANCELLED
 * only sets the status. ERROR sets the status and broadcasts either the supplied message or a bare
 * error.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver
extends BroadcastReceiver {
      final AudioCacheService service;
      //-----------------------------------------------------------------------
      public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
         this.service = service;
      }
      //-----------------------------------------------------------------------
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.quaredex.lagunikeardila.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FROM_URI");
            // Reading service.cache directly works because the service registers this receiver in
            // onCreate, after the map exists, and unregisters it in onDestroy before cache is
            // nulled.
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
               String path = intent.getStringExtra("com.quaredex.lagunikeardila.extra.TO_PATH");
               this.service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
               this.service.broadcastDownloading(fromUri, path);
            }
         }

         // This test is not chained to the one above, but an Intent has a single action, so at
         // most one branch runs.
         if("com.quaredex.lagunikeardila.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
               String path = intent.getStringExtra("com.quaredex.lagunikeardila.extra.TO_PATH");
               // Both the downloaded flag and the DOWNLOADED status are recorded on the entry
               // before anyone is told.
               this.service.cache.setDownloaded(fromUri, true);
               this.service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
               // The flag arrives from the downloader Intent that download filled in. It is false
               // when absent.
               boolean autoplay = intent.getBooleanExtra("com.quaredex.lagunikeardila.extra.AUTOPLAY", false);
               this.service.broadcastDownloaded(fromUri, path, autoplay);
            }
         } else if("com.quaredex.lagunikeardila.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
               // A cancelled download is only recorded in the map, and no broadcast is sent from
               // here.
               this.service.cache.setStatus(fromUri, CacheState.CANCELLED);
            }
         } else if("com.quaredex.lagunikeardila.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
               this.service.cache.setStatus(fromUri, CacheState.ERROR);
               String errorMessage = intent.getStringExtra("com.quaredex.lagunikeardila.extra.ERROR_MESSAGE");
               // An empty message counts as absent. The listener then gets the bare error
               // broadcast, whose EXTRA_FILE is empty instead of naming fromUri.
               if(errorMessage != null && errorMessage.length() > 0) {
                  this.service.broadcastErrorMessage(fromUri, errorMessage);
               } else {
                  this.service.broadcastError();
               }
            }
         }

      }
}
