/*
 * Gives each screen a static apply hook that takes the activity and has an empty body.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;

/**
 * Stand-in for the ad/analytics SDK's per-screen start-up hook, which is not part of this build.
 * apply does nothing.
 */
final class ScreenHelper {

	private ScreenHelper() {
	}

	static void apply(Activity activity) {
	}
}
