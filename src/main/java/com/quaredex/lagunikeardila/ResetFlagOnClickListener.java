/*
 * Clears showingTrackInfo when a track-info dialog button is clicked, whatever the button, so
 * Audio138181 no longer treats it as open.
 */
package com.quaredex.lagunikeardila;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
    
    final Audio138181 audio;

    ResetFlagOnClickListener(Audio138181 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        audio.showingTrackInfo = false; //flag to show we're no longer showing TrackInfo
    }
}
