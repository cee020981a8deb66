/*
 * Lookup tables that map enum constants to small case numbers by ordinal, so code can switch on
 * these numbers.
 */
package com.quaredex.lagunikeardila;

final class EnumSwitchMaps {
	/**
	 * Each table has one slot per constant. Named constants get 1, 2, 3 in the order listed, and
	 * any other slot stays 0.
	 */
	static final int[] PLAYBACK_ORDER_CASES = new int[PlaybackOrder.values().length];
	static final int[] PLAYLIST_STATUS_CASES;
	static final int[] PLAYER_STATE_CASES;
	static final int[] REPEAT_MODE_CASES;

	static {
		// NoSuchFieldError is thrown if the loaded enum lacks the named constant. Catching it for
		// each entry leaves only that slot at 0 and still fills the rest.
		try {
			PLAYBACK_ORDER_CASES[PlaybackOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			PLAYBACK_ORDER_CASES[PlaybackOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		PLAYLIST_STATUS_CASES = new int[PlaylistStatus.values().length];

		try {
			PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		try {
			PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}

		PLAYER_STATE_CASES = new int[PlayerState.values().length];

		try {
			// For example, Paused maps to 4 wherever it sits in PlayerState, because the slot is
			// found by its ordinal.
			PLAYER_STATE_CASES[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			PLAYER_STATE_CASES[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		try {
			PLAYER_STATE_CASES[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}

		try {
			PLAYER_STATE_CASES[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}

		REPEAT_MODE_CASES = new int[RepeatMode.values().length];

		try {
			REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		try {
			REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
