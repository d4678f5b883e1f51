package com.zaldelix.ctr.pushes;

import android.app.Activity;

/**
 * The engine's handle for local push notifications of the screen's activity.
 */
public class ZPushesLocalScheduler {
	protected final Activity activity;

	public ZPushesLocalScheduler(Activity activity) {
		this.activity = activity;
	}
}
