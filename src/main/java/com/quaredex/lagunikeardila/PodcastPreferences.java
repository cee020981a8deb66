/*
 * Decides how podcast episodes play; getStreamType ignores its context and returns STREAM.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * How podcast episodes are played. The app has no setting for it, so episodes are always
	 * streamed.
	 */
	static StreamType getStreamType(Context context) {
		return StreamType.STREAM;
	}
}
