/*
 * Reports the stages of one shown ad, start, click and end, and any IronSource SDK error along the
 * way.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Told what happens to one ad shown through a Supersonic wrapper.
 */
public interface SupersonicShowListener {
    void onInterstitialStarted();

    void onInterstitialEnded();

    void onInterstitialClicked();

    void onInterstitialError(IronSourceError error);
}
