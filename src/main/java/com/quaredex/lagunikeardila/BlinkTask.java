package com.quaredex.lagunikeardila;

import android.view.View;

final class BlinkTask implements Runnable {
	final Audio138161 activity;

	BlinkTask(Audio138161 activity) {
		this.activity = activity;
	}

	/**
	 * Each run flips the view once and schedules nothing, so the caller must repost it to keep
	 * blinking.
	 */
	public final void run() {
		if (activity.blinkingView != null) {
			if (activity.blinkState) {
				activity.blinkingView.setVisibility(View.VISIBLE);
			} else {
				activity.blinkingView.setVisibility(View.INVISIBLE);
			}

			activity.blinkState = !activity.blinkState;
		}
	}
}
