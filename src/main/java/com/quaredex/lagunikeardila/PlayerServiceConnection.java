/*
 * Wires the activity to the audio service when it binds: it stores the service, refreshes the seek
 * bar and reconciles the two playlists. A non-empty service playlist that is the same playlist is
 * adopted by the activity and its adapter. An empty or missing one is replaced by the activity's
 * own. The serviceConnected flag follows the binding.
 */
package com.quaredex.lagunikeardila;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
	final Audio138181 activity;

	PlayerServiceConnection(Audio138181 activity) {
		this.activity = activity;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceConnected = true;
		activity.updateSeekBar();

		// The ticker starts only for a paused service, and only if the ticker exists.
		if (activity.audioService.getPlayerState() == PlayerState.Paused && activity.progressTicker != null) {
			activity.progressTicker.start();
		}

		if (activity.playlist != null && activity.audioService != null) {
			final Playlist updPlaylist = activity.audioService.getPlaylist();

			// A non-empty service playlist that is the same playlist replaces the local copy, and
			// the adapter is switched to it too.
			if (updPlaylist != null && updPlaylist.getCount() != 0) {
				// A different non-empty playlist in the service is left alone, and neither side
				// changes.
				if (activity.playlist.isSamePlaylist(updPlaylist)) {
					activity.playlist = updPlaylist;
					activity.audioService.refresh();
					activity.audioService.setNowPlayingUpdates(Audio138181.getNowPlayingUpdates());

					final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

					if (adapter != null) {
						adapter.setPlaylist(updPlaylist);
					}
				}
			} else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setNowPlayingUpdates(Audio138181.getNowPlayingUpdates());
			}

			// A pending restore runs after reconciliation, so it applies to whichever playlist the
			// activity now holds.
			if (activity.pendingRestore) {
				activity.applyPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
			}
		}

		// The icons are updated on every connect, whether or not a playlist exists.
		activity.updateShuffleIcon(activity.getShuffleMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}

	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		activity.serviceConnected = false;
	}
}
