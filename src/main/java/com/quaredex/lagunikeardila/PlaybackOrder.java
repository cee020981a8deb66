/*
 * The two play orders a Playlist can walk its tracks in.
 */
package com.quaredex.lagunikeardila;

/**
 * The order in which a playlist's tracks are played. Stored by name in preferences.
 */
enum PlaybackOrder {
    SEQUENTIAL, SHUFFLE
}
