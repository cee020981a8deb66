/*
 * Static helper that turns millisecond counts into clock-style text; it keeps no state.
 */
package com.quaredex.lagunikeardila;

import java.util.Locale;

final class TimeFormatter {

	/**
	 * Private so the class is never instantiated; format is called statically.
	 */
	private TimeFormatter() {
	}

	/**
	 * Formats a playback position or duration in milliseconds (the unit AudioService reports and
	 * the seek bar uses) as "m:ss", or "h:mm:ss" from one hour on; the part under a second is
	 * dropped. Negative values show as "0:00". Example: 75500 gives "1:15".
	 */
	static String format(int millis) {
		// Integer division drops the fraction, and zero or negative input becomes 0 seconds: 75500
		// gives 75.
		int seconds = millis > 0 ? millis / 1000 : 0;
		int hours = seconds / 3600;
		// The % 60 keeps minutes under an hour once hours are split off: 3725 seconds gives 1
		// hour, 2 minutes and 5 seconds, shown as "1:02:05".
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
