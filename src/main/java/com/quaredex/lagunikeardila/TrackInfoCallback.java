package com.quaredex.lagunikeardila;

final class TrackInfoCallback implements MetadataListener {
    
    final Audio138181 audio;
    final AudioItem item;
    
    TrackInfoCallback(Audio138181 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces the loading dialog (3) with the track-info dialog (2). Title and description always
     * come from the item.
     */
    @Override
    public final void onMetadataRead(TrackMetadata trackMetadata) {
        
        audio.removeDialog(3);
            audio.cancelLoadingTrackInfoDialog();
            // reset
            audio.trackInfoTitle = item.getTitle();
            // Null tags leave artist, album and year empty rather than keeping values from a
            // previous track.
            if (trackMetadata != null) {
                audio.trackInfoArtist = trackMetadata.getArtist();
                audio.trackInfoAlbum = trackMetadata.getAlbum();
                audio.trackInfoYear = trackMetadata.getYear();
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
