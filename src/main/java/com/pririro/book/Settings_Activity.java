/*
 * Reads the dark_mode preference from the default shared preferences, giving false when it was
 * never set; Launch and the tests write it before opening a screen.
 */
package com.pririro.book;

import android.content.Context;
import android.preference.PreferenceManager;

public class Settings_Activity {

	public static boolean isDarkMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_mode", false);
	}
}
