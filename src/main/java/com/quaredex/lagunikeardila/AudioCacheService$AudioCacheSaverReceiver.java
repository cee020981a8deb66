/*
 * Handles the outcome broadcasts of the cache saving service for an AudioCacheService, acting only
 * when the reported filename equals the service's savingFile. Each outcome (saved, cancelled or
 * error) forwards a matching broadcast, clears saving and savingFile, and then loads any non-empty
 * pendingFile. That last step completes selectCache. Switching files first saves the current cache
 * and parks the new name in pendingFile, and the load runs once the save ends, whatever its
 * outcome.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver
extends BroadcastReceiver {
      final AudioCacheService service;
      //-----------------------------------------------------------------------
      public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
         this.service = service;
      }
      //-----------------------------------------------------------------------
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FILENAME");
            // A result for another file, or one with no filename, is ignored and leaves any
            // pending load waiting.
            if(filename != null && filename.equals(this.service.savingFile)) {
               this.service.broadcastSaved(filename);
               this.service.saving = false;
               // savingFile is cleared before the pending load, so a later saveCache of the same
               // name is not skipped as a duplicate.
               this.service.savingFile = "";
               if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                  this.service.loadCache(this.service.pendingFile);
                  // loadCache clears pendingFile itself when it starts that load. This line also
                  // clears it when loadCache returned early, for example with cache null.
                  this.service.pendingFile = "";
               }
            }
         } else if("com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FILENAME");
            if(file != null && file.equals(this.service.savingFile)) {
               this.service.broadcastCancelled(file);
               this.service.saving = false;
               this.service.savingFile = "";
               // A cancelled save still releases the pending load, so the switch goes ahead
               // without the old cache having been written.
               if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                  this.service.loadCache(this.service.pendingFile);
                  this.service.pendingFile = "";
               }
            }
         } else if("com.quaredex.lagunikeardila.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FILENAME");
            if(file != null && file.equals(this.service.savingFile)) {
               this.service.broadcastError();
               this.service.saving = false;
               this.service.savingFile = "";
               // After a failed save the pending file is still loaded, so the unsaved map is
               // dropped when the loaded one replaces it.
               if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                  this.service.loadCache(this.service.pendingFile);
                  this.service.pendingFile = "";
               }
            }
         }

      }
}
