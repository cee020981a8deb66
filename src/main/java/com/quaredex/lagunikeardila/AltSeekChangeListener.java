/*
 * Turns user drags of the seek bar into seeks on the audio service and moves the time label with
 * them.
 */
package com.quaredex.lagunikeardila;

import android.widget.SeekBar;

final class AltSeekChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio138181 activity;

	AltSeekChangeListener(Audio138181 activity) {
		this.activity = activity;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set from code arrives with fromUser false and is ignored, as is any drag while
		// no service is bound.
		if (fromUser && activity.audioService != null) {
			// Off this playlist, only the label follows the drag.
			if (activity.isPlayingThisPlaylist()) {
				activity.audioService.seekTo(progress);
			}

			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {}

	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
