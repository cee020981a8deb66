/*
 * Hands a freshly loaded drawable to the request's callback; a request with a null callback is
 * dropped without notice.
 */
package com.quaredex.lagunikeardila;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable {
	final DrawableRequest request;
	final DrawableLoader loader;
	final Drawable drawable;

	DrawableDelivery(DrawableLoader loader, DrawableRequest request, Drawable drawable) {
		this.loader = loader;
		this.request = request;
		this.drawable = drawable;
	}

	public final void run() {
		if (request.callback != null) {
			request.callback.onDrawableLoaded(drawable);
		}
	}
}
