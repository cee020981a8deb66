/*
 * doInBackground turns the given URI into a 7.html address. fetch reads a size-capped body, and
 * parse splits it into a LoadedTrack. Every failure returns null after storing a reason in
 * errorReason. onPostExecute reads that reason on the main thread to decide which listener calls
 * to make.
 */
package com.quaredex.lagunikeardila;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a Shoutcast server's status page, &lt;stream&gt;/7.html, off the UI thread. Its body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title" (the title may itself
 * contain commas).
 * <p>
 * On success the listener gets onLoadComplete(track). On failure it gets onError(uri, reason),
 * where uri is the string given to execute, and then onLoadComplete(LoadedTrack.empty()) so the
 * waiting dialog still gives way to the info dialog. A cancelled task reports nothing.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, LoadedTrack> implements TrackBindingTask {
	/** The body is empty, unreadable, or a number field does not parse. Callers record the URI. */
	static final int ERROR_MALFORMED = -1;
	/** The server could not be reached or did not answer 200. Callers retry next time. */
	static final int ERROR_NETWORK = -2;
	/** The URI is not usable or the page has fewer than seven fields. Callers record the URI. */
	static final int ERROR_NOT_SHOUTCAST = -3;

	/**
	 * Applied to both connecting and reading. A silent server therefore ends in a timeout
	 * IOException and is reported as ERROR_NETWORK.
	 */
	private static final int TIMEOUT_MILLIS = 10000;
	/** A status page is a few hundred bytes; anything far larger is not one. */
	private static final int MAX_BODY_BYTES = 64 * 1024;

	/**
	 * Not final because onCancelled clears it, which stops onPostExecute from calling back.
	 */
	private StreamMetadataListener listener;
	private String uri;
	/**
	 * Written on the background thread and read in onPostExecute on the main thread. It is
	 * meaningful only when the result is null.
	 */
	private volatile int errorReason;

	MetadataFetchTask(StreamMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadedTrack doInBackground(String... params) {
		// Only the first parameter is used, and any others are ignored.
		uri = params.length > 0 ? params[0] : null;
		if (uri == null) {
			errorReason = ERROR_NOT_SHOUTCAST;
			return null;
		}
		// Trimming one trailing slash keeps the address from ending in "//7.html".
		String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		String body;
		try {
			// The MalformedURLException catch must come before the IOException one because it is a
			// subclass. It is what sends a bad URI to ERROR_NOT_SHOUTCAST instead of
			// ERROR_NETWORK.
			body = fetch(new URL(base + "/7.html"));
		} catch (MalformedURLException e) {
			errorReason = ERROR_NOT_SHOUTCAST;
			return null;
		} catch (IOException e) {
			errorReason = ERROR_NETWORK;
			return null;
		}
		if (body == null) {
			errorReason = ERROR_MALFORMED;
			return null;
		}
		return parse(body);
	}

	/**
	 * Returns the page body, or null when it is too large. Shoutcast v1 serves the audio stream
	 * instead of the page unless the client looks like a browser, hence the User-Agent.
	 */
	private static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			// A non-200 answer is raised as an IOException, so it reaches the caller as
			// ERROR_NETWORK.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					// The size is checked after each chunk, so up to 4096 bytes past the cap may
					// be buffered before null is returned. doInBackground maps that null to
					// ERROR_MALFORMED.
					if (out.size() > MAX_BODY_BYTES) {
						return null;
					}
				}
				// The body is always decoded as UTF-8, whatever charset the server declares.
				return out.toString("UTF-8");
			} finally {
				// The finally blocks close the stream and disconnect on every exit, including the
				// early null return and thrown exceptions.
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Takes the text inside &lt;body&gt; (or the whole page when there is none), drops the tags,
	 * decodes the entities and splits it on its first six commas.
	 */
	private LoadedTrack parse(String page) {
		// The lower-case copy serves only to find the tags case-insensitively. The substring is
		// cut from the original page, so the title keeps its case.
		String lower = page.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body");
		if (bodyTag >= 0) {
			int start = lower.indexOf('>', bodyTag);
			int end = lower.indexOf("</body", start);
			// Example: "<html><body>12,1,...</body></html>" leaves "12,1,...". When there is no
			// closing tag, everything after the opening tag is kept.
			page = page.substring(start + 1, end >= 0 ? end : page.length());
		}
		// fromHtml strips any remaining tags and decodes entities, so a title sent as "A &amp; B"
		// comes out as "A & B".
		String text = Html.fromHtml(page).toString().trim();
		if (text.length() == 0) {
			errorReason = ERROR_MALFORMED;
			return null;
		}
		// The limit of 7 keeps commas inside the title. Example: "5,1,9,100,4,128,Song, Part 2"
		// gives fields[6] = "Song, Part 2".
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			errorReason = ERROR_NOT_SHOUTCAST;
			return null;
		}
		try {
			// Each numeric field is trimmed first, so " 5 " parses as 5. An empty or non-digit
			// field throws and is reported as ERROR_MALFORMED.
			return new LoadedTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			errorReason = ERROR_MALFORMED;
			return null;
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled task never reports back.
		listener = null;
	}

	@Override
	protected void onPostExecute(LoadedTrack track) {
		// Both checks matter: isCancelled covers a cancel that lands after the background work,
		// and a null listener covers a cancel that already ran onCancelled.
		if (isCancelled() || listener == null) {
			return;
		}
		if (track != null) {
			listener.onLoadComplete(track);
		} else {
			// onError always comes first, so the listener can record the URI before the empty
			// track closes the waiting dialog.
			listener.onError(uri, errorReason);
			listener.onLoadComplete(LoadedTrack.empty());
		}
	}
}
