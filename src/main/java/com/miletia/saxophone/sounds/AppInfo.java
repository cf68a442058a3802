/*
 * Gives the app's name: the manifest label's resource id, then its text.
 */
package com.miletia.saxophone.sounds;

import android.content.Context;

/**
 * The app's name from its manifest label.
 */
public final class AppInfo {

	private AppInfo() {
	}

	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		// With resId 0 the label has no string resource, so the package manager loads the label
		// itself.
		return resId != 0 ? context.getString(resId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
