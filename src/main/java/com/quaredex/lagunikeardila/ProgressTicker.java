/*
 * Repeats a task on the main looper. start posts tick at once, and tick runs the task and reposts
 * itself every PERIOD_MILLIS while running stays set.
 */
package com.quaredex.lagunikeardila;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop(); the paused time display
 * blinks this way. Starting a running ticker changes nothing.
 */
final class ProgressTicker {
	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Clearing running in stop also ends the chain here if a tick was already posted
			// before removeCallbacks.
			if (running) {
				task.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};

	ProgressTicker(Runnable task) {
		this.task = task;
	}

	void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
