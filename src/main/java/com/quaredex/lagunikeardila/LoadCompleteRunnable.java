package com.quaredex.lagunikeardila;

final class LoadCompleteRunnable implements Runnable {
    
    final Audio138198 audio;
    final AudioItem item;
    final LoadedTrack info;
    
    LoadCompleteRunnable(Audio138198 audio, AudioItem item, LoadedTrack trackInfo) {
        this.audio = audio;
        this.item = item;
        this.info = trackInfo;
    }

    /**
     * Applies the metadata and saves the scroll position before swapping loading dialog 3 for
     * dialog 2.
     */
    @Override public final void run() {
        
        audio.removeDialog(3);
        audio.setTrackInfo(item, info);
        audio.saveTrackInfoScrollPosition(); // save scroll position for next time we open a dialog
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
