/*
 * Holds a fixed track list plus a lock-guarded position, player state and modes. moveToNext and
 * moveToPrevious walk the index sequence from playOrder(), which is either 0..n-1 or
 * shuffledOrder. shuffle() rebuilds shuffledOrder with the current track first. Equality comes in
 * three strengths: isSamePlaylist compares content, isIdentical also compares playback state, and
 * matches compares identity. A static cache remembers, per pair of array resources, whether a
 * playlist needs expanding.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * A list of tracks with a current position, the player state and the playback modes. The track
 * list itself never changes after construction; what changes is the current index, the modes and
 * the shuffled play order. The activity, the service and the playlist manager may hold the same
 * instance, so the mutable part is synchronized.
 */
class Playlist {

    /**
     * isExpandable answers, keyed by the (types, files) array ids; see resetCache().
     */
    private static final Map<Long, Boolean> EXPANDABLE_CACHE = new HashMap<Long, Boolean>();

    /**
     * A single Random shared by every playlist, used only from shuffle().
     */
    private static final Random RANDOM = new Random();

    private final String id;
    private final String title;
    private final String description;
    private final String category;
    private final long timestamp;
    private final String folder;
    private final String activityName;
    private final List<AudioItem> tracks;

    /**
     * Either -1 or a valid index. setCurrentIndex and the move methods keep it that way, and
     * several methods rely on it.
     */
    private int currentIndex = -1;
    private PlayerState playerState = PlayerState.Stopped;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The play order in SHUFFLE mode: a permutation of the track indexes. Made by shuffle(), or
     * on first use when SHUFFLE was set without one.
     */
    private int[] shuffledOrder;

    /**
     * The id is the owning activity's class name for playlists built by PlaylistBuilder; folder
     * is the asset folder that ASSET track URIs are relative to.
     */
    Playlist(String id, String title, String description, String category, long timestamp,
            String folder, String activityName, List<AudioItem> tracks) {
        this.id = id;
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.category = category != null ? category : "";
        this.timestamp = timestamp;
        this.folder = folder;
        this.activityName = activityName;
        // The copy keeps later edits to the caller's list out of this playlist. Wrapping it
        // read-only keeps getTracks callers from changing it. Together these let the track-reading
        // methods run without the lock.
        this.tracks = tracks != null
                ? Collections.unmodifiableList(new ArrayList<AudioItem>(tracks))
                : Collections.<AudioItem>emptyList();
    }

    /**
     * True when the types array names a PODCAST entry (one that has a file in the files array):
     * such a playlist must be expanded through the playlist manager. Answers are cached per pair
     * of array ids until resetCache(); a missing array counts as not expandable.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        // Packs both ids into one long. Masking filesId stops its sign from spreading: typesId 1
        // with filesId -1 gives 0x1FFFFFFFF, whereas without the mask every upper bit would be set
        // and the key would collide with others.
        final Long key = ((long) typesId << 32) | (filesId & 0xffffffffL);
        // The lock is held only around map access, not while reading resources. Two threads may
        // both compute an answer, and they store the same value.
        synchronized (EXPANDABLE_CACHE) {
            final Boolean cached = EXPANDABLE_CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        boolean expandable = false;
        try {
            final Resources res = context.getResources();
            final String[] types = res.getStringArray(typesId);
            final String[] files = res.getStringArray(filesId);
            // Only indexes present in both arrays are checked, and the loop stops at the first
            // match. Example: with types ["STREAM", "podcast"] and a one-entry files array, index
            // 1 is never looked at, so the answer is false.
            for (int i = 0; i < types.length && i < files.length && !expandable; i++) {
                // Trimming and upper-casing with Locale.US make " podcast" match, regardless of
                // the device's locale case rules.
                expandable = types[i] != null
                        && StreamType.PODCAST.name().equals(types[i].trim().toUpperCase(Locale.US));
            }
        } catch (Resources.NotFoundException e) {
            // The false answer is cached as well, so a missing array is not looked up again until
            // resetCache().
            expandable = false;
        }
        synchronized (EXPANDABLE_CACHE) {
            EXPANDABLE_CACHE.put(key, expandable);
        }
        return expandable;
    }

    /**
     * Forgets the cached isExpandable answers, so the next check reads the arrays again.
     */
    static void resetCache() {
        synchronized (EXPANDABLE_CACHE) {
            EXPANDABLE_CACHE.clear();
        }
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getCategory() {
        return category;
    }

    /**
     * When the playlist was built (milliseconds since the epoch); an expansion keeps it.
     */
    long getTimestamp() {
        return timestamp;
    }

    String getFolder() {
        return folder;
    }

    /**
     * The class name of the activity the playlist belongs to.
     */
    String getActivityName() {
        return activityName;
    }

    /**
     * The tracks, read-only.
     */
    List<AudioItem> getTracks() {
        return tracks;
    }

    int getCount() {
        return tracks.size();
    }

    /**
     * No lock is needed here because the track list never changes.
     */
    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * Null for an invalid index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * The URI of the track at index, null for an invalid index.
     */
    String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /**
     * The index of an equal item (all fields), or -1.
     */
    int indexOf(AudioItem item) {
        return item != null ? tracks.indexOf(item) : -1;
    }

    /**
     * The index of the first track with this URI, or -1.
     */
    int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < tracks.size(); i++) {
                if (uri.equals(tracks.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Accepts a valid index or -1 (no current track); anything else is ignored.
     */
    synchronized void setCurrentIndex(int index) {
        // Example: on a 3-track playlist, setCurrentIndex(5) leaves the index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    synchronized boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false even when there is no current track.
        return currentIndex != -1 && currentIndex == index;
    }

    /**
     * The item at the current index, null when there is none.
     */
    synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    synchronized PlayerState getPlayerState() {
        return playerState;
    }

    synchronized void setPlayerState(PlayerState state) {
        // As with the other setters, null is ignored and the old value stays.
        if (state != null) {
            playerState = state;
        }
    }

    synchronized PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    /**
     * Switching to SHUFFLE keeps an existing shuffled order; callers call shuffle() for a new one.
     */
    synchronized void setPlaybackOrder(PlaybackOrder order) {
        // Changing the order leaves currentIndex where it is. Only the next move follows the new
        // order.
        if (order != null) {
            playbackOrder = order;
        }
    }

    synchronized RepeatMode getRepeatMode() {
        return repeatMode;
    }

    synchronized void setRepeatMode(RepeatMode mode) {
        if (mode != null) {
            repeatMode = mode;
        }
    }

    /**
     * Makes a new random play order for SHUFFLE. The current track, if any, comes first, so the
     * track playing now is not replayed later in the round.
     */
    synchronized void shuffle() {
        // Every index except the current one goes into the list to be shuffled.
        final List<Integer> order = new ArrayList<Integer>(tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, RANDOM);
        // With no current track (-1), all indexes are shuffled and nothing is put in front.
        // Example: 4 tracks with current 2 shuffles [0,1,3], say to [3,0,1], then gives [2,3,0,1].
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in the play order (the shuffled order in SHUFFLE mode).
     * With AUTOMATIC (a track ended) the repeat mode applies: ONE_TRACK stays on the same index,
     * ALL_TRACKS wraps to the start, and OFF sets the index to -1 at the end of the list, which
     * tells the player to stop. MANUAL (the next button) always moves on and wraps at the end,
     * whatever the repeat mode. Without a current track the first track of the order is taken.
     * An empty playlist stays at -1.
     */
    synchronized void moveToNext(PlaylistAdvanceSource source) {
        // The count of 0 is handled first because the code below reads order[0].
        final int count = tracks.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        final boolean automatic = source == PlaylistAdvanceSource.AUTOMATIC;
        // ONE_TRACK without a current track falls through and starts the first track of the order.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // order.length always equals count: playOrder rebuilds a shuffled order of another length,
        // and the plain order is made count long. That keeps order[0] and order[position + 1] in
        // range.
        final int[] order = playOrder();
        final int position = positionOf(currentIndex, order);
        // Position -1 means there is no current track, so the first track of the order is taken.
        if (position == -1) {
            currentIndex = order[0];
        } else if (position + 1 < count) {
            currentIndex = order[position + 1];
        } else if (automatic && repeatMode == RepeatMode.OFF) {
            // Example: a SEQUENTIAL 3-track list at index 2 with an AUTOMATIC advance and OFF.
            // Position 2 has no successor, so the index becomes -1. With ALL_TRACKS it would wrap
            // to 0.
            currentIndex = -1;
        } else {
            currentIndex = order[0];
        }
    }

    /**
     * Moves to the previous track in the play order. This is always a user action, so it wraps
     * from the first track to the last whatever the repeat mode. Without a current track the
     * last track of the order is taken.
     */
    synchronized void moveToPrevious() {
        final int count = tracks.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        final int[] order = playOrder();
        final int position = positionOf(currentIndex, order);
        // Both position 0 and no current track (-1) land on the last track of the order.
        if (position <= 0) {
            currentIndex = order[count - 1];
        } else {
            currentIndex = order[position - 1];
        }
    }

    /**
     * The index sequence that next/previous walk: 0..n-1, or the shuffled order in SHUFFLE mode
     * (made now if missing or out of date).
     */
    private int[] playOrder() {
        final int count = tracks.size();
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // shuffledOrder is still null when SHUFFLE was set before any shuffle(). This runs
            // only from synchronized callers, so shuffle() happens under the same lock.
            if (shuffledOrder == null || shuffledOrder.length != count) {
                shuffle();
            }
            return shuffledOrder;
        }
        // A fresh array is built on each call, so callers may keep it without it changing under
        // them.
        final int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * A linear search that returns -1 when index is absent, as it always is for -1.
     */
    private static int positionOf(int index, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id and the same track URIs in the same order. Null is never the
     * same. Modes, index and state are not compared.
     */
    boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Objects.equals treats two null ids as equal. A size mismatch ends the check before any
        // item is compared.
        if (!Objects.equals(id, other.id) || tracks.size() != other.tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.isSame(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indistinguishable for playback: the same object, or the same playlist (isSamePlaylist) with
     * the same current index, playback order, repeat mode and shuffled order. The activity uses
     * it to avoid reshuffling a service playlist that the local shuffle already changed.
     */
    boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSamePlaylist(other)) {
            return false;
        }
        final int[] otherOrder;
        final int otherIndex;
        final PlaybackOrder otherPlayback;
        final RepeatMode otherRepeat;
        // The other playlist's fields are copied under its own lock, then compared under this one,
        // so the two locks are never held together. Two threads calling a.isIdentical(b) and
        // b.isIdentical(a) therefore cannot block each other.
        synchronized (other) {
            otherOrder = other.shuffledOrder;
            otherIndex = other.currentIndex;
            otherPlayback = other.playbackOrder;
            otherRepeat = other.repeatMode;
        }
        synchronized (this) {
            // Arrays.equals counts two null shuffled orders as equal, so two never-shuffled copies
            // at the same index and modes are identical.
            return currentIndex == otherIndex && playbackOrder == otherPlayback
                    && repeatMode == otherRepeat
                    && java.util.Arrays.equals(shuffledOrder, otherOrder);
        }
    }

    /**
     * True only for this very instance. The activities use it to tell whether the service holds
     * their own playlist object, in which case its selection needs no carrying over.
     */
    boolean matches(Object other) {
        return other == this;
    }

    @Override
    public String toString() {
        // Shows only the id and track count, not the mutable state.
        return "Playlist[" + id + ", " + tracks.size() + " tracks]";
    }
}
