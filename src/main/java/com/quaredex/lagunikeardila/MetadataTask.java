package com.quaredex.lagunikeardila;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags off the UI thread and reports them to the listener on completion unless
 * cancelled.
 */
public final class MetadataTask extends AsyncTask implements TrackBindingTask {
	/** Listener to notify when completed */
	private MetadataListener listener;

	/**
	 * Create a new MetadataTask.
	 * @param listener Listener to notify when completed
	 */
	public MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Use a MediaMetadataRetriever to read track metadata.
	 * @param params AssetFileDescriptor referencing track to read.
	 * @return TrackMetadata resulting track metadata.
	 */
	private static TrackMetadata readMetadata(AssetFileDescriptor... params) {
		// Only the first descriptor is read; a null one yields empty metadata.
		if (params[0] != null) {
			final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				final AssetFileDescriptor afd = params[0];
				mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				return readTags(mmr);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				// This runs on success and on failure, so the retriever is released and the
				// descriptor closed whenever a descriptor was given.
				try {
					mmr.release();
					params[0].close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached for a null descriptor and after any caught exception.
		return TrackMetadata.empty();
	}

	/**
	 * Reads the tags of the retriever's data source. StreamFetchTask reads remote tracks with it.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever mmr) {
		// When the track has no artist tag, the album artist is used instead.
		return new TrackMetadataBuilder().title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return readMetadata((AssetFileDescriptor[]) params);
	}

	@Override
	protected final void onCancelled() {
		// Dropping the listener ensures a cancelled task never reports back.
		listener = null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		final TrackMetadata metadata = (TrackMetadata) result;

		// A null listener means nothing is reported.
		if (!isCancelled() && listener != null) {
			listener.onMetadataRead(metadata);
		}
	}
}
