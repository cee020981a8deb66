/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and caches it,
 * EXPAND builds a larger playlist from the cached one plus string-array resources, and SAVE writes
 * the cached playlist to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static queries can report progress to other components. Outcomes are
 * announced by broadcasts. The static cached playlist links the jobs, so EXPAND and SAVE depend on
 * an earlier LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand, since queued intents
 * would otherwise make it wait behind the running job.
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

public class Audio138181_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the "STATUS" key. The name is specific to this manager, so
     * its status is kept apart from Audio138198_PlaylistManager's.
     */
    private static final String PREFS_NAME = "com.quaredex.lagunikeardila.Audio138181.PlaylistManager";

    /**
     * Action and broadcast names carry this manager's own segment, so senders and receivers must
     * use this class's strings to reach it.
     */
    private static final String ACTION_PREFIX = "com.quaredex.lagunikeardila.Audio138181.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    private static final String BROADCAST_PREFIX = "com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    // Intent extras
    static final String EXTRA_PREFIX = "com.quaredex.lagunikeardila.PlaylistManager.extra";
    /**
     * The extra prefix has no manager-specific segment, so these keys are the same strings as
     * those in Audio138198_PlaylistManager.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    /**
     * Read as a long. When it is absent, LOAD uses one day, and a value of zero or less turns the
     * age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources read by EXPAND. All four are needed, since the default 0 makes
     * getStringArray throw Resources.NotFoundException.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so a receiver can turn it back
     * into a constant with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    // Playlist cache
    private static Playlist currentPlaylist;

    // Current status and running tasks
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread, hence volatile.
     * Nothing in this class clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * The storage task of the latest load or save. It is held in a field so onStartCommand and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile PlaylistStorage storage;
    /**
     * Expander of the latest EXPAND, kept in a field for the same cross-thread cancellation.
     */
    private volatile PlaylistExpander expander;

    public Audio138181_PlaylistManager() {
        super("Audio138181_PlaylistManager");
    }

    /**
     * Returns the static cache, which outlives any one service instance and is replaced only by a
     * successful load, a successful expand, or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads filename through a new PlaylistStorage and returns the playlist only when the load was
     * neither cancelled nor failed and its timestamp passes the age check. Every other path
     * returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when
     * storage reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before load, so time spent reading does not count toward the
                // playlist's age.
                final long start = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Example with the default maxAge of 86,400,000: start 100,000,000 and
                    // timestamp 10,000,000 give age 90,000,000, which is over the limit, so the
                    // status is STALE. A timestamp later than start gives a negative age and is
                    // treated as stale too.
                    final long age = start - storage.timestamp;
                    // Ignore age if maxAge parameter <= 0.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(STALE);
                    } else {
                        // The playlist is built from storage only on this path, so a stale file is
                        // never handed back.
                        playlist = storage.getPlaylist(this);
                        updateStatus(FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, apart from other read errors, and no stack
                // trace is printed.
                updateStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by updateStatus, or UNKNOWN if none was ever stored. Since the
     * value persists, it can reflect a job of a service instance that has since stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String name = preferences.getString("STATUS", UNKNOWN.name());
            // The stored text always comes from status.name(), so valueOf maps it back to the same
            // constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast, whose filename
     * extra is left out when filename is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because EXPAND calls this directly while status is EXPANDED.
            updateStatus(SAVING);
            // Replacing storage with the save task means a later onDestroy sees this task, which
            // it leaves alone while status is SAVING.
            storage = new PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                error = false;
                // Status is committed before the broadcast, so a receiver that queries it sees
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
            // ERROR_SAVING is stored first because broadcastError copies the current status into
            // the broadcast.
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field for this instance and commits the same value to preferences for the static
     * queries.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the value is stored before the worker goes on to
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with the current status field, so callers must update status
     * first. filename and playlistId are added only when not null.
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
        // Reads the persisted status, so it answers without a running service instance.
        return readStatus(ctx) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on either
     * sees an expand as busy.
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
            // While status is SAVING, the storage is left running so a save that is underway can
            // finish. A load is marked cancelled by setting its state directly.
            storage.state = TaskState.CANCELLED;
        }
        // An expander that is still pending or running is asked to cancel.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn and dispatches on the action. A
     * null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading is true for the whole job, including the
                // filename check.
                updateStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // MAX_AGE_MILLISECS optional; ignore if not a number > 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once, without creating storage.
                if (filename == null || "".equals(filename)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation is checked after the load returns, so a cancel that arrived
                    // during it wins over any playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The expander check also counts a cancel left on the expander by an earlier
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
                            // The cache is set before sending, so a receiver that calls
                            // getCurrentPlaylist on PLAYLIST_LOADED already gets the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast notification
                        Intent broadcast = new Intent();
                        // A null playlist without cancellation lands here. EXTRA_STATUS tells
                        // STALE, NOT_FOUND and ERROR_LOADING apart, and can still read LOADING
                        // when storage failed without throwing.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);
                // The cached playlist is read once, so a change to the cache during the job does
                // not change what is expanded.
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
                    // An empty filename forces saveAfterExpand off. A null filename does not, and
                    // the later save then ends in ERROR_SAVING.
                    final boolean saveAfterExpand = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If a cancel came first, no expander is built and expanded stays null, so the
                    // check below reports CANCELLED_EXPANDING.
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
                                // The new playlist takes the id, title, description, category,
                                // timestamp, folder and tracks of the cached one. The four arrays
                                // go to addTracks after those tracks are set.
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
                    // precedence over any result and is reported once.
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
                            // The expanded playlist replaces the cache, so this save or a later
                            // SAVE writes it.
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the expand broadcast, so
                        // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        updateStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a cached playlist there is nothing to expand, and playlistId is
                    // still null, so the error broadcast has no id extra.
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is cached now, which may be an expanded playlist or null. A
                // null leads to ERROR_SAVING in savePlaylist.
                updateStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL act while a job is
     * still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is set before the tasks are marked, so a job that checks it next sees the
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
        // The CANCEL intent is still passed to the superclass. If it reaches onHandleIntent, it is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
