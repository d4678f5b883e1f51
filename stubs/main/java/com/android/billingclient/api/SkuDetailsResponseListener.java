package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's SkuDetailsResponseListener: called on the main thread. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
