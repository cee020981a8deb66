/*
 * Moves the seek bar and time label to the service's position, and reposts itself one second later
 * while the service is playing.
 */
package com.quaredex.lagunikeardila;

final class ProgressUpdater implements Runnable {
	final Audio138181 activity;

	ProgressUpdater(Audio138181 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int position = activity.audioService.getPosition();

				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				} else {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime("0:00");
				}

				if (activity.audioService.isPlaying()) {
					// Once playback stops, the loop ends, and progressRunnable must be posted
					// again to restart it.
					activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
				}
			}
		}
	}
}
