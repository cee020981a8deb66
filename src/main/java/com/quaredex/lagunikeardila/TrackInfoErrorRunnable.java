/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.quaredex.lagunikeardila;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio138198 activity;

	TrackInfoErrorRunnable(Audio138198 activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
