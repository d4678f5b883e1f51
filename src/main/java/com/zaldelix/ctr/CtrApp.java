/*
 * Keeps the running Application in a static field set in onCreate; getInstance() returns null
 * before that.
 */
package com.zaldelix.ctr;

import android.app.Application;

/**
 * The game's application; getInstance() is the running one.
 */
public class CtrApp extends Application {
	private static CtrApp instance;

	public static CtrApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
