/*
 * Receives the result of a stream metadata fetch for one playlist item on behalf of Audio138198. A
 * successful load passes the item and its loaded track to showTrackMetadata, and two error kinds
 * store the failing stream URI in lastBadHtml.
 */
package com.quaredex.lagunikeardila;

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
