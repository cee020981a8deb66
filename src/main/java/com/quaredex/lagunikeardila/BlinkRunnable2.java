/*
 * Toggles the current-time label of Audio138198 between visible and invisible on each run,
 * flipping timeHidden to match. INVISIBLE keeps the label's space in the layout, and run never
 * reposts itself.
 */
package com.quaredex.lagunikeardila;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    
    final Audio138198 audio;
    
    BlinkRunnable2(Audio138198 audio) {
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
