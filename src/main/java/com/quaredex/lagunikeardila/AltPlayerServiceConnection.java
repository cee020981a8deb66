package com.quaredex.lagunikeardila;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, takes the service, syncs the seek bar and reconciles this activity's playlist with the
 * one the service holds.
 */
final class AltPlayerServiceConnection implements ServiceConnection {
	final Audio138181 activity;

	AltPlayerServiceConnection(Audio138181 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceConnected = true;
		activity.updateSeekBar();

		Audio138181.access$4000();

		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio138181.access$6800(activity);
		}

		if (activity.playlist != null && activity.audioService != null) {
			final Playlist updPlaylist = activity.audioService.getPlaylist();

			// A non-empty service playlist that differs replaces the local one, and the adapter is
			// switched to it too.
			if (updPlaylist != null && updPlaylist.size() != 0) {
				if (activity.playlist.differsFrom(updPlaylist)) {
					activity.playlist = updPlaylist;
					activity.audioService.refresh();
					activity.audioService.configure(Audio138181.access$4800());

					Audio138181.access$4800();

					final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

					if (adapter != null) {
						adapter.setPlaylist(updPlaylist);
					}
				}
			} else {
				// A missing or empty service playlist is replaced by this activity's own.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.configure(Audio138181.access$4800());
			}

			Audio138181.access$4800();

			// A pending restore runs only after the playlists have been reconciled.
			if (activity.pendingRestore) {
				Audio138181.access$7600(activity);
				Audio138181.access$7700(activity);
			}
		}

		Audio138181.access$7100(activity);
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceConnected = false;
	}
}
