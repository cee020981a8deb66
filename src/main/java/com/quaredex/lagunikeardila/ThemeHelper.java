/*
 * resolve hands back the requested style unchanged, whatever the context, so callers get exactly
 * the string they passed in.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;

/**
 * Picks the style of a kind of screen. The app ships one theme, so every screen kind keeps the
 * style it asks for.
 */
final class ThemeHelper {

	/**
	 * @param screenStyle the style a screen asks for, e.g. "list"
	 * @return the style to use for that screen
	 */
	String resolve(Context context, String screenStyle) {
		return screenStyle;
	}
}
