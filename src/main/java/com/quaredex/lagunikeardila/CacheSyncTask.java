/*
 * Background pass that brings the playlist's cache entries in line with storage and the player
 * service, then redraws the list if anything changed. With a service bound, it clears downloaded
 * flags for files no longer cached, starts queued downloads, marks entries that are no longer
 * playing as STOPPED, and records the current item's playing, streaming or paused state. Without a
 * service, it only clears the downloaded flags. The activity field must be set before execute is
 * called.
 */
package com.quaredex.lagunikeardila;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
	/**
	 * Set by the caller before execute, and read in both doInBackground and onPostExecute.
	 */
	Audio138198 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;

		if (activity.playlist != null && activity.audioCacheService != null) {
			final boolean storageAvailable = DeviceState.isStorageAvailable();
			final boolean canDownload = DeviceState.canDownload();

			if (activity.audioService != null) {
				// Scan for updated track states

				final boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

				AudioItem currentItem;

				// When the activity's playlist isn't the service's, an empty item is used so that
				// no entry matches as current.
				if (match) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}

				final int size = activity.playlist.getCount();

				// A cancelled task stops the scan early, and changes already written to the cache
				// service stay.
				for (int i = 0; i < size && !isCancelled(); i++) {
					final AudioItem iterated = activity.playlist.getItem(i);

					if (iterated != null) {
						final String location = iterated.getUri();
						final boolean itemIsCurrent = iterated.matches(currentItem);

						if (activity.audioCacheService.contains(location)) {
							final CacheItem ci = activity.audioCacheService.getItem(location);

							if (ci.isDownloaded()) {
								// The cache item exists on disk.

								if (!(storageAvailable && activity.isTrackCached(location))) {
									// A downloaded flag is kept only while storage is available
									// and the track file is still cached.
									activity.audioCacheService.setDownloaded(location, false);
									changed = true;
								}
							}

							final CacheState state = ci.getState();

							// Download has not completed

							if (canDownload && state == CacheState.QUEUED) {
								// A queued entry starts downloading only when downloading is
								// allowed and the item is downloadable and not local.
								if (iterated.isDownloadable() && !iterated.getType().isLocal()) {
									activity.audioCacheService.download(iterated.getUri(), false, false);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								if (!match || !itemIsCurrent) {
									// This isn't the current service item, so it
									// is no longer playing.

									activity.audioCacheService.setStatus(location, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// A service that is neither playing nor paused leaves the current item's
						// cached state untouched.
						if (match && itemIsCurrent) {
							// Update the current item's state

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(location, CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setStatus(location, CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(location, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a service, play states are left as they are, and only the downloaded
				// flags are checked.
				final int size = activity.playlist.getCount();

				for (int i = 0; i < size && !isCancelled(); i++) {
					final AudioItem iterated = activity.playlist.getItem(i);

					if (iterated != null) {
						// Scan and remove dead cache entries

						final String location = iterated.getUri();

						if (activity.audioCacheService.contains(location)) {
							final CacheItem ci = activity.audioCacheService.getItem(location);

							// The cache item exists on disk.

							if (ci.isDownloaded()) {
								if (!(storageAvailable && activity.isTrackCached(location))) {
									activity.audioCacheService.setDownloaded(location, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}

		// Boxed, so onPostExecute can tell whether the list needs redrawing.
		return Boolean.valueOf(changed);
	}

	@Override
	protected final void onCancelled() {}

	@Override
	protected final void onPostExecute(Object result) {
		final Boolean changed = (Boolean) result;

		// A cancelled task never touches the adapter, even if it changed cache entries.
		if (!isCancelled()) {
			if (changed) {
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
