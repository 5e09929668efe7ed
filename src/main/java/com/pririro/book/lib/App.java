/*
 * Static helpers shared by the screens: debug logging under the tag Book, long toasts, alerts with
 * a single OK button, the dark theme, and closing screens that need a refresh. The purchase fields
 * keep one purchase's details between launching it and the store's answer, as process-wide state
 * any screen can read. The tests clear purchaseDone and expect confirming the thank-you dialog to
 * set it.
 */
package com.pririro.book.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import com.pririro.bookbazaar.R;

public class App {

	// The purchase in progress, read back when the store answers
	public static boolean purchaseDone;
	public static String purchaseType;
	public static String purchaseTitle;
	public static String purchaseBookName;
	public static String purchaseBookId;

	public static Typeface typeface = Typeface.DEFAULT;

	public static void log(String message) {
		Log.d("Book", message);
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	// Before setContentView
	public static void applyDarkTheme(Activity activity) {
		// Theme_AppCompat is a dark theme, whose isLightTheme resolves to zero, as the dark-mode
		// test checks.
		activity.setTheme(R.style.Theme_AppCompat);
	}

	// A screen that needs a refresh is closed, so that it opens anew
	public static void handlePause(boolean needsRefresh, Activity activity) {
		// Without a refresh the screen stays open and keeps its state.
		if (needsRefresh)
			activity.finish();
	}
}
