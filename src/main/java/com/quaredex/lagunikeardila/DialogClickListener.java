/*
 * Clears showingTrackInfo on any dialog button; which button was pressed does not matter.
 */
package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final Audio138198 activity;

	DialogClickListener(Audio138198 activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
