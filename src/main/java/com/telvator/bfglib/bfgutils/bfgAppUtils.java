/*
 * Application-level helpers around the package manager, the purchase module and stored settings.
 * Component enabling and disabling flip manifest components at runtime without killing the app.
 * The store name comes from bfgPurchase, with a manufacturer-based guess when that throws
 * IllegalStateException, and the two wasInstalledFrom checks compare against it. First-launch
 * state derives from the "first_launch" setting: installReported sets it true and writes settings,
 * while isFirstLaunchSession caches its negation until firstLaunchSessionEnded re-reads it.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

public class bfgAppUtils {
	private static final String TAG = bfgAppUtils.class.getSimpleName();
	
	// Used for thread safe synchronization when accessing sIsFirstLaunchSession
	private static final Object sSessionStatusLock = new Object();

	// Cached return value of isFirstLaunchSession()
	private static Boolean sIsFirstLaunchSession = null;

	public static void enableComponentInManifest(Context context, ComponentName component) {
		if (context == null || component == null) {
			bfgLog.e(TAG, "NullPointerException: Unable to add component.");
			return;
		}

		final PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the running process alive after the change.
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public static void removeComponentFromManifest(Context context, ComponentName component) {
		if (context == null || component == null) {
			bfgLog.e(TAG, "NullPointerException: Unable to remove component.");
			return;
		}

		final PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	public static int getTargetSdkVersion(Context context) {
		// 0 serves as the failure value for a null context or failed lookup, since real API levels
		// start at 1.
		int targetSdkVersion = 0;
		if (context == null) {
			bfgLog.e(TAG, "NullPointerException: Unable to get target SDK version.");
			return targetSdkVersion;
		}

		final PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			if (applicationInfo != null) {
				targetSdkVersion = applicationInfo.targetSdkVersion;
			}
		} catch (PackageManager.NameNotFoundException e) {
			bfgLog.e(TAG, "Name not found in package manager: " + e);
		} catch(Exception e) {
			bfgLog.e(TAG, "Exception attempting to get target SDK version for app: " + e);
		}

		return targetSdkVersion;
	}

	public static String getAppStoreName() {
		String appstoreName;
		try {
			appstoreName = bfgPurchase.sharedInstance().getAppstoreName().toLowerCase();
		} catch(IllegalStateException e) {
			bfgLog.d(TAG, "Attempted to get store name before bfgManager was initialized");

			// Fallback guess: "amazon" when the device maker matches Amazon case-insensitively,
			// otherwise "google".
			if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
				appstoreName = "amazon";
			} else {
				appstoreName = "google";
			}
		}

		return appstoreName;
	}

	public static boolean wasInstalledFromGoogle() {
		return getAppStoreName().equalsIgnoreCase("google");
	}

	public static boolean wasInstalledFromAmazon() {
		return getAppStoreName().equalsIgnoreCase("amazon");
	}

	// Returns true if this is the first launch session; the result is cached after the first call
	public static boolean isFirstLaunchSession() {
		// Reads the setting once under the lock; a missing setting defaults to false, so a fresh
		// install reports true. The cached answer stays fixed even after installReported writes
		// the flag.
		synchronized (sSessionStatusLock) {
			if (sIsFirstLaunchSession == null) {
    			sIsFirstLaunchSession = !bfgSettings.getBoolean("first_launch", false);
			}
			return sIsFirstLaunchSession;
		}
	}

	// Refreshes the cached first launch status from the stored settings
	public static void firstLaunchSessionEnded() {
		// Overwrites the cached value directly; once installReported has stored true, this turns
		// the session into a non-first launch.
		sIsFirstLaunchSession = !bfgSettings.getBoolean("first_launch", false);
	}

	public static void installReported() {
		bfgLog.debug(TAG, "First install for this user.");
		bfgSettings.set("first_launch", true);
		bfgSettings.write();
	}

	public static void finishActivity(@NonNull Activity activity) {
		// Skips activities already finishing so finish() is not repeated.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}
}
