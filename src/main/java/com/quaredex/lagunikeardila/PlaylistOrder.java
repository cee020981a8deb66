package com.quaredex.lagunikeardila;

/**
 * The order in which a built playlist lists its tracks; AUTOMATIC keeps the resource order.
 */
enum PlaylistOrder {
    /**
     * The single order value that the playlist builder accepts.
     */
    AUTOMATIC
}
