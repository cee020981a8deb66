/*
 * Removes loading dialog 3 and shows a long toast saying track info could not be retrieved, using
 * Audio138181 as the toast's context.
 */
package com.quaredex.lagunikeardila;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    
    final Audio138181 audio;
    
    TrackInfoErrorRunnable2(Audio138181 audio) {
        this.audio = audio;
    }
    
    @Override public final void run() {
        
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
