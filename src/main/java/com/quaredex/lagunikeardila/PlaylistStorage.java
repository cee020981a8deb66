/*
 * Persists one playlist per file as UTF-8 JSON in the app's private files. An instance is made
 * either empty, for load, or with a playlist, for save, and runs one of them. Both move state from
 * PENDING to RUNNING to FINISHED or FAILED through setState, which never replaces CANCELLED, so a
 * cancel from another thread sticks. load collects the whole file in memory, parses it with
 * fromJson and only then publishes timestamp and playlist. save encodes with toJson into a
 * temporary file and renames it over the target. getPlaylist hands the result out and fills in an
 * empty title.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as JSON in the app's private files directory. The file holds
 * "timestamp" (when it was saved, in milliseconds) and "playlist": id, title, description,
 * category, timestamp, folder, activity, playbackOrder, repeatMode and "tracks" (uri, title,
 * description, type, artist, album, genre). The playlist manager runs it on its worker thread and
 * may set state to CANCELLED from the main thread.
 */
class PlaylistStorage {

    /**
     * Size of each chunk that load reads from the file.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * PENDING until load or save starts. The manager writes CANCELLED here; load and save never
     * overwrite a CANCELLED state.
     */
    public volatile TaskState state = TaskState.PENDING;
    /**
     * The save time: set by save, and read from the file by load.
     */
    public volatile long timestamp;

    /**
     * Written by load on the worker thread and read through getPlaylist elsewhere, hence volatile.
     */
    private volatile Playlist playlist;

    /**
     * For loading.
     */
    PlaylistStorage() {
    }

    /**
     * For saving playlist.
     */
    PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * The playlist read by load (or given for saving); null before a successful load. A stored
     * playlist without a title gets the application's label from context.
     */
    Playlist getPlaylist(Context context) {
        final Playlist loaded = playlist;
        // The loaded playlist is returned unchanged unless its title is empty and a context is
        // there to look up the label.
        if (loaded == null || loaded.getTitle().length() > 0 || context == null) {
            return loaded;
        }
        final CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // A new Playlist is made rather than changing the loaded one, so the instance held here
        // keeps its empty title. The modes are copied by hand because the constructor does not
        // take them.
        final Playlist titled = new Playlist(loaded.getId(), label != null ? label.toString() : "",
                loaded.getDescription(), loaded.getCategory(), loaded.getTimestamp(),
                loaded.getFolder(), loaded.getActivityName(), loaded.getTracks());
        titled.setPlaybackOrder(loaded.getPlaybackOrder());
        titled.setRepeatMode(loaded.getRepeatMode());
        return titled;
    }

    /**
     * Reads filename from the files directory. Throws FileNotFoundException when there is no such
     * file and IOException when it can't be read or is not a valid playlist file (state FAILED).
     * A cancel seen after reading returns without a playlist.
     */
    void load(Context context, String filename) throws IOException {
        // Has no effect when the manager cancelled before load began.
        setState(TaskState.RUNNING);
        final String text;
        InputStream in = null;
        try {
            in = context.openFileInput(filename);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // A cancel between chunks stops reading. The finally block still closes the
                // stream, and no playlist or timestamp is set.
                if (isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, n);
            }
            // Decoded only after all the bytes are in, so a multi-byte character split across two
            // reads stays whole.
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            // Caught apart from other IOExceptions and rethrown as is, so callers can tell a
            // missing file from a broken one.
            setState(TaskState.FAILED);
            throw e;
        } catch (IOException e) {
            setState(TaskState.FAILED);
            throw e;
        } finally {
            closeQuietly(in);
        }
        // A cancel after the last read also skips parsing.
        if (isCancelled()) {
            return;
        }
        try {
            final JSONObject root = new JSONObject(text);
            // Both values are parsed before either field is set, so a bad file leaves timestamp
            // and playlist as they were.
            final long savedAt = root.getLong("timestamp");
            final Playlist read = fromJson(root.getJSONObject("playlist"));
            timestamp = savedAt;
            playlist = read;
            setState(TaskState.FINISHED);
        } catch (JSONException e) {
            setState(TaskState.FAILED);
            throw new IOException("Bad playlist file " + filename, e);
        } catch (IllegalArgumentException e) {
            // valueOf throws for an unknown type or mode name, and that is reported like malformed
            // JSON.
            setState(TaskState.FAILED);
            throw new IOException("Bad playlist file " + filename, e);
        }
    }

    /**
     * Writes the playlist given to the constructor to filename, stamped with the current time. It
     * goes to a temporary file first and is renamed over the old one, so a failed write leaves the
     * previous file intact.
     */
    void save(Context context, String filename) throws IOException {
        setState(TaskState.RUNNING);
        // An instance made with the no-argument constructor has nothing to save.
        if (playlist == null) {
            setState(TaskState.FAILED);
            throw new IOException("No playlist to save");
        }
        final long now = System.currentTimeMillis();
        final byte[] data;
        try {
            final JSONObject root = new JSONObject();
            // The same value goes into the timestamp field once the write succeeds, so a later
            // load reads back what save set.
            root.put("timestamp", now);
            root.put("playlist", toJson(playlist));
            data = root.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            setState(TaskState.FAILED);
            throw new IOException("Cannot encode playlist", e);
        }
        // Example: main.json is first written as main.json.tmp in the same files directory.
        final String tempName = filename + ".tmp";
        OutputStream out = null;
        try {
            out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            out.write(data);
            // Closed here and not only in finally, so the data is complete before the rename.
            // Setting out to null keeps closeQuietly from closing it twice.
            out.close();
            out = null;
            final File temp = context.getFileStreamPath(tempName);
            final File target = context.getFileStreamPath(filename);
            // On failure the temporary file is removed and the old file is left as it was.
            if (!temp.renameTo(target)) {
                context.deleteFile(tempName);
                throw new IOException("Cannot replace " + filename);
            }
        } catch (IOException e) {
            setState(TaskState.FAILED);
            throw e;
        } finally {
            closeQuietly(out);
        }
        // Set only after the rename, so a failed save keeps the earlier timestamp.
        timestamp = now;
        setState(TaskState.FINISHED);
    }

    private void setState(TaskState newState) {
        // This guard lets a cancel from the manager outlive the FINISHED or FAILED that the worker
        // sets afterwards.
        if (state != TaskState.CANCELLED) {
            state = newState;
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", playlist.getId());
        json.put("title", playlist.getTitle());
        json.put("description", playlist.getDescription());
        json.put("category", playlist.getCategory());
        json.put("timestamp", playlist.getTimestamp());
        // org.json drops a key that is put with a null value, so a null folder or activity name is
        // absent from the file.
        json.put("folder", playlist.getFolder());
        json.put("activity", playlist.getActivityName());
        // Modes are stored by enum name and read back with valueOf.
        json.put("playbackOrder", playlist.getPlaybackOrder().name());
        json.put("repeatMode", playlist.getRepeatMode().name());
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.getTracks()) {
            final JSONObject track = new JSONObject();
            track.put("uri", item.getUri());
            track.put("title", item.getTitle());
            track.put("description", item.getDescription());
            track.put("type", item.getType().name());
            track.put("artist", item.getArtist());
            track.put("album", item.getAlbum());
            track.put("genre", item.getGenre());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * Tracks need a uri and a StreamType name; the other fields are optional. A missing mode
     * keeps the playlist default.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        // tracks, each track's uri and type, and id are required: getJSONArray and getString throw
        // JSONException when they are missing.
        final JSONArray array = json.getJSONArray("tracks");
        final List<AudioItem> tracks = new ArrayList<AudioItem>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject track = array.getJSONObject(i);
            tracks.add(new AudioItem(track.getString("uri"), track.optString("title", ""),
                    track.optString("description", ""), StreamType.valueOf(track.getString("type")),
                    track.optString("artist", ""), track.optString("album", ""),
                    track.optString("genre", "")));
        }
        final String id = json.getString("id");
        final Playlist playlist = new Playlist(id, json.optString("title", ""),
                json.optString("description", ""), json.optString("category", ""),
                json.optLong("timestamp", 0L), optString(json, "folder"),
                json.has("activity") ? optString(json, "activity") : id, tracks);
        if (json.has("playbackOrder")) {
            playlist.setPlaybackOrder(PlaybackOrder.valueOf(json.getString("playbackOrder")));
        }
        if (json.has("repeatMode")) {
            playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        }
        return playlist;
    }

    /**
     * The string value, or null when the key is missing or JSON null.
     */
    private static String optString(JSONObject json, String key) {
        // Checked first because optString would turn a JSON null into the text "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Used in finally blocks, where a close failure must not hide the earlier result
                // or exception.
                closeable.close();
            } catch (IOException ignored) {
                // Nothing more to do with a stream that is being dropped.
            }
        }
    }
}
