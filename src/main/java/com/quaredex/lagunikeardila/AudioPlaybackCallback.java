package com.quaredex.lagunikeardila;

/**
 * Hands stream metadata results for one playlist item back to the activity.
 */
final class AudioPlaybackCallback implements StreamMetadataListener {

    final Audio138181 audio;
    final AudioItem item;
    
    AudioPlaybackCallback(Audio138181 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(LoadedTrack loadedTrack) {

        audio.showTrackInfo(item, loadedTrack);
    }

    @Override
    public final void onError(String html, int reason) {

        String message = "onError: " + reason + " for: " + html;
        // Only reasons -3 and -1 record the failing HTML in lastBadHtml. Every other code is
        // ignored.
        switch(reason) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
