/*
 * Lists every state an entry can take, covering both downloading and playback.
 */
package com.quaredex.lagunikeardila;

/**
 * The state of one cache entry; it travels by name in the STATUS extra.
 */
enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
