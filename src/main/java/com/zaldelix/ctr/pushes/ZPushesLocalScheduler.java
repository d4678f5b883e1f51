/*
 * Its constructor takes the activity but keeps no state.
 */
package com.zaldelix.ctr.pushes;

import android.app.Activity;

/**
 * The engine's handle for local push notifications of the screen's activity.
 */
public class ZPushesLocalScheduler {
	public ZPushesLocalScheduler(Activity activity) {
	}
}
