/*
 * Wraps IronSource rewarded video in a lazily created singleton, following the interstitial
 * wrapper's request and show pattern but never starting a load itself. Readiness is cached in an
 * AtomicBoolean, refreshed on the UI thread by isReady and by the SDK's availability callback.
 * Queued requests, held as weak references, are answered together by the next availability change,
 * success when available and code 509 when not, or each by its own 12-second timeout. A single
 * weak show listener hears start on open, end on close and errors on show failure; rewards and
 * clicks are only logged.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixvotix.core.ZAdContext;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicVideoWrapper {
    private static final String TAG = "SupersonicVideoWrapper";
    private static final long c_requestTimeoutInSeconds = 12;

    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners;
    private WeakReference<SupersonicShowListener> m_showListener;
    /**
     * Written on the UI thread and by the availability callback, and read from any thread, so it
     * is atomic.
     */
    private AtomicBoolean m_isReady;

    private SupersonicVideoWrapper() {
        m_showListener = null;
        m_requestListeners = new ArrayList<>();
        m_isReady = new AtomicBoolean(false);
        IronSource.setRewardedVideoListener(new SupersonicVideoListener());
    }

    public static SupersonicVideoWrapper getInstance() {

        return LazyHolder.s_instance;
    }

    /**
     * Queues a refresh and returns the cached value at once, so from a background thread the
     * answer can lag one refresh. On the UI thread, runOnUiThread runs the refresh immediately, so
     * the value is current. Needs a registered activity.
     */
    public boolean isReady() {
        ServiceRegistry.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_isReady.set(IronSource.isRewardedVideoAvailable());
            }
        });

        return m_isReady.get();
    }

    /**
     * Identity match; removes only the first queued entry of this listener and returns true only
     * if one was still pending.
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

            return toRemove != null && m_requestListeners.remove(toRemove);
        }
    }

    /**
     * Clears the slot only for this exact listener, which allows the next showInterstitial call.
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

    /**
     * No load is started here; a queued request is answered by the next availability change or by
     * its timeout.
     */
    public void requestInterstitial(SupersonicRequestListener listener) {
        if (listener == null) {
            return;
        }

        // Already available: the caller is answered synchronously, with nothing queued and no
        // timeout.
        if (isReady()) {
            listener.onInterstitialRequestSucceeded();
        } else {
            WeakReference<SupersonicRequestListener> entry = new WeakReference<>(listener);
            synchronized (m_requestListeners) {
                m_requestListeners.add(entry);
            }

            // Without an ad context no timeout is scheduled, so the request waits only for an
            // availability change.
            ZAdContext context = ServiceRegistry.getInstance().get(ZAdContext.class);
            if (context != null) {
                context.getAdThreadScheduler().schedule(new RequestTooLongNotifier(entry),
                        c_requestTimeoutInSeconds, TimeUnit.SECONDS);
            }
        }
    }

    public void showInterstitial(SupersonicShowListener listener) {
        if (listener == null) {
            return;
        }

        // Shows only when a video is available and no other show is in progress
        if (!isReady()) {
            // Both refusals report code 510 and leave the show slot untouched.
            listener.onInterstitialError(new IronSourceError(510, "Video is not available yet."));
        } else if (m_showListener != null) {
            listener.onInterstitialError(new IronSourceError(510, "Video is already been displayed."));
        } else {
            // The slot is filled before the SDK call, so callbacks fired during showRewardedVideo
            // find the listener.
            m_showListener = new WeakReference<>(listener);
            IronSource.showRewardedVideo();
        }
    }

    // INNER CLASSES
    private class RequestTooLongNotifier implements Runnable {

        private final WeakReference<SupersonicRequestListener> m_requester;

        RequestTooLongNotifier(WeakReference<SupersonicRequestListener> entry) {
            m_requester = entry;
        }

        @Override
        public void run() {
            SupersonicRequestListener listener = m_requester.get();
            // A collected listener needs no report; its entry stays queued until the next
            // availability change clears it.
            if (listener == null) {
                return;
            }

            // Only this request's own entry: if an availability change already took it, nothing is
            // reported twice, and a later request of the same listener keeps its own timeout.
            boolean removed;
            synchronized (m_requestListeners) {
                removed = m_requestListeners.remove(m_requester);
            }
            if (removed) {
                listener.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
            }
        }

    }

    private class SupersonicVideoListener implements RewardedVideoListener {

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            // Called when the availability of the reward video ad has changed
            String message = "Supersonic video ";
            if (available) {
                message += "became available.";
            } else {
                message += "is no longer available.";
            }

            ZLog.debugMessage(TAG, message);

            // Keeps isReady() in step with the SDK between UI-thread refreshes; set before the
            // listeners hear it, so one may show from its callback.
            m_isReady.set(available);

            // Copies and clears the queue under the lock, then calls listeners outside it.
            List<WeakReference<SupersonicRequestListener>> listeners;
            synchronized (m_requestListeners) {
                listeners = new ArrayList<>(m_requestListeners);
                m_requestListeners.clear();
            }

            for (WeakReference<SupersonicRequestListener> entry : listeners) {
                SupersonicRequestListener l = entry.get();
                if (l != null) {
                    // A change to unavailable fails every pending request with 509, including ones
                    // queued just before.
                    if(available) {
                        l.onInterstitialRequestSucceeded();
                    } else {
                        l.onInterstitialRequestFailed(new IronSourceError(509, "Ads are no longer available."));
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {
            ZLog.debugMessage(TAG,"Supersonic video has started.");
        }

        @Override
        public void onRewardedVideoAdEnded() {
            ZLog.debugMessage(TAG,"Supersonic video has ended.");
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Invoked when the user completed the video and should be rewarded
            ZLog.debugMessage(TAG,"Supersonic video has a reward, but we don't use it.");
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            // Called when a rewarded video ad view has failed to be shown
            ZLog.debugMessage(TAG,"There was an error while showing Supersonic video : " + ironSourceError);

            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null) {
                    listener.onInterstitialError(ironSourceError);
                }
            }
            // Cleared even if the listener was collected, which frees the slot for the next show.
            m_showListener = null;
        }

        @Override
        public void onRewardedVideoAdOpened() {
            // Invoked when the video ad view has opened
            ZLog.debugMessage(TAG,"Supersonic video has been opened.");

            // Start is signalled on open here, where the interstitial wrapper signals it on show
            // success.
            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null) {
                    listener.onInterstitialStarted();
                }
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Invoked when the Rewarded Video ad view is about to be closed
            ZLog.debugMessage(TAG,"Supersonic video has been closed.");

            if (m_showListener != null) {
                SupersonicShowListener listener = m_showListener.get();
                if (listener != null) {
                    listener.onInterstitialEnded();
                }
            }
            // Closing frees the slot, so the next showInterstitial call is accepted.
            m_showListener = null;
        }

        /**
         * Clicks are only logged; the show listener's click callback is never called for videos.
         */
        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            ZLog.debugMessage(TAG,"Supersonic video has been clicked.");
        }

    }

    // STATIC NESTED CLASSES
    private static class LazyHolder {
        private static final SupersonicVideoWrapper s_instance = new SupersonicVideoWrapper();
    }

}
