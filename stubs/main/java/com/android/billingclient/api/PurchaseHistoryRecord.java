package com.android.billingclient.api;

/** Stand-in for Play Billing's record of a past purchase. */
public final class PurchaseHistoryRecord {
    final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + purchase.getOriginalJson();
    }
}
