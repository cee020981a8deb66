/*
 * Hands a drawable already held in the cache to the request's callback, reading it from the cache
 * when run rather than when posted.
 */
package com.quaredex.lagunikeardila;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable {
	final DrawableRequest request;
	final DrawableLoader loader;

	CachedDrawableDelivery(DrawableLoader loader, DrawableRequest request) {
		this.loader = loader;
		this.request = request;
	}

	public final void run() {
		if (request.callback != null) {
			Drawable drawable = loader.cache.drawables.get(request.index);

			// If the entry is gone by the time this runs, the callback is not called.
			if (drawable != null) {
				request.callback.onDrawableLoaded(drawable);
			}
		}
	}
}
