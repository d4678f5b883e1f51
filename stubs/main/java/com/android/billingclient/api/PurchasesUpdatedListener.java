package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's PurchasesUpdatedListener: called on the main thread. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
