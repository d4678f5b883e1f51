/*
 * Requests a Supersonic interstitial through SupersonicInterstitialWrapper and reports the outcome
 * to native code. request() marks a request as active and registers this object as the wrapper's
 * request listener. The success or failure callback then clears the flag, unregisters, and posts a
 * native notification to the game thread; on success it hands over a new SupersonicInterstitial.
 * Only one request may be outstanding per provider, and callbacks that arrive with no active
 * request are dropped with a warning.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;
import com.zf3.threads.ThreadManager;

public class SupersonicInterstitialProvider implements
		SupersonicRequestListener {
	// Class.
	protected static final String TAG = "SupersonicStaticPrv";

	// Instance.
	protected boolean m_requestIsActive = false;
	/**
	 * Passed on to every SupersonicInterstitial this provider creates.
	 */
	protected final ZAdContext m_zadContext;

	private SupersonicInterstitialProvider(ZAdContext context) {
		m_zadContext = context;
	}

	/**
	 * Returns null when no ZAdContext is registered, so callers must check the result.
	 */
	public static SupersonicInterstitialProvider create() {
		ZAdContext context = ServiceRegistry.getInstance().get(
				ZAdContext.class);
		if (context != null) {
			return new SupersonicInterstitialProvider(context);
		}
		return null;
	}

	public void cancel() {
		if (m_requestIsActive) {
			// Goes through the failure path, so native code learns of the cancellation on the game
			// thread. That path does not read the error's code or message.
			onInterstitialRequestFailed(new IronSourceError(510,
					"Request cancelled."));
		}
		// Runs in every case, so the listener is unregistered even when nothing was pending.
		cleanUp();
	}

	protected void cleanUp() {
		m_requestIsActive = false;
		SupersonicInterstitialWrapper.getInstance().removeRequestListener(this);
	}

	protected native void notifyInterstitialRequestFailed();

	protected native void notifyInterstitialRequestSucceeded(
			SupersonicInterstitial interstitial);

	@Override
	public void onInterstitialRequestFailed(IronSourceError error) {
		if (!m_requestIsActive) {
			ZLog.warning(TAG, "Received successful response from Supersonic, "
					+ "but wasn't waiting for it.");
			return;
		}

		// The flag is cleared before posting, so a new request can start as soon as this response
		// is handled.
		cleanUp();
		ThreadManager manager = ServiceRegistry.getInstance().get(
				ThreadManager.class);
		// Without a ThreadManager the response is dropped after cleanup and native code receives
		// nothing.
		if (manager == null) {
			ZLog.errorMessage(TAG, "Thread manager is no set.");
			return;
		}

		manager.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				notifyInterstitialRequestFailed();
			}
		});
	}

	@Override
	public void onInterstitialRequestSucceeded() {
		if (!m_requestIsActive) {
			ZLog.warning(TAG, "Received successful response from Supersonic, "
					+ "but wasn't waiting for it.");
			return;
		}

		cleanUp();
		ThreadManager manager = ServiceRegistry.getInstance().get(
				ThreadManager.class);
		if (manager == null) {
			ZLog.errorMessage(TAG, "Thread manager is no set.");
			return;
		}

		manager.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The interstitial is constructed on the game thread; if the constructor
					// throws, a failure notification is sent instead.
					notifyInterstitialRequestSucceeded(new SupersonicInterstitial(
							m_zadContext));
				} catch (Exception e) {
					e.printStackTrace();
					notifyInterstitialRequestFailed();
				}
			}
		});
	}

	public void request() {
		if (m_requestIsActive) {
			ZLog.warning(TAG, "Tried to request new interstitial,"
					+ " but it already being requested.");
			return;
		}

		// Set before calling the wrapper, so a response delivered during requestInterstitial is
		// still accepted.
		m_requestIsActive = true;
		SupersonicInterstitialWrapper.getInstance().requestInterstitial(this);
	}
}
