/*
 * Repeats an action on the main looper every 500 ms until stop() removes the pending callback; the
 * first run happens on the next loop turn after start().
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second, from start until stop.
 */
final class Blinker implements Runnable {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;

	Blinker(Runnable action) {
		this.action = action;
	}

	void start() {
		// Removing pending runs first means a second start() restarts the cycle instead of adding
		// a parallel one.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		action.run();
		// Rescheduling after the action runs makes the 500 ms count from the end of each run.
		handler.postDelayed(this, PERIOD_MILLIS);
	}
}
