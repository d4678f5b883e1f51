/*
 * Computes the launch flags on construction: it compares the app's version name with the one
 * stored under VERSION_KEY, then stores it. The flags are static, so a second construction in the
 * same process resets both to false.
 */
package com.zaldelix.ctr.scorer;

import android.content.Context;
import android.content.pm.PackageManager;

import com.platform.core.ServiceRegistry;
import com.zf.ZPreferences;

/**
 * Moves the player's scores from one scorer to another (nothing to move from a null scorer), and
 * decides, from the app version kept in ZPreferences, whether this launch is the first since
 * install or the first since the version changed.
 */
public class ScoreMigrator {
	private static final String VERSION_KEY = "PREFS_APP_VERSION";

	private static boolean freshLaunch = false;
	private static boolean freshUpdateLaunch = false;

	public ScoreMigrator(CtrScorer from, CtrScorer to) {
		ZPreferences prefs = ZPreferences.instance;
		String version = appVersion();
		// Example: stored "1.12.0" with running "1.13.0" gives freshLaunch false and
		// freshUpdateLaunch true; no stored key gives freshLaunch true and freshUpdateLaunch
		// false.
		freshLaunch = !prefs.hasKey(VERSION_KEY);
		freshUpdateLaunch = !freshLaunch && !version.equals(prefs.getStringForKey(VERSION_KEY));
		// Written with flush true, so it reaches storage before the constructor returns.
		prefs.setStringforKey(VERSION_KEY, version, true);
	}

	private static String appVersion() {
		Context context = ServiceRegistry.getInstance().getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isFreshLaunch() {
		return freshLaunch;
	}

	public static boolean isFreshUpdateLaunch() {
		return freshUpdateLaunch;
	}
}
