/*
 * Clears showingTrackInfo when the dialog is cancelled, for example by the back key.
 */
package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio138198 activity;

	DialogCancelListener(Audio138198 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
