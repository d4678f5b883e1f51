/*
 * Wraps IronSource interstitials in a lazily created singleton that installs one SDK listener. If
 * an ad is already ready, a request is answered at once. Otherwise the request is queued as a weak
 * reference, a 12-second timeout is scheduled on the ad thread scheduler, and a load starts unless
 * one is already running. The SDK's ready or load-failed callback drains the whole queue, while
 * each timeout removes only its own entry, so a queued listener hears at most one result. Showing
 * keeps a single weak show listener that gets start, click, end and error callbacks until a close
 * or show failure clears the slot.
 */
package com.ixvotix.supersonic;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ixvotix.core.ZAdContext;
import com.platform.core.ServiceRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SupersonicInterstitialWrapper {
    private static final String TAG = "SupersonicInterstitial";
    /**
     * Each queued request gets its own timeout; for example, a request made at 0 s with no load
     * result by then fails with code 509 at 12 s.
     */
    private static final long c_requestTimeoutInSeconds = 12;

    /**
     * Pending requests, guarded by synchronizing on the list itself. Weak references let a caller
     * be collected without removing itself; collected entries are skipped when results are sent.
     */
    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners;
    /**
     * True from loadInterstitial until the SDK reports ready or load failure; it stops overlapping
     * requests from starting a second load.
     */
    private boolean m_loading;
    /**
     * Listener of the ad being shown, or null; while it is non-null, showInterstitial refuses a
     * second show.
     */
    private WeakReference<SupersonicShowListener> m_showListener;

    private SupersonicInterstitialWrapper() {
        m_loading = false;
        m_showListener = null;
        m_requestListeners = new ArrayList<>();
        IronSource.setInterstitialListener(new SupersonicInterstitialListener());
    }

    /**
     * Holder idiom: the wrapper and its SDK listener are created on the first call, and class
     * loading makes that thread-safe.
     */
    public static SupersonicInterstitialWrapper getInstance() {
        return LazyHolder.s_instance;
    }

    public boolean isReady() {
        return IronSource.isInterstitialReady();
    }

    /**
     * Matches by identity. Returns true only while the listener is still pending.
     */
    public boolean removeRequestListener(SupersonicRequestListener listener) {
        synchronized (m_requestListeners) {
            WeakReference<SupersonicRequestListener> toRemove = null;
            for (WeakReference<SupersonicRequestListener> entry : m_requestListeners) {
                SupersonicRequestListener l = entry.get();
                if (l != null && l == listener) {
                    toRemove = entry;
                    break;
                }
            }

            // Only the first matching entry is removed; if the same listener requested twice, its
            // other entry and that entry's timeout stay in place.
            return toRemove != null && m_requestListeners.remove(toRemove);
        }
    }

    /**
     * Clears the slot only if it holds this exact listener. Later SDK callbacks are then no longer
     * passed on, and a new showInterstitial call is allowed.
     */
    public void removeShowListener(SupersonicShowListener listener) {
        if (m_showListener == null) {
            return;
        }
        SupersonicShowListener l = m_showListener.get();
        if (l != null && l == listener) {
            m_showListener = null;
        }
    }

    public void requestInterstitial(SupersonicRequestListener listener) {
        if (listener == null) {
            return;
        }

        // An ad that is already loaded is answered synchronously, with nothing queued and no
        // timeout scheduled.
        if (isReady()) {
            listener.onInterstitialRequestSucceeded();
        } else {
            WeakReference<SupersonicRequestListener> entry = new WeakReference<>(listener);
            synchronized (m_requestListeners) {
                m_requestListeners.add(entry);
            }

            // Without an ad context no timeout is scheduled, so the request waits only for the
            // SDK's load result.
            ZAdContext context = ServiceRegistry.getInstance().get(ZAdContext.class);
            if (context != null) {
                context.getAdThreadScheduler().schedule(new RequestTooLongNotifier(entry),
                                                        c_requestTimeoutInSeconds, TimeUnit.SECONDS);
            }

            // A load that is already running also answers this request, because its callbacks
            // drain the whole queue.
            if (!m_loading) {
                m_loading = true;
                IronSource.loadInterstitial();
            }
        }
    }

    public void showInterstitial(SupersonicShowListener listener) {
        if (listener == null) {
            return;
        }

        // Shows only when an interstitial is ready and no other show is in progress
        if (!isReady()) {
            // Both refusals report code 510 to the caller and leave the show slot untouched.
            listener.onInterstitialError(new IronSourceError(510, "Interstitial is not available yet."));
        } else if (m_showListener != null) {
            listener.onInterstitialError(new IronSourceError(510, "Interstitial is already been displayed."));
        } else {
            // The slot is filled before the SDK call, so callbacks fired during showInterstitial
            // find the listener.
            m_showListener = new WeakReference<>(listener);
            IronSource.showInterstitial();
        }
    }

    // INNER CLASSES

    private class RequestTooLongNotifier implements Runnable {

        private final WeakReference<SupersonicRequestListener> m_requester;

        RequestTooLongNotifier(WeakReference<SupersonicRequestListener> entry) {
            m_requester = entry;
        }

        /**
         * Removes only the entry of its own request. If the load result already took it, nothing
         * is reported twice, and a later request of the same listener keeps its own timeout.
         */
        @Override
        public void run() {
            SupersonicRequestListener listener = m_requester.get();
            // A collected listener needs no report; its entry stays queued until the next load
            // result clears it.
            if (listener == null) {
                return;
            }

            boolean removed;
            synchronized (m_requestListeners) {
                // WeakReference uses identity equality, so this removes exactly the entry created
                // for this request.
                removed = m_requestListeners.remove(m_requester);
            }
            if (removed) {
                listener.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
            }
        }

    }

    private class SupersonicInterstitialListener implements InterstitialListener {

        /**
         * Copies and clears the queue under the lock, then calls listeners outside it, so a
         * callback may call back into this wrapper without holding the lock.
         */
        private void notifyListenersAboutRequestResults(boolean result, IronSourceError error) {
            List<WeakReference<SupersonicRequestListener>> listeners;
            synchronized (m_requestListeners) {
                listeners = new ArrayList<>(m_requestListeners);
                m_requestListeners.clear();
            }

            for (WeakReference<SupersonicRequestListener> entry : listeners) {
                SupersonicRequestListener listener = entry.get();
                if (listener != null) {
                    if (result) {
                        listener.onInterstitialRequestSucceeded();
                    } else {
                        // A failure without an SDK error is reported as code 509.
                        final IronSourceError finalError = error != null
                                ? error
                                : new IronSourceError(509, "Ads are not available right now.");
                        listener.onInterstitialRequestFailed(finalError);
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdReady() {
            // Called when an interstitial has been loaded and is ready to be shown
            Log.i(TAG, "Supersonic interstitial ready.");
            // Cleared before listeners are told, so a request made from a callback sees no load in
            // progress.
            m_loading = false;
            notifyListenersAboutRequestResults(true,  null);
        }

        @Override
        public void onInterstitialAdLoadFailed(final IronSourceError ironSourceError) {
            // Called when an interstitial video has failed to load
            Log.e(TAG, "Supersonic interstitial failed to load: " + ironSourceError);
            // Cleared before notifying, so a request made from a failure callback starts a new
            // load.
            m_loading = false;
            notifyListenersAboutRequestResults(false, ironSourceError);
        }

        @Override
        public void onInterstitialAdOpened() {
            // Called when an interstitial video ad view has been opened
            Log.i(TAG, "Supersonic interstitial open.");
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            // Called when interstitial video ad view has been shown successfully
            Log.i(TAG, "Supersonic interstitial shown.");
            // Show callbacks reach the listener only while the slot is set and the listener has
            // not been collected.
            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null) {
                    listener.onInterstitialStarted();
                }
            }
        }

        @Override
        public void onInterstitialAdShowFailed(final IronSourceError ironSourceError) {
            // Called when an interstitial video ad view has failed to be shown
            Log.e(TAG, "Supersonic interstitial failed to show: " + ironSourceError);
            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null) {
                    listener.onInterstitialError(ironSourceError);
                }
            }
            // Cleared even if the listener was already collected, which frees the slot for the
            // next show.
            m_showListener = null;
        }

        @Override
        public void onInterstitialAdClicked() {
            // Invoked when the interstitial video ad view has been clicked
            Log.i(TAG, "Supersonic interstitial clicked.");
            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null) {
                    listener.onInterstitialClicked();
                }
            }
        }

        @Override
        public void onInterstitialAdClosed() {
            // Called when an interstitial video ad view has closed
            Log.i(TAG, "Supersonic interstitial close.");
            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null) {
                    listener.onInterstitialEnded();
                }
            }
            // Closing frees the slot in the same way, so the next showInterstitial call is
            // accepted.
            m_showListener = null;
        }

    }

    // STATIC NESTED CLASSES

    private static class LazyHolder {
        private static final SupersonicInterstitialWrapper s_instance = new SupersonicInterstitialWrapper();
    }

}
