/*
 * A class with no instances whose single static hook, init, has an empty body and keeps no state.
 */
package com.quaredex.lagunikeardila;

/**
 * Stand-in for the analytics SDK's settings, which are not part of this build. The about dialog
 * calls init before it hides the analytics notice; init does nothing.
 */
final class AnalyticsSettings {

	private AnalyticsSettings() {
	}

	static void init() {
	}
}
