/*
 * Toggles the current-time label of Audio138181 between visible and invisible on each run,
 * flipping timeHidden to match. INVISIBLE keeps the label's space in the layout, and run never
 * reposts itself.
 */
package com.quaredex.lagunikeardila;

import android.view.View;

final class BlinkRunnable implements Runnable {
    
    final Audio138181 audio;
    
    BlinkRunnable(Audio138181 audio) {
        this.audio = audio;
    }

    @Override public final void run() {
        
        if (audio.currentTimeView != null) {
            if (audio.timeHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.timeHidden = !audio.timeHidden;
        }
    }
}
