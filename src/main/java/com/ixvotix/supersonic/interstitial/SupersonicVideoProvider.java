/*
 * Requests a Supersonic rewarded video through SupersonicVideoWrapper and reports the result to
 * native code. request() checks for a ThreadManager, marks the request as active, and registers
 * this provider with the wrapper on the UI thread. The wrapper's success or failure callback
 * clears the flag, unregisters, and posts a native notification to the game thread, passing a new
 * SupersonicVideo on success. Only one request may be pending at a time; responses with no pending
 * request are logged and ignored.
 */
package com.ixvotix.supersonic.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;
import com.zf3.threads.ThreadManager;

public class SupersonicVideoProvider implements SupersonicRequestListener {
	// Class.
	protected static final String TAG = "SupersonicVideoPrv";

	// Instance.
	protected boolean m_requestIsActive = false;
	/**
	 * Handed to each SupersonicVideo created on success.
	 */
	protected final ZAdContext m_zadContext;

	private SupersonicVideoProvider(ZAdContext context) {
		m_zadContext = context;
	}

	/**
	 * Yields null if ZAdContext is not in ServiceRegistry, so callers must check.
	 */
	public static SupersonicVideoProvider create() {
		ZAdContext context = ServiceRegistry.getInstance().get(
				ZAdContext.class);
		if (context != null) {
			return new SupersonicVideoProvider(context);
		}
		return null;
	}

	public void cancel() {
		if (m_requestIsActive) {
			// Goes through the failure path, so native code gets a failure notification on the
			// game thread. Code 510 and the message are not read there.
			onInterstitialRequestFailed(new IronSourceError(510,
					"Request cancelled."));
		}
		// Always runs, so this provider is unregistered even when no request was pending.
		cleanUp();
	}

	protected void cleanUp() {
		m_requestIsActive = false;
		SupersonicVideoWrapper.getInstance().removeRequestListener(this);
	}

	protected native void notifyInterstitialRequestFailed();

	protected native void notifyInterstitialRequestSucceeded(
			SupersonicVideo video);

	@Override
	public void onInterstitialRequestFailed(IronSourceError error) {
		// Also rejects a response that lands after cancel(), because cancel has already cleared
		// the flag.
		if (!m_requestIsActive) {
			ZLog.warning(TAG, "Received successful response from Supersonic, "
					+ "but wasn't waiting for it.");
			return;
		}

		// The flag is cleared first so that a new request can be issued as soon as this one is
		// handled.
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
		// With no ThreadManager the success is discarded after cleanup and nothing is sent to
		// native code.
		if (manager == null) {
			ZLog.errorMessage(TAG, "Thread manager is no set.");
			return;
		}

		manager.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Built on the game thread; if the constructor throws, failure is reported
					// instead.
					notifyInterstitialRequestSucceeded(new SupersonicVideo(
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
			ZLog.warning(TAG, "Tried to request new video,"
					+ " but it already being requested.");
			return;
		}
		// Checked before the flag is set, so a missing ThreadManager does not leave the provider
		// stuck as active.
		ThreadManager manager = ServiceRegistry.getInstance().get(
				ThreadManager.class);
		if (manager == null) {
			ZLog.errorMessage(TAG, "Thread manager is no set.");
			return;
		}

		m_requestIsActive = true;
		final SupersonicVideoProvider listener = this;
		// Registration is deferred to the UI thread, and the flag is already true before the
		// wrapper can respond.
		manager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SupersonicVideoWrapper.getInstance().requestInterstitial(
						listener);
			}
		});
	}
}
