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
     * Once connected, enables caching and loads the saved cache from "Audio138198_cache.dat".
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheEnabled = true;

        audio.audioCacheService.loadCache("Audio138198_cache.dat");

        Audio138198.getNowPlayingUpdatePeriod();
    }

    /**
     * On disconnect, caching is disabled and the connection is cleared.
     */
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        audio.cacheEnabled = false;
        audio.clearCacheServiceConnection();
        Audio138198.getNowPlayingUpdatePeriod();
    }
}
