/*
 * Looks up the advertising id once per instance, off the caller's thread, stores it, and announces
 * it on the ad event bus.
 */
package com.ixvotix.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.platform.core.ServiceRegistry;
import com.platform.core.ZLog;

/**
 * The device's advertising id: looked up once on the ad thread, kept, and announced with Updated
 * on the context's ad event bus. get() is null until then.
 */
public class AdvertisingId
{
	/** Posted on the ad event bus once the id is known. */
	public static class Updated
	{
	}

	/**
	 * Volatile because the ad thread writes it while any thread may read it through get(); it
	 * stays null if the lookup throws.
	 */
	private volatile String m_id = null;

	public AdvertisingId(final ZAdContext context)
	{
		context.runOnAdThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Context appContext = ServiceRegistry.getInstance().getContext();
				try
				{
					m_id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
					// Posted only after the store, so a subscriber to Updated always finds the id
					// already set.
					context.getAdEventBus().post(new Updated());
				}
				catch (final Exception e)
				{
					ZLog.errorWithException("Ads", "Can't get the advertising id.", e);
				}
			}
		});
	}

	public String get()
	{
		return m_id;
	}
}
