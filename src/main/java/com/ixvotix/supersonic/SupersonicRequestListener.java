/*
 * Reports one request's outcome: success with no data, or failure carrying the IronSource SDK's
 * error.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Told the outcome of one ad request made through a Supersonic wrapper.
 */
public interface SupersonicRequestListener {
    void onInterstitialRequestSucceeded();

    void onInterstitialRequestFailed(IronSourceError error);
}
