package com.miletia.saxophone.sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network checks without a Context, from the device's network interfaces. isAvailable: some
 * interface is up, loopback included, so a server on this device can still be reached.
 * isConnected: an interface other than loopback is up, so the outside may be reachable.
 */
public final class ConnectionChecker {

	private ConnectionChecker() {
	}

	public static boolean isAvailable() {
		return anyUp(true);
	}

	public static boolean isConnected() {
		return anyUp(false);
	}

	private static boolean anyUp(boolean countLoopback) {
		try {
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface ni : all != null ? Collections.list(all) : Collections.<NetworkInterface>emptyList()) {
				if (ni.isUp() && (countLoopback || !ni.isLoopback())) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interface can be listed
		}
		return false;
	}
}
