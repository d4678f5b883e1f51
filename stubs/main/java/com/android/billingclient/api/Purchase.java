package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's purchase. The stand-in store signs nothing: its signature is empty,
 * as no key of the app's is here.
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String sku;
    final String type;
    private final int state;
    private final String token;
    private final String orderId;
    boolean acknowledged;

    Purchase(String sku, String type, int state, String token, String orderId) {
        this.sku = sku;
        this.type = type;
        this.state = state;
        this.token = token;
        this.orderId = orderId;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public int getPurchaseState() {
        return state;
    }

    public int getQuantity() {
        return 1;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}";
    }

    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
