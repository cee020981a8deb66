/*
 * Fills the activity's track info from a loaded stream result, then swaps dialog 3 for dialog 2
 * and marks track info as shown.
 */
package com.quaredex.lagunikeardila;

final class AltPrepareAndPlayRunnable implements Runnable {
	final AudioItem item;
	final LoadedTrack result;
	final Audio138181 audio;

	AltPrepareAndPlayRunnable(Audio138181 owner, AudioItem audioItem, LoadedTrack loaded) {
		audio = owner;
		item = audioItem;
		result = loaded;
	}

	public final void run() {
		audio.removeDialog(3);

		audio.fillStreamTrackInfo(item, result);
		// The scroll position is saved before the dialog opens, as in the other track info paths.
		audio.saveTrackInfoScrollPosition();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
