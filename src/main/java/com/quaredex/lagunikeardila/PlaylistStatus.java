package com.quaredex.lagunikeardila;

/**
 * The playlist managers' status, stored by name in their preferences and sent in the STATUS extra.
 */
enum PlaylistStatus {
    /**
     * The loading, expanding and saving states and outcomes that a playlist manager can report.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
