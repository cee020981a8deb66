package com.quaredex.lagunikeardila;

final class MetadataCallback implements MetadataListener {
	final AudioItem item;
	final Audio138161 audio;

	MetadataCallback(Audio138161 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRead(TrackMetadata result) {
		audio.removeDialog(3);

		Audio138161.access$5000(audio);

		audio.infoTitle = item.getTitle();

		// A null result still opens the info dialog, with artist, album and year left empty.
		if (result != null) {
			audio.infoArtist = result.getArtist();
			audio.infoAlbum = result.getAlbum();
			audio.infoYear = result.getYear();
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}

		// Genre is always cleared, even when the metadata holds one.
		audio.infoGenre = "";
		audio.infoDescription = item.getDescription();

		Audio138161.access$4600(audio);

		audio.showingTrackInfo = true;

		Audio138161.access$5300(audio);
		audio.showDialog(2);
	}
}
