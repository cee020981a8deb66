/*
 * Shows track info for an item from its own title and description only, blanking artist, album,
 * year and stream text after clearing the loading dialog and task.
 */
package com.quaredex.lagunikeardila;

final class CachedItemRunnable implements Runnable {
	final AudioItem item;
	final Audio138181 audio;

	CachedItemRunnable(Audio138181 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		audio.removeDialog(3);

		audio.cancelLoadingTrackInfoDialog();
		audio.resetTrackInfoTask();

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		// Saved before showDialog, so the dialog opens with the current scroll position on record.
		audio.saveTrackInfoScrollPosition();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
