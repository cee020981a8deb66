/*
 * Tells moveToNext whether the repeat mode should apply to an advance.
 */
package com.quaredex.lagunikeardila;

/**
 * What moves a playlist on: the user (MANUAL), or the end of a track (AUTOMATIC), where the
 * repeat mode decides whether the same track plays again or the list stops at its end.
 */
enum PlaylistAdvanceSource {
    MANUAL, AUTOMATIC
}
