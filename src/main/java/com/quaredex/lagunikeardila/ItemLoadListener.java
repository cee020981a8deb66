/*
 * Routes the outcome of a stream metadata load: a result goes to showTrackInfo, and some errors
 * record the failing URL in lastBadHtml.
 */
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

		// Only the not-shoutcast and malformed reasons record the URL; any other reason is
		// ignored.
		switch (reason) {
			case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
			case MetadataFetchTask.ERROR_MALFORMED:
				audio.lastBadHtml = url;
				break;
		}
	}
}
