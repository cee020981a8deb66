/*
 * Mutable collector: setters may be called in any order and any number of times (the last value
 * wins), and build() passes the current values to the TrackMetadata constructor. A tag that is
 * never set reaches TrackMetadata as null, which the track-info dialog treats as a missing
 * section.
 */
package com.quaredex.lagunikeardila;

/**
 * Collects the tags of one track; each setter returns this builder so the calls chain.
 */
final class TrackMetadataBuilder {
	/**
	 * Every field starts as null until its setter runs.
	 */
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	TrackMetadataBuilder title(String title) {
		this.title = title;
		return this;
	}

	TrackMetadataBuilder artist(String artist) {
		this.artist = artist;
		return this;
	}

	TrackMetadataBuilder album(String album) {
		this.album = album;
		return this;
	}

	TrackMetadataBuilder year(String year) {
		this.year = year;
		return this;
	}

	/** @param duration the length in milliseconds, as MediaMetadataRetriever reports it */
	TrackMetadataBuilder duration(String duration) {
		this.duration = duration;
		return this;
	}

	TrackMetadataBuilder genre(String genre) {
		this.genre = genre;
		return this;
	}

	/**
	 * Each call makes a new TrackMetadata from the current values, so setter calls made afterwards
	 * leave earlier results unchanged.
	 */
	TrackMetadata build() {
		return new TrackMetadata(title, artist, album, year, duration, genre);
	}
}
