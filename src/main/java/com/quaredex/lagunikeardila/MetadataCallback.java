/*
 * Fills the activity's track info fields from tags read for an item, clears the loading state and
 * shows dialog 2.
 */
package com.quaredex.lagunikeardila;

final class MetadataCallback implements MetadataListener {
	final AudioItem item;
	final Audio138181 audio;

	MetadataCallback(Audio138181 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRead(TrackMetadata result) {
		audio.removeDialog(3);

		audio.cancelLoadingTrackInfoDialog();

		audio.trackInfoTitle = item.getTitle();

		// A null result blanks artist, album and year, so values from the previous track don't
		// remain.
		if (result != null) {
			audio.trackInfoArtist = result.getArtist();
			audio.trackInfoAlbum = result.getAlbum();
			audio.trackInfoYear = result.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The stream status text is always cleared; files have none.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		audio.saveTrackInfoScrollPosition();

		audio.showingTrackInfo = true;

		// The finished task is reset before the dialog opens.
		audio.resetTrackInfoTask();
		audio.showDialog(2);
	}
}
