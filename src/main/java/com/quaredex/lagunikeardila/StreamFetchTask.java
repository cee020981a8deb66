/*
 * Runs one tag read through AsyncTask: execute passes the URI to doInBackground on a worker
 * thread, which opens a MediaMetadataRetriever on it and hands it to MetadataTask.readTags. The
 * result comes back on the main thread in onPostExecute. The listener is the only state the
 * threads share, and onCancelled clears it so a cancelled task neither reports nor keeps the
 * listener reachable.
 */
package com.quaredex.lagunikeardila;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track by URI off the UI thread and reports them to the listener on
 * the main thread unless cancelled. A track that cannot be read is reported as
 * TrackMetadata.empty(), as MetadataTask does; both read the tags with MetadataTask.readTags.
 */
final class StreamFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackBindingTask {
	private MetadataListener listener;

	StreamFetchTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		// A call with no URI, or a null one, reports the empty metadata instead of failing.
		if (params.length == 0 || params[0] == null) {
			return TrackMetadata.empty();
		}
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// This overload with a header map is the one meant for network URIs; the empty map
			// adds no request headers.
			mmr.setDataSource(params[0], new HashMap<String, String>());
			return MetadataTask.readTags(mmr);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for an unreadable
			// source.
			e.printStackTrace();
			return TrackMetadata.empty();
		} finally {
			try {
				// Runs after the return in the try as well, so the retriever is released whether
				// readTags succeeded or the source failed.
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled task never reports back.
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (!isCancelled() && listener != null) {
			listener.onMetadataRead(metadata);
		}
	}
}
