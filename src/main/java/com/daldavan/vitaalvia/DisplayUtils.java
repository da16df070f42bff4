/*
 * Offers static helpers for the screen width and the adaptive columns preference.
 */
package com.daldavan.vitaalvia;

import android.content.Context;
import android.preference.PreferenceManager;

public final class DisplayUtils {

	/**
	 * Default shared preference that turns the adaptive grid columns on or off.
	 */
	public static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

	private DisplayUtils() {
	}

	public static int getScreenWidth(Context context) {
		// Read from the current display metrics, so the value follows the current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * On until the setting is turned off.
	 */
	public static boolean useAdaptiveColumns(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
	}
}
