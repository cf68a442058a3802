package com.miletia.saxophone.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not rebuilt: it shows no ad and leaves the ad layout
 * empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	public static void refresh() {
	}
}
