/*
 * Drains the cache's request queue. Each request is answered from the drawable cache when
 * possible; otherwise the drawable is loaded from the typed array, stored in the cache and posted
 * for delivery. Every delivery goes through the cache's handler, so callbacks run on the handler's
 * thread, not the loader's.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class DrawableLoader implements Runnable {
	final DrawableCache cache;

	private DrawableLoader(DrawableCache cache) {
		this.cache = cache;
	}

	/**
	 * The byte parameter is unused; it only selects this constructor.
	 */
	DrawableLoader(DrawableCache cache, byte ignored) {
		this(cache);
	}

	public final void run() {
		DrawableRequest request;
		Drawable drawable;

		synchronized (this) {
			while (cache.requests.size() > 0) {
				// Requests are taken oldest first.
				request = cache.requests.remove(0);

				if (request != null) {
					drawable = null;

					if (cache.drawables.contains(request.index)) {
						drawable = cache.drawables.get(request.index);

						// On a cache hit, delivery is posted and the next request is taken; the
						// cache is read again when that delivery runs.
						if (drawable != null) {
							cache.handler.post(new CachedDrawableDelivery(this, request));
							continue;
						}
					}

					// Either reference may return null; a cleared array is reloaded from the
					// context's resources when a context is still available.
					final Context context = (cache.contextRef != null) ? cache.contextRef.get() : null;

					TypedArray ta = (cache.drawableArrayRef != null) ? cache.drawableArrayRef.get() : null;

					if (ta == null && context != null) {
						cache.loadDrawables(context.getResources());

						if (cache.drawableArrayRef != null) {
							ta = cache.drawableArrayRef.get();
						}
					}

					// A request with no context or array, or with an index outside the bounds,
					// gets no callback at all.
					if (context != null && ta != null && request != null && request.index >= 0
							&& request.index < 16777215 && request.index < ta.length()) {
						try {
							// A missing resource is caught, and that request gets no callback.
							drawable = ta.getDrawable(request.index);

							if (drawable != null) {
								cache.drawables.put(request.index, drawable);
								cache.handler.post(new DrawableDelivery(this, request, drawable));
							}
						} catch (Resources.NotFoundException e) {}
					}
				}
			}
		}
	}
}
