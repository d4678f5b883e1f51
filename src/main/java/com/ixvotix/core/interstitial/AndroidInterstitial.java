/*
 * Bridges interstitial callbacks to native code: each on... method may be called from whatever
 * thread the ad SDK uses, and it queues the matching abstract notify... hook onto the
 * GLSurfaceView's GL thread, so subclasses implement the hooks knowing they run on the game
 * thread.
 */
package com.ixvotix.core.interstitial;

import android.opengl.GLSurfaceView;

/**
 * An interstitial handed to native code. Its events reach the native hooks on the game thread,
 * through the GLSurfaceView it was made with.
 */
public abstract class AndroidInterstitial
{
	private final GLSurfaceView m_view;

	protected AndroidInterstitial(final GLSurfaceView view)
	{
		m_view = view;
	}

	protected abstract void notifyInterstitialError();

	protected abstract void notifyInterstitialWasClosed(boolean rewarded);

	protected abstract void notifyInterstitialWasPressed();

	protected abstract void notifyInterstitialWillBeShown();

	protected void onInterstitialWillShow()
	{
		m_view.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				notifyInterstitialWillBeShown();
			}
		});
	}

	protected void onInterstitialShowError()
	{
		m_view.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				notifyInterstitialError();
			}
		});
	}

	protected void onInterstitialPressed()
	{
		m_view.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				notifyInterstitialWasPressed();
			}
		});
	}

	/**
	 * rewarded is captured as final, so the queued runnable carries the value given at this call.
	 */
	protected void onInterstitialClosed(final boolean rewarded)
	{
		m_view.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				notifyInterstitialWasClosed(rewarded);
			}
		});
	}
}
