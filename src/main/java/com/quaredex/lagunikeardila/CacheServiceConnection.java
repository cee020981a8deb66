package com.quaredex.lagunikeardila;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Audio138181 activity;

	CacheServiceConnection(Audio138181 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheEnabled = true;
		// This connection keeps the Audio138161 cache file; AltCacheServiceConnection selects
		// Audio138181's own.
		activity.cacheService.selectCache("Audio138161_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name) {
		// The bound flag is cleared before the service reference is dropped.
		activity.cacheEnabled = false;

		activity.clearCacheServiceConnection();
	}
}
