package com.miletia.saxophone.sounds;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme, and text colours that stay readable on a background.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
	}

	/**
	 * Returns the resource id that the attribute points to, or 0.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Returns the background (primary) colour of the given theme applied over the context's.
	 */
	public static int getThemeColor(Context context, int themeResId) {
		return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/**
	 * Returns near-white on a dark background and near-black on a light one.
	 */
	public static int getPrimaryTextColor(int background) {
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background)) / 255;
		return luminance < 0.5 ? 0xffffffff : 0xde000000;
	}

	/**
	 * Returns the primary text colour dimmed, for controls that are off.
	 */
	public static int getSecondaryTextColor(int background, int primary) {
		return (primary & 0x00ffffff) | 0x73000000;
	}
}
