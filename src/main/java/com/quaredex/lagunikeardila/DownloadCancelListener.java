/*
 * When the dialog is cancelled, stops the running track info task and tears down its loading
 * dialog; nothing happens if no task is running.
 */
package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener {
	final Audio138198 activity;

	DownloadCancelListener(Audio138198 activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		if (activity.currentTask != null) {
			// Passing true lets the task's background thread be interrupted.
			activity.currentTask.cancel(true);

			activity.resetTrackInfoTask();
			activity.cancelLoadingTrackInfoDialog();
			activity.removeDialog(3);
		}
	}
}
