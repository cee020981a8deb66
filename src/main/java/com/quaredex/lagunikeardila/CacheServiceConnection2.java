package com.quaredex.lagunikeardila;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    
    final Audio138198 audio;
    
    CacheServiceConnection2(Audio138198 audio) {
        this.audio = audio;
    }

    /**
     * Once connected, enables caching and selects "Audio138198_cache.dat": the service saves the
     * cache it holds before loading this one. The cache sync task then runs.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheEnabled = true;

        audio.audioCacheService.selectCache("Audio138198_cache.dat");

        audio.runCacheSync();
    }

    /**
     * On disconnect, caching is disabled and the connection is cleared.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.cacheEnabled = false;
        audio.clearCacheServiceConnection();
    }
}
