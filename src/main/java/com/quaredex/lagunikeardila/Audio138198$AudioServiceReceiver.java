/*
 * Updates the Audio138198 screen from player broadcasts, but only while the connected service
 * holds the activity's own playlist, as isServicePlayingPlaylist reports. The intent action picks
 * the branch. A state change sets the play and pause buttons, the seek bar, the time blink and the
 * title, then redraws the list. A position change moves the seek bar and the current-time label. A
 * now-playing text change sets the title, and an error message replaces it. A track change does
 * nothing. The activity reference is fixed at construction, and its fields are read and written
 * directly.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio138198$AudioServiceReceiver extends BroadcastReceiver {
	final Audio138198 activity;
	
	public Audio138198$AudioServiceReceiver(Audio138198 activity) {
		super();
		
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio138198 activity =
			this.activity;
		// Broadcasts about any other playlist leave this screen untouched. This covers the case
		// where no service is connected or no playlist exists yet.
		if (activity.isServicePlayingPlaylist()) {
			if ("com.quaredex.lagunikeardila.broadcast.STATE_CHANGED".equals(action)) {
				String newStateName = intent.getStringExtra("com.quaredex.lagunikeardila.extra.STATE");
				intent.getIntExtra("com.quaredex.lagunikeardila.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState, and NullPointerException when the STATE extra is missing.
				switch (PlayerState.valueOf(newStateName)) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder, so that placeholder stays visible.
						if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change, so each row can reflect the new
				// player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.quaredex.lagunikeardila.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.quaredex.lagunikeardila.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.quaredex.lagunikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newNowPlayingText = intent.getStringExtra("com.quaredex.lagunikeardila.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A nonempty text is replaced by an empty
				// title when the service is stopped and the title is not already no_track, which
				// matches the Stopped branch above.
				if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
					newNowPlayingText = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null) {
					if (activity.audioService.getPlayerState() == PlayerState.Stopped && activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						newNowPlayingText = "";
					}
				}
				activity.setTrackTitle(newNowPlayingText);
			}
			else if ("com.quaredex.lagunikeardila.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.quaredex.lagunikeardila.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.quaredex.lagunikeardila.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
