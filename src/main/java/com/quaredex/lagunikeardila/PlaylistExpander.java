/*
 * Builds the expanded copy of a playlist on a worker thread. Callers configure it with the chained
 * setters and addTracks, then call build once. build seeds a URI set with the setTracks tracks and
 * turns each stored entry into a track. For a PODCAST entry it downloads the feed in fetchFeed and
 * parses it in parseFeed instead. It wraps the result in a new Playlist that uses the id as
 * activity name too. state moves from PENDING to RUNNING to FINISHED or FAILED, but once cancel
 * sets CANCELLED nothing overwrites it; cancel also disconnects the request held in connection, so
 * a blocked feed read ends and build returns null.
 */
package com.quaredex.lagunikeardila;

import android.text.Html;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the expanded copy of a playlist: the given tracks, then one track per array entry, where
 * a PODCAST entry is replaced by the episodes of its RSS 2.0 feed (each item with an enclosure
 * becomes a FILE track). build() does network work and runs on the playlist manager's worker
 * thread; cancel() may come from the main thread.
 */
class PlaylistExpander {

    /**
     * Used for both the connect timeout and the read timeout of every feed request.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String id;
    private final String title;
    private String description;
    private String category;
    private long timestamp;
    private String folder;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * The array entries added by addTracks, each {file, title, description, type}.
     */
    private final List<String[]> entries = new ArrayList<String[]>();

    /**
     * Volatile because cancel writes it from the main thread while build reads and writes it on
     * the worker.
     */
    private volatile TaskState state = TaskState.PENDING;
    /**
     * The feed request in progress, so that cancel() can break it off.
     */
    private volatile URLConnection connection;

    /**
     * id and title are copied to the expanded playlist; the id is also its activity name.
     */
    PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistExpander setCategory(String category) {
        this.category = category;
        return this;
    }

    PlaylistExpander setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * The asset folder for the expanded playlist's ASSET tracks.
     */
    PlaylistExpander setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    /**
     * The tracks the expanded playlist starts with (the playlist's current tracks); null is none.
     */
    PlaylistExpander setTracks(List<AudioItem> tracks) {
        // The caller's items are copied into this list, so later changes to the given list do not
        // reach build.
        this.tracks.clear();
        if (tracks != null) {
            this.tracks.addAll(tracks);
        }
        return this;
    }

    /**
     * Adds the entries of the resource arrays, read by build(). The files array sets the count; a
     * missing title or description is empty and a missing type makes build() fail.
     */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Entries stay raw strings and type names are checked only in build, so a bad type
                // shows up as a FAILED build rather than here. A null type stands for a missing
                // types entry.
                entries.add(new String[] {
                        files[i],
                        titles != null && i < titles.length ? titles[i] : "",
                        descriptions != null && i < descriptions.length ? descriptions[i] : "",
                        types != null && i < types.length ? types[i] : null });
            }
        }
        return this;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * Stops build() at its next check and breaks off a feed request in progress.
     */
    void cancel() {
        // Set before the disconnect, so when the broken read reaches build as an IOException,
        // finish leaves CANCELLED in place.
        state = TaskState.CANCELLED;
        // Read once into a local because fetchFeed may clear the field between the check and the
        // disconnect.
        final URLConnection current = connection;
        if (current instanceof HttpURLConnection) {
            ((HttpURLConnection) current).disconnect();
        }
    }

    /**
     * The expanded playlist: the setTracks tracks, then the array entries in order, PODCAST
     * entries replaced by their feed's episodes. A track whose URI is already in the list is
     * skipped, so expanding a playlist that already holds the array tracks or older episodes adds
     * only what is new instead of doubling them. Returns null when cancelled, when a type is not a
     * StreamType name, or when a feed can't be fetched or parsed (the manager reports
     * ERROR_EXPANDING); a feed without episodes is not an error.
     */
    Playlist build() {
        // A task cancelled before it starts returns at once and never enters RUNNING.
        if (isCancelled()) {
            return null;
        }
        state = TaskState.RUNNING;
        final List<AudioItem> expanded = new ArrayList<AudioItem>();
        // Holds every URI already in expanded, and add consults it. Example: setTracks gives A and
        // B and the entries give A and C, so expanded becomes A, B, C.
        final Set<String> uris = new HashSet<String>();
        for (AudioItem item : tracks) {
            add(item, expanded, uris);
        }
        try {
            for (String[] entry : entries) {
                // Checked once per entry, so a cancel between feeds stops before the next
                // download.
                if (isCancelled()) {
                    return null;
                }
                // A null or unknown type throws IllegalArgumentException and fails the whole
                // expansion, even when earlier entries were fine.
                final StreamType type = PlaylistBuilder.parseType(entry[3]);
                if (type == StreamType.PODCAST) {
                    for (AudioItem episode : fetchFeed(entry[0])) {
                        add(episode, expanded, uris);
                    }
                } else {
                    add(new AudioItem(entry[0], entry[1], entry[2], type, "", "", ""), expanded, uris);
                }
            }
        } catch (IllegalArgumentException e) {
            // All three failures give null and FAILED; finish keeps CANCELLED instead when a
            // cancel came first.
            finish(TaskState.FAILED);
            return null;
        } catch (IOException e) {
            // The stack trace is printed, then the expansion fails as a whole.
            e.printStackTrace();
            finish(TaskState.FAILED);
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            finish(TaskState.FAILED);
            return null;
        }
        // parseFeed answers a cancel with an empty list rather than an exception, so this check
        // keeps that partial result from being returned.
        if (isCancelled()) {
            return null;
        }
        finish(TaskState.FINISHED);
        // The id serves as both playlist id and activity name. No playback order or repeat mode is
        // set here.
        return new Playlist(id, title, description, category, timestamp, folder, id, expanded);
    }

    private void finish(TaskState end) {
        // Keeps CANCELLED final, even when a cancel arrives while build is finishing.
        if (state != TaskState.CANCELLED) {
            state = end;
        }
    }

    private static void add(AudioItem item, List<AudioItem> list, Set<String> uris) {
        // Null items, null URIs and URIs already seen are dropped. HashSet.add returns false for a
        // duplicate, so the first occurrence wins.
        if (item != null && item.getUri() != null && uris.add(item.getUri())) {
            list.add(item);
        }
    }

    /**
     * Downloads the feed at feedUri and returns its episodes. Throws IOException when the feed
     * can't be fetched (including a non-2xx answer) or is not RSS.
     */
    private List<AudioItem> fetchFeed(String feedUri) throws IOException, XmlPullParserException {
        final URL url = new URL(feedUri);
        final URLConnection conn = url.openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        // Asks for RSS first, generic XML slightly lower and anything else last. The root check in
        // parseFeed still rejects a body that is not RSS.
        conn.setRequestProperty("Accept",
                "application/rss+xml, application/xml;q=0.9, text/xml;q=0.9, */*;q=0.1");
        // Published before the blocking connect in getResponseCode, so that cancel can break it
        // off.
        connection = conn;
        InputStream in = null;
        try {
            if (conn instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) conn;
                http.setInstanceFollowRedirects(true);
                final int code = http.getResponseCode();
                // Only 2xx answers are read. Example: a 404 becomes an IOException and fails the
                // build.
                if (code < 200 || code >= 300) {
                    throw new IOException("Feed " + feedUri + " answered " + code);
                }
            }
            in = new BufferedInputStream(conn.getInputStream());
            return parseFeed(in, url);
        } finally {
            // Cleared first, so a later cancel no longer disconnects a request that has ended.
            connection = null;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // The feed has been read or has failed already.
                }
            }
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }

    /**
     * Reads an RSS 2.0 document: each channel item with an enclosure url becomes a FILE track
     * titled with the item title, described by the item description (HTML reduced to text), with
     * the channel title as album and the item's (or else the channel's) itunes:author as artist.
     * Relative enclosure URLs are resolved against the feed URL.
     */
    private List<AudioItem> parseFeed(InputStream in, URL base) throws IOException, XmlPullParserException {
        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // With namespaces off, getName returns the prefixed name as written, which is why the
        // checks below compare against itunes:author literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        String channelTitle = "";
        String channelAuthor = "";
        final List<String[]> items = new ArrayList<String[]>();
        String[] item = null; // {url, title, description, author}
        boolean rootChecked = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Checked on every parse event. A cancel yields an empty list, which build then
            // discards.
            if (isCancelled()) {
                return new ArrayList<AudioItem>();
            }
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if (!rootChecked) {
                    // Only the first start tag is checked, ignoring case. Any other root ends the
                    // expansion with an IOException.
                    if (!"rss".equalsIgnoreCase(name)) {
                        throw new IOException("Not an RSS feed: " + base);
                    }
                    rootChecked = true;
                } else if ("item".equals(name)) {
                    item = new String[] { null, "", "", "" };
                } else if (item != null) {
                    if ("enclosure".equals(name)) {
                        final String href = parser.getAttributeValue(null, "url");
                        if (href != null && href.trim().length() > 0) {
                            item[0] = new URL(base, href.trim()).toString();
                        }
                    } else if ("title".equals(name)) {
                        // readText consumes the element up to its end tag, so the main loop
                        // resumes after it.
                        item[1] = readText(parser);
                    } else if ("description".equals(name)) {
                        item[2] = readText(parser);
                    } else if ("itunes:author".equals(name)) {
                        item[3] = readText(parser);
                    }
                } else if (parser.getDepth() == 3) {
                    // Direct children of <rss><channel>, outside any item or image.
                    if ("title".equals(name)) {
                        channelTitle = readText(parser);
                    } else if ("itunes:author".equals(name)) {
                        channelAuthor = readText(parser);
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                // An item without an enclosure url is dropped, so text-only posts add no tracks.
                if (item != null && item[0] != null) {
                    items.add(item);
                }
                item = null;
            }
            event = parser.next();
        }
        // The document ended before any start tag was seen.
        if (!rootChecked) {
            throw new IOException("Empty feed: " + base);
        }
        final List<AudioItem> episodes = new ArrayList<AudioItem>(items.size());
        for (String[] episode : items) {
            // Tracks are made only after the whole feed is read because the channel title and
            // author may come after the items. An item's own author wins when it is not empty.
            final String author = episode[3].length() > 0 ? episode[3] : channelAuthor;
            episodes.add(new AudioItem(episode[0], episode[1], toPlainText(episode[2]),
                    StreamType.FILE, author, channelTitle, ""));
        }
        return episodes;
    }

    /**
     * The text content of the current element, trimmed. Nested markup is skipped over and only
     * its text kept.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        final StringBuilder text = new StringBuilder();
        // The depth of the element whose start tag is current. The loop ends at the matching end
        // tag at that same depth and keeps only text events. Example: <title>Ep <b>1</b></title>
        // gives Ep 1.
        final int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            event = parser.next();
        }
        return text.toString().trim();
    }

    /**
     * Feed descriptions often carry HTML; the list row shows plain text.
     */
    private static String toPlainText(String text) {
        // Text without a < or & has nothing to decode and skips the HTML parse. Example: Part 1
        // &amp; 2 becomes Part 1 & 2.
        if (text.indexOf('<') < 0 && text.indexOf('&') < 0) {
            return text;
        }
        return Html.fromHtml(text).toString().trim();
    }
}
