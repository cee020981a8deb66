package com.quaredex.lagunikeardila;

final class CachedItemRunnable implements Runnable {
	final AudioItem item;
	final Audio138161 audio;

	CachedItemRunnable(Audio138161 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with title and description only; unlike MetadataCallback, it blanks every tag
	 * field.
	 */
	public final void run() {
		audio.removeDialog(3);

		Audio138161.access$5000(audio);
		Audio138161.access$5300(audio);

		audio.infoTitle = item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoGenre = "";
		audio.infoDescription = item.getDescription();

		Audio138161.access$4600(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
