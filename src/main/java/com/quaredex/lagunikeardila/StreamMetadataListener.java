/*
 * Two callbacks for a status-page fetch: one carries the loaded track, the other carries the
 * failing URI and a reason code.
 */
package com.quaredex.lagunikeardila;

/**
 * Receives the result of a MetadataFetchTask on the main thread. See MetadataFetchTask for the
 * reason codes of onError.
 */
interface StreamMetadataListener {
	void onLoadComplete(LoadedTrack track);

	/**
	 * @param streamUri the stream URI whose status page failed, exactly as given to execute
	 * @param reason one of MetadataFetchTask's ERROR_ codes
	 */
	void onError(String streamUri, int reason);
}
