/*
 * Four track sources with two predicates: only STREAM counts as live and only ASSET as local, so
 * FILE and PODCAST are neither.
 */
package com.quaredex.lagunikeardila;

/**
 * Where a track comes from, as named in a playlist's track types array: an asset in the playlist's
 * folder, a remote file, a live (Shoutcast) stream, or a podcast feed that expands into its
 * episodes, which are remote files.
 */
enum StreamType {
    ASSET, FILE, STREAM, PODCAST;

    boolean isLiveStream() {
        return this == STREAM;
    }

    boolean isLocal() {
        return this == ASSET;
    }
}
