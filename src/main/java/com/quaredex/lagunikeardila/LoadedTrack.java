/*
 * Immutable holder for one parse of a stream's status page. It has six integer counters and a song
 * title. The shared empty instance stands for "nothing known".
 */
package com.quaredex.lagunikeardila;

/**
 * What a Shoutcast status page (7.html) reports about a live stream, in the page's order:
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
final class LoadedTrack {
	/**
	 * Its values match a page reporting all zeros and no title. Such a page still gives a
	 * different object, and only a reference test tells the two apart.
	 */
	private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	/** A null song title is stored as "". */
	LoadedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Normalising null here is what lets getSongTitle promise a non-null result.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared "no metadata" instance. Callers test for it by reference, so it is always the
	 * same object.
	 */
	static LoadedTrack empty() {
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/** 0 when the stream's source is offline, 1 when it is online. */
	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/** In kbit/s. */
	int getBitrate() {
		return bitrate;
	}

	/** Never null; "" when the server names no song. */
	String getSongTitle() {
		return songTitle;
	}
}
