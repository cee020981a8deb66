package com.quaredex.lagunikeardila;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache-item error flags and playback states with the playlist and audio service. The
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

            final boolean connected = NetworkUtils.isConnected();
            final boolean wifi = NetworkUtils.isWifiConnected();

            if (audio.audioService != null) {

                final boolean servicePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem servicePlaying = null;
                // When the service holds another playlist, servicePlaying is an empty item.
                // servicePlaylist is then false, so every PLAYING or STREAMING entry is stopped
                // and the playing-track reset below is skipped.
                if (servicePlaylist) {
                    servicePlaying = audio.audioService.getCurrentItem();
                } else {
                    servicePlaying = AudioItem.createEmpty();
                }

                AudioItem item;
                String cid;

                // reset error states
                int count = audio.playlist.getCount();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked per item. A cancelled run returns the changes found
                    // so far, but onPostExecute ignores them.
                    if (isCancelled()) {
                        break;
                    }
                    item = audio.playlist.getItem(i);
                    if (item != null) {
                        cid = item.getId();
                        CacheItem cacheItem;
                        CacheState cacheItemState;
                        if (audio.cacheService.contains(cid)) {
                            cacheItem = audio.cacheService.getItem(cid);
                            if (cacheItem.hasError()) {
                                // An error flag is cleared when offline, or when online and
                                // weHaveCrash is false for that id. Online items with a crash keep
                                // their error.
                                if (!connected || !audio.weHaveCrash(cid)) {
                                    audio.cacheService.setError(cid, false);
                                    changes = true;
                                }
                            }
                            cacheItemState = cacheItem.getState();
                            // On Wi-Fi, queued items that are streamable and not local are
                            // requeued with queueItem(id, false, false).
                            if (wifi && cacheItemState == CacheState.QUEUED) {
                                if (item.isStreamable() && !item.getSource().isLocal()) {
                                    audio.cacheService.queueItem(item.getId(), false, false);
                                }
                            } else {
                                // stop items that are no longer the playing track
                                if ((cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) && (!servicePlaylist || !item.matches(servicePlaying))) {
                                    audio.cacheService.setState(cid, CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }

                        // reset state of the actual playing track
                        if (servicePlaylist && item.matches(servicePlaying)) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.cacheService.setState(cid, CacheState.STREAMING);
                                    changes = true;
                                } else {
                                    audio.cacheService.setState(cid, CacheState.PLAYING);
                                    changes = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.cacheService.setState(cid, CacheState.PAUSED);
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
                        String cid = item.getId();
                        if (audio.cacheService.contains(cid)) {
                            CacheItem cacheItem = audio.cacheService.getItem(cid);
                            if (cacheItem.hasError()) {
                                if (!connected || !audio.weHaveCrash(cid)) {
                                    audio.cacheService.setError(cid, false);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(changes);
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
