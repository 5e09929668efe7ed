/*
 * Drives the purchase screen from the command line through Robolectric. System properties set the
 * dark_mode preference, whether the store package is installed, and the book name and id; the
 * screen is then built and printed as its theme, title, visible buttons, latest toast and open
 * dialog. With a press property it clicks a buy button, lets the store answer, idles the main
 * looper and prints the screen again.
 */
package com.pririro.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.pririro.book.billing.StoreStandIn;
import com.pririro.bookbazaar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/*
 * The start: Robolectric hosts the purchase screen, and this prints what it shows.
 * mvn -q test -Dtest=Launch -DbookName="..." -DbookId=b1 [-Dpress=one|all] [-Ddark=true] [-Dstore=none]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("dark_mode", Boolean.getBoolean("dark")).commit();
		if (!"none".equals(System.getProperty("store")))
			StoreStandIn.install(context, true);
		Intent intent = new Intent(context, Purchease.class)
				.putExtra("bookName", System.getProperty("bookName"))
				.putExtra("bookId", System.getProperty("bookId"));
		// setup runs create, start and resume, but the store's setup answer stays posted until the
		// idle below.
		Purchease screen = Robolectric.buildActivity(Purchease.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TypedValue light = new TypedValue();
		screen.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
		// A nonzero isLightTheme means the theme resolved as light.
		System.out.println("Look: " + (light.data != 0 ? "day" : "dark"));
		show(screen);

		String press = System.getProperty("press");
		if (press != null) {
			(press.equals("all") ? screen.buyAllButton : screen.buyOneButton).performClick();
			// StoreStandIn answers every purchase cancelled, so this path shows only the unpaid
			// outcome.
			StoreStandIn.answer(screen);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("-- pressed buy-" + press);
			show(screen);
		}
	}

	static void show(Purchease screen) {
		System.out.println("Title: " + screen.titleView.getText());
		for (Button button : new Button[] { screen.buyOneButton, screen.buyAllButton })
			if (button.getVisibility() == View.VISIBLE)
				System.out.println("Button: " + button.getText());
		// The latest toast and dialog may date from before the press, so the second print can
		// repeat them.
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
	}
}
