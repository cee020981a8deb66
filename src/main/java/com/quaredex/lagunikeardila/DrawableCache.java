/*
 * Keeps one array resource's drawable state: the pending DrawableRequests, the drawables already
 * made, keyed by index, and a handler for delivering them. The Context is held weakly and the
 * TypedArray softly, so the cache keeps neither alive. Once the soft reference has been cleared,
 * loadDrawables has to run again before the array can be read.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the drawables of one array resource by index, with the queue of pending requests that a
 * DrawableLoader drains. Nothing in the app creates one.
 */
final class DrawableCache {
	/**
	 * synchronizedList makes each add or remove thread-safe; iterating over it still needs a lock
	 * on the list.
	 */
	final List<DrawableRequest> requests = Collections.synchronizedList(new ArrayList<DrawableRequest>());
	/**
	 * SparseArray has no locking of its own.
	 */
	final SparseArray<Drawable> drawables = new SparseArray<Drawable>();
	/** Created on the constructing thread; results are delivered through it. */
	final Handler handler = new Handler();
	/**
	 * Weak, so a cache that outlives its Activity does not stop that Context from being collected.
	 */
	final Reference<Context> contextRef;
	/** Soft, so the typed array may be dropped under memory pressure and loaded again. */
	Reference<TypedArray> drawableArrayRef;
	private final int arrayResId;

	DrawableCache(Context context, int arrayResId) {
		this.contextRef = new WeakReference<Context>(context);
		this.arrayResId = arrayResId;
	}

	/** (Re)loads the drawable array from resources. */
	void loadDrawables(Resources resources) {
		// Each call obtains a new TypedArray and replaces the previous reference.
		drawableArrayRef = new SoftReference<TypedArray>(resources.obtainTypedArray(arrayResId));
	}
}
