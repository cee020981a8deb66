/*
 * The four playback states a player moves through and reports.
 */
package com.quaredex.lagunikeardila;

/**
 * The player's state. The constants travel by name in the STATE extra and are read back with
 * valueOf, so their mixed case is part of the protocol.
 */
enum PlayerState {
    Preparing, Playing, Paused, Stopped
}
