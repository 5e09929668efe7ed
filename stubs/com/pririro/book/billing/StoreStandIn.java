/*
 * Stand-in for the Bazaar store app, which can't be had here (tests and the
 * launcher only). It installs the store package in Robolectric's package
 * manager with a purchase screen, and answers every purchase unpaid
 * (cancelled); it never answers paid.
 */
package com.pririro.book.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class StoreStandIn extends Activity {

	// withScreen false: the store app is there but takes no purchases
	public static void install(Context context, boolean withScreen) {
		String store = BazaarBilling.purchaseIntent().getPackage();
		PackageInfo info = new PackageInfo();
		info.packageName = store;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = store;
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		packages.installPackage(info);
		if (withScreen) {
			ComponentName screen = new ComponentName(store, StoreStandIn.class.getName());
			packages.addActivityIfNotPresent(screen);
			packages.addIntentFilterForActivity(screen, new IntentFilter(BazaarBilling.ACTION_PURCHASE));
		}
	}

	// Runs the purchase screen that the activity started and hands its answer back
	public static void answer(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		Activity store = Robolectric.buildActivity(StoreStandIn.class, new Intent(request.intent)).create().get();
		shadow.receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
