/*
 * Base for interstitial ad sources that forward lifecycle events to native code. Subclasses
 * implement cache, show, isReady and dealloc, and they report events through the protected on*
 * methods. Each of those methods posts a runnable through ThreadManager to the game thread. That
 * runnable passes the stored native delegate handle to the matching native method.
 */
package com.ixvotix.core.adsource;

import com.platform.core.ServiceRegistry;
import com.platform.core.ZLog;
import com.zf3.threads.ThreadManager;

@SuppressWarnings("unused")
public abstract class AndroidAbstractInterstitialAdSource
{
	private static final String TAG = "AndroidAdSource";

	/**
	 * Native handle passed back with every callback. It stays 0 until setDelegate is called, and
	 * it is read when the runnable runs, not when it is posted.
	 */
	private long m_delegate = 0;

	private native void onErrorNative(long delegate);
	private native void onWasClosedNative(long delegate, boolean wasViewed);
	private native void onWasPressedNative(long delegate);
	private native void onWillBeShownNative(long delegate);

	private void sendCallback(final Runnable runnable)
	{
		final ThreadManager threadManager = ServiceRegistry.getInstance().get(ThreadManager.class);
		// Without a ThreadManager the callback is dropped after logging, so the native side never
		// receives it.
		if (threadManager == null)
		{
			ZLog.errorMessage(TAG, "Thread manager is absent! Can't send callbacks.");
			return;
		}

		threadManager.runOnGameThread(runnable);
	}

	public abstract void cache();
	public abstract void dealloc();
	public abstract boolean isReady();
	public abstract void show();

	protected void onError()
	{
		sendCallback(new Runnable()
		{
			@Override
			public void run()
			{
				onErrorNative(m_delegate);
			}
		});
	}

	protected void onWasClosed(final boolean wasViewed)
	{
		sendCallback(new Runnable()
		{
			@Override
			public void run()
			{
				onWasClosedNative(m_delegate, wasViewed);
			}
		});
	}

	protected void onWasPressed()
	{
		sendCallback(new Runnable()
		{
			@Override
			public void run()
			{
				onWasPressedNative(m_delegate);
			}
		});
	}

	protected void onWillBeShown()
	{
		sendCallback(new Runnable()
		{
			@Override
			public void run()
			{
				onWillBeShownNative(m_delegate);
			}
		});
	}

	public void setDelegate(long delegate)
	{
		m_delegate = delegate;
	}
}
