package com.miletia.saxophone.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service bound in this process; holds the service weakly.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
