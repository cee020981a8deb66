/*
 * Immutable holder of six tag strings, built directly or through TrackMetadataBuilder, with one
 * shared instance standing for a track that could not be read.
 */
package com.quaredex.lagunikeardila;

/**
 * The tags read from a track. A tag the file lacks is null; the track-info dialog hides a section
 * whose text is null or empty.
 */
final class TrackMetadata {
	/**
	 * Built once when the class loads; empty() returns this same object every time, so every
	 * unreadable track shares one instance.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "", "", "");

	final String title;
	final String artist;
	final String album;
	final String year;
	final String duration;
	final String genre;

	TrackMetadata(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/** The shared instance reported when a track could not be read: every tag is "". */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Only artist, album and year have getters; code reads title, duration and genre through the
	 * package-visible final fields.
	 */
	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
