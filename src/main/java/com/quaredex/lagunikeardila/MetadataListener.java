/*
 * Callback interface that delivers one track's tags to the listener.
 */
package com.quaredex.lagunikeardila;

/**
 * Receives the tags of a track read by MetadataTask or StreamFetchTask, on the main thread.
 */
interface MetadataListener {
	void onMetadataRead(TrackMetadata metadata);
}
