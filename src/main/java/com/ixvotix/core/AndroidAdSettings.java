/*
 * Registers itself in ServiceRegistry when constructed so the ad modules can find it, and exposes
 * the engine's ad answers through native methods.
 */
package com.ixvotix.core;

import com.platform.core.ServiceRegistry;

import java.util.Map;

/**
 * The engine's ad settings, created by the engine: consent, targeting, COPPA and location.
 */
public class AndroidAdSettings
{
	public AndroidAdSettings()
	{
		ServiceRegistry.getInstance().registerInstance(this);
	}

	/**
	 * Tells the ad modules that the consent answer changed.
	 */
	public void notifyGdprConsentStatusChanged()
	{
		// The event carries no answer; listeners read the current one back with
		// nativeIsConsentGiven.
		ServiceRegistry.getInstance().getEventBus().post(new GdprConsentStatusChanged());
	}

	public native boolean nativeIsConsentGiven();

	public native Map<String, String> nativeGetTargetParameters();

	public native boolean nativeIsCoppaRestricted();

	public native boolean nativeIsLocationAllowed();
}
