/*
 * Wraps a loaded Supersonic rewarded video in the AndroidInterstitial interface, with native
 * notify methods that carry its events to native code. Validity combines a local flag, cleared by
 * invalidate(), with SupersonicVideoWrapper's readiness. show() returns false when offline,
 * invalid or lacking a ThreadManager. Otherwise it posts the display to the UI thread and passes
 * an inner listener that maps click, end and error to the base class hooks.
 */
package com.ixvotix.supersonic.interstitial;

import android.opengl.GLSurfaceView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;
import com.zf3.threads.ThreadManager;

public class SupersonicVideo extends AndroidInterstitial {
	// Class.
	private static final String TAG = "SupersonicVideo";

	// Instance.
	private boolean m_isValid = true;
	/**
	 * Supplies the internet check that show() runs first.
	 */
	private final ZAdContext m_zadContext;
	/**
	 * Created once and reused for every show of this video.
	 */
	private final SupersonicInternalListener m_listener = new SupersonicInternalListener();

	SupersonicVideo(ZAdContext zadContext) {
		// Takes the GLSurfaceView from ServiceRegistry for the base class.
		super(ServiceRegistry.getInstance().get(
				GLSurfaceView.class));
		m_zadContext = zadContext;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Interstitial implementation.

	public void invalidate() {
		m_isValid = false;
	}

	public boolean isValid() {
		// Once invalidate() has run this stays false, whatever the wrapper reports.
		return (m_isValid && SupersonicVideoWrapper.getInstance().isReady());
	}

	@Override
	protected native void notifyInterstitialError();

	@Override
	protected native void notifyInterstitialWasClosed(boolean rewarded);

	@Override
	protected native void notifyInterstitialWasPressed();

	@Override
	protected native void notifyInterstitialWillBeShown();

	protected boolean show() {
		if (!m_zadContext.hasInternetConnection()) {
			ZLog.warning(TAG,
					"Tried to show video, but there is no internet connection.");
			return false;
		}
		if (!isValid()) {
			ZLog.warning(TAG, "Tried to show video, but it is no longer valid.");
			return false;
		}
		ThreadManager manager = ServiceRegistry.getInstance().get(ThreadManager.class);
		if (manager == null) {
			ZLog.errorMessage(TAG, "Thread manager is not set.");
			return false;
		}

		ZLog.infoMessage(TAG, "Showing video...");
		// Display happens on the UI thread, and this method returns before it does.
		manager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A throw here skips onInterstitialWillShow and reports a show error instead.
					SupersonicVideoWrapper.getInstance().showInterstitial(
							m_listener);
					onInterstitialWillShow();
				} catch (Exception e) {
					onInterstitialShowError();
					e.printStackTrace();
				}
			}
		});

		// Reports only that the show was scheduled, not that the video appeared.
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////

	private class SupersonicInternalListener implements SupersonicShowListener {
		@Override
		public void onInterstitialClicked() {
			onInterstitialPressed();
		}

		@Override
		public void onInterstitialEnded() {
			// The end of the video is reported as a close with true.
			onInterstitialClosed(true);
		}

		@Override
		public void onInterstitialError(IronSourceError error) {
			onInterstitialShowError();
		}

		/**
		 * Nothing is sent for start, because will-show was already raised after showInterstitial.
		 */
		@Override
		public void onInterstitialStarted() {
		}
	}
}
