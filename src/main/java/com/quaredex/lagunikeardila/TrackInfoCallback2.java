package com.quaredex.lagunikeardila;

final class TrackInfoCallback2 implements MetadataListener {
    
    final Audio138198 audio;
    final AudioItem item;
    
    TrackInfoCallback2(Audio138198 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces the loading dialog (3) with the track-info dialog (2). Title and description always
     * come from the item.
     */
    @Override
    public final void onMetadataRead(TrackMetadata trackInfo) {
        
        audio.removeDialog(3);
        audio.cancelLoadingTrackInfoDialog();
        // reset
        audio.trackInfoTitle = item.getTitle();
        // Null tags leave artist, album and year empty rather than stale.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.saveTrackInfoScrollPosition(); // save scroll position for next time we open a dialog
        audio.showingTrackInfo = true;
        // The task reference is cleared before dialog 2 opens.
        audio.resetTrackInfoTask();
        audio.showDialog(2); // start displaying TrackInfo dialog
    }
}
