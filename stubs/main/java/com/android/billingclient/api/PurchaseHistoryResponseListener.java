package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's PurchaseHistoryResponseListener: called on the main thread. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records);
}
