package com.quaredex.lagunikeardila;

/**
 * Hands stream metadata results for one playlist item back to the activity.
 */
final class AudioPlaybackCallback2 implements StreamMetadataListener {
    
    final Audio138198 audio;
    final AudioItem item;
    
    AudioPlaybackCallback2(Audio138198 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(LoadedTrack trackInfo) {

        audio.showTrackMetadata(item, trackInfo);
    }

    @Override
    public final void onError(String html, int reason) {

        String message = "onError: " + reason + " for: " + html;
        // Only reasons -3 and -1 record the failing HTML in lastMetadataHtml. Every other code is
        // ignored.
        switch(reason) {
            case -3:
            case -1:
                audio.lastMetadataHtml = html;
                break;
            default:
                break;
        }
    }
}
