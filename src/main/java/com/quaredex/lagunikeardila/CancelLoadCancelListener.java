/*
 * Runs when the track-info loading dialog is cancelled.
 */
package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class CancelLoadCancelListener implements DialogInterface.OnCancelListener {
    
    final Audio138181 audio;

    CancelLoadCancelListener(Audio138181 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {

        // Only a pending task triggers cleanup: it is cancelled, cleared, and loading dialog 3 is
        // removed, so the next request builds it anew.
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.resetTrackInfoTask();
            audio.cancelLoadingTrackInfoDialog();
            audio.removeDialog(3);
        }
    }
}
