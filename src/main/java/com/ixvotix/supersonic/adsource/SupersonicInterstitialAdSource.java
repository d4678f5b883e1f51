/*
 * Adapts the IronSource interstitial API to the AndroidAbstractInterstitialAdSource contract.
 * cache, isReady and show call straight into the static IronSource SDK, and the SDK's listener
 * callbacks are forwarded to the base class's onWasPressed, onWasClosed, onError and onWillBeShown
 * hooks. The constructor registers this object as the SDK's interstitial listener and dealloc
 * clears it, so callbacks arrive only between those two calls.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.platform.core.ZLog;

public class SupersonicInterstitialAdSource extends
	AndroidAbstractInterstitialAdSource implements InterstitialListener
{
	// Class.
	private static final String TAG = "SupersonicVideoAdSource";
	
	// Instace.
	private String m_placement = null;
	
	SupersonicInterstitialAdSource()
	{
		IronSource.setInterstitialListener(this);
	}
	
	@Override
	public void cache()
	{
		// Starts an SDK load. The result comes back later through onInterstitialAdReady or
		// onInterstitialAdLoadFailed, and both of those only log.
		IronSource.loadInterstitial();
	}

	@Override
	public void dealloc()
	{
		IronSource.setInterstitialListener(null);
	}
	
	@Override
	public boolean isReady()
	{
		// Asks the SDK directly on the calling thread, unlike the rewarded video source, which
		// returns a stored answer.
		return IronSource.isInterstitialReady();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Supersonic listener callbacks.
	
	@Override
	public void onInterstitialAdClicked()
	{
		ZLog.verboseMessage(TAG, "Supersonic interstitial clicked.");
		onWasPressed();
	}

	@Override
	public void onInterstitialAdClosed()
	{
		ZLog.verboseMessage(TAG, "Supersonic interstitial close.");
		// Closing is always reported with true, the same value the rewarded video source passes.
		onWasClosed(true);
	}

	@Override
	public void onInterstitialAdLoadFailed(IronSourceError error)
	{
		// Load failures are only logged; onError is raised only for show failures.
		ZLog.errorMessage(TAG, "Supersonic interstitial failed to load: " + error);
	}

	@Override
	public void onInterstitialAdOpened()
	{
		ZLog.verboseMessage(TAG, "Supersonic interstitial open.");
	}

	@Override
	public void onInterstitialAdReady()
	{
		ZLog.verboseMessage(TAG, "Supersonic interstitial ready.");
	}

	@Override
	public void onInterstitialAdShowFailed(IronSourceError error)
	{
		ZLog.errorMessage(TAG, "Supersonic interstitial failed to show: " + error);
		onError();
	}

	@Override
	public void onInterstitialAdShowSucceeded()
	{
		ZLog.verboseMessage(TAG, "Supersonic interstitial shown.");
		// Shown is reported here, after the SDK confirms display, rather than in
		// onInterstitialAdOpened.
		onWillBeShown();
	}
	
	
	//////////////////////////////////////////////////////////////////////////////
	
	public void setPlacement(String placement)
	{
		// Empty and null both become null, so after setPlacement("") the show() method calls
		// showInterstitial() with no argument and the SDK default placement is used.
		m_placement = (placement == null || placement.isEmpty()) ? null : placement;
	}
	
	@Override
	public void show()
	{
		ZLog.debug(TAG, "Show interstitial with placement: " + m_placement);
		if (m_placement != null)
		{
			IronSource.showInterstitial(m_placement);
		}
		else
		{
			IronSource.showInterstitial();
		}
	}

}
