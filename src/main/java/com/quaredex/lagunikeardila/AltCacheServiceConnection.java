package com.quaredex.lagunikeardila;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
	final Audio138181 activity;

	AltCacheServiceConnection(Audio138181 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// playbackReady follows this cache service's binding: it is set here and cleared on
		// disconnect.
		activity.playbackReady = true;
		// This activity selects its own cache file, separate from the one Audio138161 uses.
		activity.cacheService.selectCache("Audio138181_cache.dat");

		Audio138181.access$4800();
	}

	public void onServiceDisconnected(ComponentName name) {
		// The flag is cleared before access$7800 runs.
		activity.playbackReady = false;

		Audio138181.access$7800(activity);
		Audio138181.access$4800();
	}
}
