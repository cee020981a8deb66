package com.quaredex.lagunikeardila;

/**
 * Maps each enum constant's ordinal to a fixed case number starting at 1, so switches on these
 * numbers stay correct if the constants are reordered.
 */
final class EnumSwitchMaps {
	/**
	 * The arrays are sized from values(), so the ordinal of any constant not listed here maps to
	 * 0.
	 */
	static final int[] $SwitchMap$com$quaredex$lagunikeardila$PlaybackOrder = new int[PlaybackOrder.values().length];
	static final int[] $SwitchMap$com$quaredex$lagunikeardila$StorageError;
	static final int[] $SwitchMap$com$quaredex$lagunikeardila$PlayerState;
	static final int[] $SwitchMap$com$quaredex$lagunikeardila$RepeatMode;

	static {
		// A missing constant raises NoSuchFieldError; catching it leaves that slot at 0 instead of
		// failing class initialisation.
		try {
			$SwitchMap$com$quaredex$lagunikeardila$PlaybackOrder[PlaybackOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$PlaybackOrder[PlaybackOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		$SwitchMap$com$quaredex$lagunikeardila$StorageError = new int[PlaylistStatus.values().length];

		try {
			$SwitchMap$com$quaredex$lagunikeardila$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}

		$SwitchMap$com$quaredex$lagunikeardila$PlayerState = new int[PlayerState.values().length];

		try {
			$SwitchMap$com$quaredex$lagunikeardila$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}

		$SwitchMap$com$quaredex$lagunikeardila$RepeatMode = new int[RepeatMode.values().length];

		try {
			$SwitchMap$com$quaredex$lagunikeardila$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}

		try {
			$SwitchMap$com$quaredex$lagunikeardila$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
