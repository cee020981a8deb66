/*
 * Receives the result of a stream metadata fetch for one playlist item on behalf of Audio138181. A
 * successful load hands the item and its loaded track to showTrackInfo, while two error kinds
 * store the failing stream URI in lastBadHtml.
 */
package com.quaredex.lagunikeardila;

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
    public final void onError(String streamUri, int reason) {

        // Only reasons -3 and -1 record the stream URI in lastBadHtml. Every other code is
        // ignored.
        switch(reason) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_MALFORMED:
                audio.lastBadHtml = streamUri;
                break;
            default:
                break;
        }
    }
}
