package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener {
	final Audio138161 activity;

	DownloadCancelListener(Audio138161 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		// With no info task, cancelling leaves dialog 3 and the related state alone.
		if (activity.infoTask != null) {
			// Passing true lets the running worker thread be interrupted.
			activity.infoTask.cancel(true);

			Audio138161.access$5300(activity);
			Audio138161.access$5000(activity);
			activity.removeDialog(3);
		}
	}
}
