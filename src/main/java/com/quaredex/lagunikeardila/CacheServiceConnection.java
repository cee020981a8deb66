package com.quaredex.lagunikeardila;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Audio138161 activity;

	CacheServiceConnection(Audio138161 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		// This activity selects its own cache file; Audio138181 selects a different one.
		activity.cacheService.selectCache("Audio138161_cache.dat");

		Audio138161.access$4800();
	}

	public final void onServiceDisconnected(ComponentName name) {
		// The bound flag is cleared before access$7800 runs.
		activity.cacheServiceBound = false;

		Audio138161.access$7800(activity);
		Audio138161.access$4800();
	}
}
