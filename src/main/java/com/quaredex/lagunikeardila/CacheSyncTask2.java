package com.quaredex.lagunikeardila;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the files on disk and with the audio service's playback state. The
 * result is true when any cache entry was changed, so the list gets redrawn. The audio field must
 * be set before execute.
 */
final class CacheSyncTask2 extends AsyncTask {

    Audio138181 audio;

    @Override
    protected final Object doInBackground(final Object[] objects) {

        boolean changes = false;
        // Without both a playlist and a cache service, nothing is checked and false is returned.
        if (audio.playlist != null && audio.cacheService != null) {

            final boolean storageAvailable = DeviceState.isStorageAvailable();
            final boolean canDownload = DeviceState.canDownload();

            if (audio.audioService != null) {

                final boolean isServicePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem servicePlaying = null;
                // When the service holds another playlist, servicePlaying is an empty item.
                // isServicePlaylist is then false, so every PLAYING or STREAMING entry is stopped
                // and the playing-track reset below is skipped.
                if (isServicePlaylist) {
                    servicePlaying = audio.audioService.getCurrentItem();
                } else {
                    servicePlaying = AudioItem.empty();
                }

                AudioItem item;
                String cid;

                // reset downloaded flags and play states
                int count = audio.playlist.getCount();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked per item. A cancelled run returns the changes found
                    // so far, but onPostExecute ignores them.
                    if (isCancelled()) {
                        break;
                    }
                    item = audio.playlist.getItem(i);
                    if (item != null) {
                        cid = item.getUri();
                        CacheItem cacheItem;
                        CacheState cacheItemState;
                        if (audio.cacheService.contains(cid)) {
                            cacheItem = audio.cacheService.getItem(cid);
                            if (cacheItem.isDownloaded()) {
                                // An entry marked downloaded loses the mark when storage is
                                // unavailable or its file is no longer on disk.
                                if (!storageAvailable || !audio.isCached(cid)) {
                                    audio.cacheService.setDownloaded(cid, false);
                                    changes = true;
                                }
                            }
                            cacheItemState = cacheItem.getState();
                            // When downloading is possible, queued items that are downloadable
                            // and not local are downloaded with download(uri, false, false).
                            if (canDownload && cacheItemState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getType().isLocal()) {
                                    audio.cacheService.download(item.getUri(), false, false);
                                }
                            } else {
                                // stop items that are no longer the playing track
                                if ((cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) && (!isServicePlaylist || !item.matches(servicePlaying))) {
                                    audio.cacheService.setStatus(cid, CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }

                        // reset state of the actual playing track
                        if (isServicePlaylist && item.matches(servicePlaying)) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.cacheService.setStatus(cid, CacheState.STREAMING);
                                    changes = true;
                                } else {
                                    audio.cacheService.setStatus(cid, CacheState.PLAYING);
                                    changes = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.cacheService.setStatus(cid, CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                }

            } else {
                // audio service not available
                int count = audio.playlist.getCount();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String cid = item.getUri();
                        if (audio.cacheService.contains(cid)) {
                            CacheItem cacheItem = audio.cacheService.getItem(cid);
                            if (cacheItem.isDownloaded()) {
                                if (!storageAvailable || !audio.isCached(cid)) {
                                    audio.cacheService.setDownloaded(cid, false);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return Boolean.valueOf(changes);
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(final Object object) {

        // Only an uncancelled run with changes refreshes the adapter. A null adapter is skipped.
        if (!isCancelled()) {

            boolean changes = (Boolean)object;
            if (changes) {
                BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
