/*
 * Adapts IronSource rewarded video to the same interstitial ad-source contract, so a rewarded
 * video is driven like an interstitial. show plays it, and opening, clicking, closing and show
 * failure are forwarded to the base hooks, while the reward callback is ignored. Readiness is held
 * in an AtomicBoolean that two paths write: the SDK's availability callback and the UI-thread
 * refresh that isReady posts. isReady reads that value from the caller's thread. The constructor
 * registers the listener and dealloc removes it.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicVideoAdSource extends AndroidAbstractInterstitialAdSource implements RewardedVideoListener {
    // Class.
    private static final String TAG = "SupersonicVideoAdSource";

    // Instace.
    private AtomicBoolean m_isReady = new AtomicBoolean(false);
    /**
     * Null selects the SDK default placement in show().
     */
    private String m_placement = null;

    SupersonicVideoAdSource() {
        // Registered at construction, so availability changes are tracked from the start and
        // cache() has nothing to do.
        IronSource.setRewardedVideoListener(this);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Interstitial implementation.

    @Override
    public void cache() {
        // Do nothing.
    }

    @Override
    public void dealloc() {
        IronSource.setRewardedVideoListener(null);
    }

    @Override
    public boolean isReady() {
        // Availability is refreshed on the UI thread; the last known value is returned.
        ServiceRegistry.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This query runs on the UI thread some time after isReady has returned, so only a
                // later call sees its result.
                m_isReady.set(IronSource.isRewardedVideoAvailable());
            }
        });
        // Returns the value already stored, not the one being fetched. The flag starts false, so
        // the first call after construction returns false even if video is available, unless the
        // availability callback has already fired.
        return m_isReady.get();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Supersonic listener callbacks.

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        ZLog.verboseMessage(TAG, "Supersonic video has been clicked.");
        onWasPressed();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        ZLog.verboseMessage(TAG, "Supersonic video has been closed.");
        // Closing is reported with true whether or not onRewardedVideoAdRewarded fired.
        onWasClosed(true);
    }

    @Override
    public void onRewardedVideoAdEnded() {
        ZLog.verboseMessage(TAG, "Supersonic video has ended.");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        ZLog.verboseMessage(TAG, "Supersonic video has been opened.");
        // Opening, not ending, triggers the will-be-shown hook; the started and ended callbacks
        // only log.
        onWillBeShown();
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        ZLog.verboseMessage(TAG, "Supersonic video has a reward, but we don't use it.");
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        ZLog.errorMessage(TAG, "There was an error while showing Supersonic video : " + error);
        onError();
    }

    @Override
    public void onRewardedVideoAdStarted() {
        ZLog.verboseMessage(TAG, "Supersonic video has started.");
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        ZLog.verboseMessage(TAG, "Supersonic video " + (available ? "became available." : "is no longer available."));
        // Written on the SDK callback thread; the AtomicBoolean makes the value visible to isReady
        // on other threads.
        m_isReady.set(available);
    }

    //////////////////////////////////////////////////////////////////////////////

    public void setPlacement(String placement) {
        // Null and empty strings both clear the placement, so show() falls back to the SDK
        // default.
        m_placement = (placement == null || placement.isEmpty()) ? null : placement;
    }

    @Override
    public void show() {
        ZLog.debug(TAG, "Show rewarded video with placement: " + m_placement);
        if (m_placement != null) {
            IronSource.showRewardedVideo(m_placement);
        } else {
            IronSource.showRewardedVideo();
        }
    }
}
