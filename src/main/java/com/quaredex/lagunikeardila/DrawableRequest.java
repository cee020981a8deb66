/*
 * Pairs an array index with the callback that receives its drawable; both fields are final, so a
 * queued request cannot change.
 */
package com.quaredex.lagunikeardila;

import android.graphics.drawable.Drawable;

/**
 * Asks a DrawableCache for the drawable at index of its drawable array; the callback gets it on
 * the cache's handler thread.
 */
final class DrawableRequest {

	/** Receives a loaded drawable. */
	interface Callback {
		void onDrawableLoaded(Drawable drawable);
	}

	final int index;
	final Callback callback;

	DrawableRequest(int index, Callback callback) {
		this.index = index;
		this.callback = callback;
	}
}
