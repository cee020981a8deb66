/*
 * Refreshes the seek bar and current-time label of Audio138198 from the audio service's position,
 * then reposts the shared progressRunnable every 1000 ms while playback continues.
 */
package com.quaredex.lagunikeardila;

final class ProgressUpdateRunnable2 implements Runnable {
    
    final Audio138198 audio;
    
    ProgressUpdateRunnable2(Audio138198 audio) {
        this.audio = audio;
    }

    @Override public final void run() {
        
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int prog = audio.audioService.getPosition();
                // A position of -1 is passed to the bar unchanged, and the label shows 0:00
                // instead of a formatted time.
                if (prog != -1) {
                    audio.seekBar.setProgress(prog);
                    audio.setCurrentTime(TimeFormatter.format(prog));
                } else {
                    audio.seekBar.setProgress(prog);
                    audio.setCurrentTime("0:00");
                }
                
                // When playback is not running, nothing is reposted, so the loop stops.
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000);
                }
            }
        }
    }
}
