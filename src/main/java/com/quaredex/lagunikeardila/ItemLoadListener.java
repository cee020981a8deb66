package com.quaredex.lagunikeardila;

final class ItemLoadListener implements StreamMetadataListener {
	final Audio138181 audio;
	final AudioItem item;

	ItemLoadListener(Audio138181 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoadComplete(LoadedTrack result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int reason) {
		final String reasonStr = "onError: " + reason + " for: " + url;

		// Only reasons -3 and -1 record the failed URL; any other code is ignored.
		switch (reason) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}
}
