/*
 * Holds a track's title, artist, album and genre with a list of entries, all starting empty rather
 * than null.
 */
package com.quaredex.lagunikeardila;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {
	final TrackInfoCache owner;
	String title, artist, album, genre;
	List entries;

	private TrackDetails(TrackInfoCache owner) {
		this.owner = owner;

		title = "";
		artist = "";
		album = "";
		genre = "";
		entries = new ArrayList();
	}

	/**
	 * The byte argument is unused; it only leads to the private constructor.
	 */
	TrackDetails(TrackInfoCache owner, byte ignored) {
		this(owner);
	}
}
