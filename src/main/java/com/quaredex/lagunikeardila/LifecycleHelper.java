/*
 * Static hooks that the screens call at each activity lifecycle step. Every hook except onRestart
 * takes the Activity.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics SDK, which is not part of this build. The screens call it at
 * each lifecycle step; every call does nothing.
 */
final class LifecycleHelper {

	/**
	 * Private so the class is only used through its static methods.
	 */
	private LifecycleHelper() {
	}

	/** The SDK would place its banner in adContainer. */
	static void onCreate(Activity activity, LinearLayout adContainer) {
	}

	static void onStart(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
