/*
 * Clears showingTrackInfo when the track-info dialog is cancelled, so Audio138181 no longer treats
 * it as open.
 */
package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {
    
    final Audio138181 audio;

    ResetFlagOnCancelListener(Audio138181 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {

        audio.showingTrackInfo = false; //flag to show we're no longer showing TrackInfo
    }
}
