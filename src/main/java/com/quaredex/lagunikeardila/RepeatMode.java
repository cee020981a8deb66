/*
 * The three end-of-track behaviours that a playlist can carry.
 */
package com.quaredex.lagunikeardila;

/**
 * How playback goes on at the end of a track. Stored by name in preferences.
 */
enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
