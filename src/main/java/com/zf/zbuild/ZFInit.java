/*
 * Registers a ThreadManager and then initializes ZAdContext; in this order, ZAdContext already
 * finds a ThreadManager in ServiceRegistry when it starts.
 */
package com.zf.zbuild;

import com.ixvotix.core.ZAdContext;
import com.platform.core.ServiceRegistry;
import com.zf3.threads.ThreadManager;

/**
 * Registers the module services of the activity that ServiceRegistry holds.
 */
public class ZFInit {
	public static void initActivity() {
		ServiceRegistry.getInstance().registerInstance(new ThreadManager());
		ZAdContext.initialize();
	}
}
