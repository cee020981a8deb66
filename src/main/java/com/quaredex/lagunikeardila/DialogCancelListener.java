package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio138161 activity;

	DialogCancelListener(Audio138161 activity) {
		this.activity = activity;
	}

	/**
	 * Cancelling the dialog clears the flag, just as a button click does.
	 */
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
