/*
 * Applies the results reported by Audio138198_PlaylistManager to the activity. After a load or an
 * expansion, it takes the manager's current playlist and reapplies the stored repeat and shuffle
 * modes. It then hands that playlist to the service and redraws the list and the mode indicators.
 * A load also saves the playlist and refreshes the seek bar. A failed load starts an expansion
 * instead. A finished expansion, or an error with status ERROR_EXPANDING, hides the refresh
 * spinner.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138198$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio138198 activity;
	
	public Audio138198$PlaylistManagerReceiver(Audio138198 activity) {
		super();
		
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio138198 activity =
			this.activity;
		if ("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This must be computed before activity.playlist is replaced, because it compares the
			// service's playlist with the old local one. A service holding no playlist counts as a
			// match.
			boolean playlistWasServicePlaylist = activity.audioService != null &&
				(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The modes come from the stored preferences, so the stored choice overrides whatever
			// the loaded playlist carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaybackOrder playlistMode = activity.getShuffleMode();
			// The manager passes its result through a static current-playlist slot rather than
			// through the intent.
			Playlist loadedPlaylist = Audio138198_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateModeIndicators();
				activity.savePlaylist();
				// The service is pointed at the new instance only when it was playing the screen's
				// previous playlist or had none. A service playing an unrelated playlist keeps it.
				if (playlistWasServicePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// updateSeekBar does not start the blink, so a paused service gets its blinking
				// time restarted here.
				if (activity.audioService != null && activity.isServicePlayingPlaylist()
					&& activity.audioService.getPlayerState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		}
		else if ("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			.equals(action)) {
			// There is no stored playlist to load, so it is rebuilt from the resource arrays
			// through an expand request.
			activity.expandPlaylist();
		}
		else if ("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			.equals(action)) {
			// These are the same steps as after a load, except that the playlist is not saved
			// here, because the expand request already asks the manager to save it. The seek bar
			// is also left alone.
			boolean playlistWasServicePlaylist = activity.audioService != null &&
				(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaybackOrder playlistMode = activity.getShuffleMode();
			Playlist expandedPlaylist = Audio138198_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaybackOrder(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateModeIndicators();
				if (playlistWasServicePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// This runs even when the manager holds no playlist, so the spinner never stays on
			// after an expansion broadcast.
			activity.hideRefreshProgress();
		}
		else if ("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_SAVED"
			.equals(action)) {
		}
		else if ("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.ERROR".equals(action)) {
			String playlistError = intent.getStringExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.STATUS");
			if (playlistError != null) {
				// valueOf throws for a status name that is not a PlaylistStatus. Statuses other
				// than ERROR_EXPANDING are ignored.
				PlaylistStatus playlistErrorStatus = PlaylistStatus.valueOf(playlistError);
				switch (playlistErrorStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
