/*
 * Wraps Android's Color.parseColor in a utility class that cannot be instantiated.
 */
package com.quaredex.lagunikeardila;

import android.graphics.Color;

final class ColorHelper {

	private ColorHelper() {
	}

	/**
	 * Parses "#RRGGBB", "#AARRGGBB" or a colour name.
	 * @throws IllegalArgumentException if the text is not a colour
	 */
	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
