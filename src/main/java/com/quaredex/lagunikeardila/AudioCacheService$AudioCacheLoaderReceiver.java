/*
 * Reacts to the outcome broadcasts of the cache loading service for an AudioCacheService, reading
 * and resetting that service's loading fields. A result counts only when its filename equals the
 * service's loadingFile, so answers for a superseded load are ignored. A LOADED result swaps in
 * the delivered map, clears a matching pendingFile, attaches a fresh listener and re-announces the
 * load. CANCELLED and ERROR results are forwarded. Each matched case then clears loading and
 * loadingFile so another load can start.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver
extends BroadcastReceiver {
      final AudioCacheService service;
      //-----------------------------------------------------------------------
      public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
         this.service = service;
      }
      //-----------------------------------------------------------------------
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FILENAME");
            // A null extra or another name fails this test. For example, with loadingFile "b.dat",
            // a late LOADED for "a.dat" changes nothing.
            if(filename != null && filename.equals(this.service.loadingFile)) {
               this.service.loadedFile = filename;
               // The cache reference is replaced outright, and nothing from the previous map is
               // merged in.
               this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.quaredex.lagunikeardila.extra.AUDIO_CACHE");
               if(filename.equals(this.service.pendingFile)) {
                  this.service.pendingFile = "";
               }
               // The new map came from the Intent, not from onCreate, so it has not received the
               // ServiceCacheListener set there.
               this.service.cache.setListener(new MapItemListener(this));
               this.service.broadcastLoaded(filename);
               // Clearing loadingFile lets loadCache accept the same name again, because it skips
               // a name equal to loadingFile.
               this.service.loading = false;
               this.service.loadingFile = "";
            }
         } else if("com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FILENAME");
            if(file != null && file.equals(this.service.loadingFile)) {
               this.service.broadcastCancelled(file);
               this.service.loading = false;
               this.service.loadingFile = "";
            }
         } else if("com.quaredex.lagunikeardila.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.quaredex.lagunikeardila.extra.FILENAME");
            if(file != null && file.equals(this.service.loadingFile)) {
               this.service.broadcastError();
               this.service.loading = false;
               this.service.loadingFile = "";
            }
         }

      }
}
