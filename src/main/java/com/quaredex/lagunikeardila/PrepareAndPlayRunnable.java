/*
 * Fills track info from a loaded stream result, saves the scroll position, swaps dialog 3 for
 * dialog 2 and marks track info as shown.
 */
package com.quaredex.lagunikeardila;

final class PrepareAndPlayRunnable implements Runnable {
	final AudioItem item;
	final LoadedTrack result;
	final Audio138181 audio;

	PrepareAndPlayRunnable(Audio138181 audio, AudioItem item, LoadedTrack result) {
		this.audio = audio;
		this.item = item;
		this.result = result;
	}

	public final void run() {
		audio.removeDialog(3);

		audio.fillStreamTrackInfo(item, result);
		audio.saveTrackInfoScrollPosition();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
