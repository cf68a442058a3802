package com.miletia.saxophone.sounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis on the main thread, from when task is posted until stop().
 */
public class Blinker {

	public final Handler handler = new Handler(Looper.getMainLooper());
	public long delayMillis = 500;
	public boolean running;
	public final Runnable task;

	public Blinker(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(task);
	}
}
