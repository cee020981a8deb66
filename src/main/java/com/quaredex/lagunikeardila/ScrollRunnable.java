/*
 * Scrolls the view back to trackInfoScrollY, reading the value when run rather than when
 * constructed.
 */
package com.quaredex.lagunikeardila;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
	final Audio138198 audio;
	final ScrollView scrollView;

	ScrollRunnable(Audio138198 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	public final void run() {
		// The horizontal position is always reset to 0.
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
