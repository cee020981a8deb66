/*
 * Scrolls the given view back to the saved vertical offset trackInfoScrollY, with x fixed at 0.
 * The offset is read when run executes, not when the runnable is built.
 */
package com.quaredex.lagunikeardila;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
    
    final Audio138181 audio;
    final ScrollView scrollView;
    
    ScrollRestoreRunnable(Audio138181 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override public final void run() {
        
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
