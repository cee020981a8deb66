package com.quaredex.lagunikeardila;

final class TrackResetRunnable2 implements Runnable {
    
    final Audio138198 audio;
    final AudioItem item;
    
    TrackResetRunnable2(Audio138198 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Shows dialog 2 with only the item's title and description. Every other field is cleared, so values
     * from an earlier track never appear. The loading dialog and task are dropped first.
     */
    @Override public final void run() {
        
        audio.removeDialog(3);
        audio.cancelLoadingTrackInfoDialog();
        audio.resetTrackInfoTask();

        // reset dialog values
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.saveTrackInfoScrollPosition(); // save scroll position for next time we open a dialog

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
