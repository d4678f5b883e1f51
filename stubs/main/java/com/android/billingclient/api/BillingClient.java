package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Billing's client (the library is served only as an AAR, and its work is done
 * by the Play Store app, which is not here). It answers unpaid: details for the SKUs asked,
 * nothing owned, and a launched flow that ends USER_CANCELED. Only a test's own call to StandIn
 * grants a purchase, makes a call fail or drops the connection. Listeners are called on the main
 * thread.
 */
public final class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    /** The test's hand on the store: what the user pays, which call fails, a lost connection. */
    public static final class StandIn {
        private static final Map<String, Integer> granted = new HashMap<>();
        private static final Map<String, Integer> failures = new HashMap<>();
        private static final List<Purchase> owned = new ArrayList<>();
        private static final List<BillingClient> clients = new ArrayList<>();
        private static int purchases = 0;

        private StandIn() {
        }

        /** The next flow for sku ends with a purchase in purchaseState, which the store then owns. */
        public static synchronized void grant(String sku, int purchaseState) {
            granted.put(sku, purchaseState);
        }

        /** The next call of that name (such as "querySkuDetailsAsync") answers responseCode. */
        public static synchronized void fail(String call, int responseCode) {
            failures.put(call, responseCode);
        }

        /** Every connected client loses the billing service. */
        public static void disconnect() {
            List<BillingClient> connected;
            synchronized (StandIn.class) {
                connected = new ArrayList<>(clients);
            }
            for (BillingClient client : connected) {
                if (client.state == ConnectionState.CONNECTED) {
                    client.state = ConnectionState.DISCONNECTED;
                    client.post(() -> client.stateListener.onBillingServiceDisconnected());
                }
            }
        }

        public static synchronized void reset() {
            granted.clear();
            failures.clear();
            owned.clear();
            clients.clear();
        }

        private static synchronized BillingResult answer(String call) {
            Integer code = failures.remove(call);
            return BillingResult.newBuilder()
                    .setResponseCode(code == null ? BillingResponseCode.OK : code)
                    .setDebugMessage(code == null ? "" : "Stand-in failure of " + call)
                    .build();
        }

        private static synchronized List<Purchase> owned(String type) {
            List<Purchase> result = new ArrayList<>();
            for (Purchase purchase : owned) {
                if (purchase.type.equals(type)) {
                    result.add(purchase);
                }
            }
            return result;
        }

        private static synchronized Purchase ownedByToken(String token) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
            return null;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private volatile int state = ConnectionState.DISCONNECTED;
    private BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
        synchronized (StandIn.class) {
            StandIn.clients.add(this);
        }
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored; Play Billing's client uses it to bind to the Play Store's
        // billing service.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing, and build() checks only the listener; Play Billing's build() also throws
         * when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public int getConnectionState() {
        return state;
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        state = ConnectionState.CONNECTING;
        post(() -> {
            BillingResult result = StandIn.answer("startConnection");
            state = result.getResponseCode() == BillingResponseCode.OK ? ConnectionState.CONNECTED
                    : ConnectionState.DISCONNECTED;
            listener.onBillingSetupFinished(result);
        });
    }

    /**
     * Only marks the client CLOSED, where Play Billing also unbinds from the billing service.
     */
    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    /**
     * Play Billing answers SERVICE_DISCONNECTED when the client is not ready. This never checks
     * the connection, and answers OK only for SUBSCRIPTIONS out of the several features Play
     * Billing names.
     */
    public BillingResult isFeatureSupported(String feature) {
        return BillingResult.newBuilder().setResponseCode(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED).build();
    }

    /**
     * Unlike Play Billing, this and the calls below never check isReady(), so they answer without
     * a connection; details are made for every SKU asked, whether it exists or not.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        post(() -> {
            BillingResult result = StandIn.answer("querySkuDetailsAsync");
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.skus) {
                details.add(new SkuDetails(sku, params.type));
            }
            listener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? details : null);
        });
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        post(() -> {
            BillingResult result = StandIn.answer("queryPurchaseHistoryAsync");
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (Purchase purchase : StandIn.owned(type)) {
                records.add(new PurchaseHistoryRecord(purchase));
            }
            listener.onPurchaseHistoryResponse(result, result.getResponseCode() == BillingResponseCode.OK ? records : null);
        });
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        post(() -> {
            BillingResult result = StandIn.answer("queryPurchasesAsync");
            listener.onQueryPurchasesResponse(result, result.getResponseCode() == BillingResponseCode.OK
                    ? StandIn.owned(type) : new ArrayList<>());
        });
    }

    /**
     * The activity is ignored and no purchase screen shows. The posted update is USER_CANCELED
     * unless StandIn.grant named this SKU, and that grant is used up.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = StandIn.answer("launchBillingFlow");
        if (launched.getResponseCode() != BillingResponseCode.OK) {
            return launched;
        }
        SkuDetails details = params.skuDetails;
        post(() -> {
            Integer state;
            Purchase purchase = null;
            synchronized (StandIn.class) {
                state = StandIn.granted.remove(details.getSku());
                if (state != null) {
                    // The count is shared by all clients, so each granted purchase gets its own
                    // number in both strings, starting from 1.
                    int number = ++StandIn.purchases;
                    purchase = new Purchase(details.getSku(), details.getType(), state,
                            "stand-in-token-" + number, "STAND-IN." + number);
                    StandIn.owned.add(purchase);
                }
            }
            if (purchase == null) {
                purchasesListener.onPurchasesUpdated(BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                purchasesListener.onPurchasesUpdated(BillingResult.newBuilder().build(), purchases);
            }
        });
        return launched;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        post(() -> {
            BillingResult result = StandIn.answer("acknowledgePurchase");
            Purchase purchase = StandIn.ownedByToken(params.purchaseToken);
            if (result.getResponseCode() == BillingResponseCode.OK && purchase == null) {
                result = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_NOT_OWNED).build();
            } else if (result.getResponseCode() == BillingResponseCode.OK) {
                purchase.acknowledged = true;
            }
            listener.onAcknowledgePurchaseResponse(result);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        post(() -> {
            BillingResult result = StandIn.answer("consumeAsync");
            Purchase purchase = StandIn.ownedByToken(params.purchaseToken);
            if (result.getResponseCode() == BillingResponseCode.OK && purchase == null) {
                result = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_NOT_OWNED).build();
            } else if (result.getResponseCode() == BillingResponseCode.OK) {
                synchronized (StandIn.class) {
                    StandIn.owned.remove(purchase);
                }
            }
            listener.onConsumeResponse(result, params.purchaseToken);
        });
    }
}
