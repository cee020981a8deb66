/*
 * Collects a playlist's settings through chained setters and turns them into a Playlist in build.
 * addTracks reads four parallel string arrays from the given context's resources and appends one
 * AudioItem per files entry. Any failure there sets invalidTracks, which makes every later build
 * return null rather than a playlist with missing tracks. The modes start as SEQUENTIAL and OFF,
 * and null arguments never clear them. build needs setActivityName first, and the builder's own
 * context is used only by appTitle.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist from a screen's resource arrays. The activities build a full playlist this
 * way when it is not expandable, and a playlist without tracks (folder, modes and id only) that
 * they hand to the playlist manager before an EXPAND.
 */
class PlaylistBuilder {

    /**
     * Used only by appTitle to look up the label; when it is null the title falls back to the
     * class name. addTracks reads resources through its own context parameter instead.
     */
    private final Context context;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private String folder;
    private String activityName;
    private PlaylistOrder order = PlaylistOrder.AUTOMATIC;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set when addTracks met a missing array or an unknown track type; build() then gives null.
     */
    private boolean invalidTracks;

    PlaylistBuilder(Context context) {
        this.context = context;
    }

    /**
     * The asset folder that ASSET track URIs are relative to.
     */
    PlaylistBuilder setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    /**
     * Appends one track per entry of the files array, with the title, description and type at
     * the same position (a missing title or description is empty). Types are StreamType names.
     * A missing array or an unknown type marks the builder invalid.
     */
    PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId,
            int typesId) {
        try {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesId);
            final String[] titles = res.getStringArray(titlesId);
            final String[] descriptions = res.getStringArray(descriptionsId);
            final String[] types = res.getStringArray(typesId);
            // Tracks go into a local list first and join tracks only after every entry has parsed,
            // so a failing call adds none of its entries.
            final List<AudioItem> added = new ArrayList<AudioItem>(files.length);
            for (int i = 0; i < files.length; i++) {
                // Example: files has 3 entries, titles 2 and types 3, so the third track gets an
                // empty title. If types had only 2 entries, parseType(null) would throw and mark
                // the builder invalid.
                final StreamType type = parseType(i < types.length ? types[i] : null);
                added.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", type, "", "", ""));
            }
            tracks.addAll(added);
        } catch (Resources.NotFoundException e) {
            invalidTracks = true;
        } catch (IllegalArgumentException e) {
            invalidTracks = true;
        }
        return this;
    }

    /**
     * A StreamType name, ignoring case and surrounding blanks; throws IllegalArgumentException
     * for anything else, null included.
     */
    static StreamType parseType(String name) {
        if (name == null) {
            throw new IllegalArgumentException("missing track type");
        }
        // Locale.US keeps the upper-casing independent of the device language. Example: " stream "
        // becomes STREAM.
        return StreamType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    /**
     * AUTOMATIC (the only order) keeps the tracks in resource order.
     */
    PlaylistBuilder setOrder(PlaylistOrder order) {
        if (order != null) {
            this.order = order;
        }
        return this;
    }

    PlaylistBuilder setPlaybackOrder(PlaybackOrder playbackOrder) {
        // A null argument leaves the current value, SEQUENTIAL until one is set; setOrder and
        // setRepeatMode behave the same way.
        if (playbackOrder != null) {
            this.playbackOrder = playbackOrder;
        }
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        if (repeatMode != null) {
            this.repeatMode = repeatMode;
        }
        return this;
    }

    /**
     * The owning activity's class name; it becomes the playlist id.
     */
    PlaylistBuilder setActivityName(String activityName) {
        this.activityName = activityName;
        return this;
    }

    /**
     * The playlist, with the activity name as id, the application's label as title (the
     * activity's simple class name when there is no label) and the build time as timestamp. A
     * playlist without tracks is valid: the activities hand one to the manager to expand. Returns
     * null when no activity name was set or addTracks met a bad array.
     */
    Playlist build() {
        // Any of these cases gives null. An empty activity name counts as unset.
        if (invalidTracks || activityName == null || activityName.length() == 0) {
            return null;
        }
        // order is AUTOMATIC, the only PlaylistOrder: the tracks stay in the order they were added.
        final Playlist playlist = new Playlist(activityName, appTitle(), "", "",
                System.currentTimeMillis(), folder, activityName, tracks);
        playlist.setPlaybackOrder(playbackOrder);
        playlist.setRepeatMode(repeatMode);
        // The playback order is set on the playlist before the shuffle, and the shuffle runs once
        // per build. A SEQUENTIAL build keeps the order in which tracks were added.
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    private String appTitle() {
        CharSequence label = null;
        if (context != null) {
            try {
                // Any RuntimeException from the package manager lookup is treated like a missing
                // label.
                label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            } catch (RuntimeException e) {
                label = null;
            }
        }
        if (label != null && label.length() > 0) {
            return label.toString();
        }
        // Only reached from build, after activityName was checked. Example:
        // com.quaredex.lagunikeardila.MainActivity gives MainActivity, and a name without a dot is
        // used whole.
        final int dot = activityName.lastIndexOf('.');
        return dot >= 0 ? activityName.substring(dot + 1) : activityName;
    }
}
