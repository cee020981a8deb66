/*
 * Lets the user drag the seek bar to move playback in Audio138198. Only changes made by the user
 * count, so progress set by code does not cause a seek.
 */
package com.quaredex.lagunikeardila;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    
    final Audio138198 audio;
    
    ProgressSeekBarListener(Audio138198 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        
        if (fromUser && audio.audioService != null) {
            // The service seeks only when it is playing this activity's playlist, but the time
            // label follows the drag in either case.
            if (audio.isServicePlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override public final void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
        
    }
}
