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
		// cacheEnabled follows this cache service's binding: it is set here and cleared on
		// disconnect.
		activity.cacheEnabled = true;
		// This activity selects its own cache file, separate from the one Audio138161 uses.
		activity.cacheService.selectCache("Audio138181_cache.dat");

		// The list's cache entries are brought in line with the files and the player. A sync
		// still running from an earlier binding is cancelled first.
		if (activity.cacheSyncTask != null) {
			activity.cacheSyncTask.cancel(true);
		}
		CacheSyncTask2 task = new CacheSyncTask2();
		task.audio = activity;
		activity.cacheSyncTask = task;
		task.execute();
	}

	public void onServiceDisconnected(ComponentName name) {
		// The flag is cleared before the service reference is dropped.
		activity.cacheEnabled = false;

		activity.clearCacheServiceConnection();
	}
}
