/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file into a static
 * cache, EXPAND builds a larger playlist from the cached one plus string-array resources, and SAVE
 * writes the cached playlist to a file. Every step stores a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static queries read from other components, and outcomes go
 * out as broadcasts. Because the cache links the jobs, EXPAND and SAVE depend on an earlier LOAD
 * or setCurrentPlaylist. CANCEL is handled in onStartCommand so it need not wait in the queue
 * behind the job it stops.
 */
package com.quaredex.lagunikeardila;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.quaredex.lagunikeardila.PlaylistStatus.*;

public class Audio138198_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the "STATUS" key. Its manager-specific name keeps this status
     * separate from Audio138181_PlaylistManager's.
     */
    private static final String PREFS_NAME = "com.quaredex.lagunikeardila.Audio138198.PlaylistManager";

    /**
     * Action and broadcast names include this manager's own segment, so intents and receivers must
     * use this class's strings.
     */
    private static final String ACTION_PREFIX = "com.quaredex.lagunikeardila.Audio138198.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    private static final String BROADCAST_PREFIX = "com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    // Intent extras
    static final String EXTRA_PREFIX = "com.quaredex.lagunikeardila.PlaylistManager.extra";
    /**
     * The extra prefix lacks a manager-specific segment, so these keys are the same strings as in
     * Audio138181_PlaylistManager.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    /**
     * Read as a long. LOAD uses one day when the extra is absent, and zero or less turns the age
     * check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * String-array resource ids for EXPAND. All four must be supplied, because getStringArray with
     * the default 0 throws Resources.NotFoundException.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * Holds status.name() on error and not-loaded broadcasts, which PlaylistStatus.valueOf turns
     * back into a constant.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    // Playlist cache
    private static Playlist currentPlaylist;

    // Current status and running tasks
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile. No code
     * here resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Storage task of the most recent load or save, kept so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile PlaylistStorage storage;
    /**
     * Expander of the most recent EXPAND, kept for the same cross-thread cancellation.
     */
    private volatile PlaylistExpander expander;

    public Audio138198_PlaylistManager() {
        super("Audio138198_PlaylistManager");
    }

    /**
     * The static cache outlives each service instance and changes only on a successful load, a
     * successful expand, or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when a new PlaylistStorage loaded filename without cancelling or
     * failing and its timestamp passes the age check. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with status still LOADING when storage ends cancelled or
     * failed without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // Taken before load, so reading time does not add to the measured age.
                final long start = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // With the default maxAge of 86,400,000, start 100,000,000 and timestamp
                    // 10,000,000 give age 90,000,000, over the limit, so the status is STALE. A
                    // timestamp after start makes age negative, which is also stale.
                    final long age = start - storage.timestamp;
                    // Ignore age if maxAge parameter <= 0.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(STALE);
                    } else {
                        // The playlist is only built from storage here, so a stale file never
                        // reaches the caller.
                        playlist = storage.getPlaylist(this);
                        updateStatus(FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file has its own status, separate from other read errors, and prints
                // no stack trace.
                updateStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last stored by updateStatus, or UNKNOWN if none exists. Because it
     * persists, it may come from a service instance that has already stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String name = preferences.getString("STATUS", UNKNOWN.name());
            // The stored text is always written by status.name(), so valueOf restores the same
            // constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException gives ERROR_SAVING and an error broadcast, which omits the
     * filename extra when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Repeated here because EXPAND calls this directly while status is EXPANDED.
            updateStatus(SAVING);
            // Once storage is the save task, onDestroy skips cancelling it while status is SAVING.
            storage = new PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                error = false;
                // Committed before broadcasting, so a receiver that queries status already sees
                // SAVED.
                updateStatus(SAVED);
                // Broadcast notification
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Broadcast error
        if (error) {
            // Stored before the broadcast because broadcastError puts the current status into it.
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the instance field and commits the same value to preferences for the static queries.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit is synchronous, so the value is written before the worker sends any
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Builds the error broadcast from the current status field, so status must be updated before
     * calling. Null filename or playlistId extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    // Status queries //

    static boolean isExpanding(ContextWrapper ctx) {
        // Uses the persisted status, so it works even when no service instance is running.
        return readStatus(ctx) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expand reads as busy to
     * callers of either.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Gently ask that thread(s) are cancelled.
        if (status != SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            // A running save is not interrupted, because status is SAVING then. A load is
            // cancelled by setting its state field directly.
            storage.state = TaskState.CANCELLED;
        }
        // A pending or running expander is asked to cancel.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles queued intents one at a time on the worker thread, dispatching on the action. A null
     * intent or an unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename check, so isLoading reports true for the whole job.
                updateStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // MAX_AGE_MILLISECS optional; ignore if not a number > 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails immediately, and no storage is created.
                if (filename == null || "".equals(filename)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The cancel check follows the load, so a cancel that came in meanwhile
                    // overrides any returned playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The expander check also picks up a cancel left on the expander by an earlier
                    // EXPAND in this instance.
                    if (cancelRequested || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Cache loaded playlist for UI / service lifecycle
                        if (playlist != null) {
                            // Broadcast notification
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is updated before sending, so a receiver calling
                            // getCurrentPlaylist on PLAYLIST_LOADED gets this playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast notification
                        Intent broadcast = new Intent();
                        // Reached with a null playlist and no cancel. EXTRA_STATUS separates
                        // STALE, NOT_FOUND and ERROR_LOADING, and may still read LOADING if
                        // storage failed without an exception.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);
                // Read once, so a change to the cache while the job runs does not affect what is
                // expanded.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    Playlist expanded = null;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saveAfterExpand off. A null filename does not, and
                    // the later save then reports ERROR_SAVING.
                    final boolean saveAfterExpand = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // After a cancel no expander is built and expanded stays null, so the
                    // following check reports CANCELLED_EXPANDING.
                    if (!cancelRequested) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.getId(),
                                    playlist.getTitle());
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                // Copies the cached playlist's id, title, description, category,
                                // timestamp, folder and tracks, then passes the four arrays to
                                // addTracks after those tracks.
                                expanded = expander
                                        .setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory())
                                        .setTimestamp(playlist.getTimestamp())
                                        .setFolder(playlist.getFolder())
                                        .setTracks(playlist.getTracks())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel request, or one that reached the expander during build, takes
                    // precedence over any playlist it returned and is reported once.
                    if (cancelRequested || (expander != null && expander.isCancelled())) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        updateStatus(EXPANDED);
                        if (expanded != null) {
                            // Broadcast notification
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the cache, so this save and any later
                            // SAVE write it.
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast(broadcast);
                        }
                        // Saving happens on the worker thread after the expand broadcast, so
                        // PLAYLIST_EXPANDED reaches receivers before PLAYLIST_SAVED or the save
                        // error.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        updateStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no cached playlist there is nothing to expand. playlistId is still
                    // null, so no id extra is sent.
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current cache, which may be an expanded playlist or null. A null gives
                // ERROR_SAVING in savePlaylist.
                updateStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
     * still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Setting the flag before marking the tasks lets a job that checks it next see the
            // cancel even if it has no task yet.
            cancelRequested = true;
            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service so that onDestroy runs.
            stopSelf();
        }
        // The CANCEL intent still goes to the superclass, and onHandleIntent ignores it if it gets
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
