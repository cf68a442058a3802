package com.miletia.saxophone.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on each call.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
