/*
 * Toggles the current time view between visible and invisible on each run, keeping the state in
 * timeHidden.
 */
package com.quaredex.lagunikeardila;

import android.view.View;

final class BlinkTask implements Runnable {
	final Audio138181 activity;

	BlinkTask(Audio138181 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.timeHidden) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// The flag flips only when the view exists.
			activity.timeHidden = !activity.timeHidden;
		}
	}
}
