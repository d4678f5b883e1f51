package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK's connection (the SDK and its offer wall are Tapjoy's service, not
 * served here). Connecting succeeds; the offer wall opens and closes and earns nothing. Only a
 * test's own call to StandIn.award gives points, which then arrive through the earned-points
 * notifier at the next points query. Spending more points than are held fails. Notifiers are
 * called on the main thread.
 */
public final class TapjoyConnect {
    public static final int OFFER_WALL_VIEW = 0;
    private static final String TAG = "Tapjoy";
    private static final String CURRENCY = "points";

    private static TapjoyConnect instance;
    private static int balance = 0;
    private static int earned = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TapjoyEarnedPointsNotifier earnedNotifier;
    private TapjoyViewNotifier viewNotifier;

    /** The test's hand on the player's points. */
    public static final class StandIn {
        private StandIn() {
        }

        /** The player earns points, reported at the next points query. */
        public static void award(int points) {
            synchronized (TapjoyConnect.class) {
                balance += points;
                earned += points;
            }
        }

        public static void reset() {
            synchronized (TapjoyConnect.class) {
                instance = null;
                balance = 0;
                earned = 0;
            }
        }
    }

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey,
                                            Hashtable<String, String> flags, TapjoyConnectNotifier notifier) {
        Log.i(TAG, "requestTapjoyConnect: " + appId);
        synchronized (TapjoyConnect.class) {
            if (instance == null) {
                instance = new TapjoyConnect();
            }
        }
        // Always reports success and ignores the context, secret key and flags; the real SDK asks
        // Tapjoy's servers and can call connectFail.
        new Handler(Looper.getMainLooper()).post(notifier::connectSuccess);
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
        earnedNotifier = notifier;
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
        viewNotifier = notifier;
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        // Never calls getUpdatePointsFailed, which the real SDK uses when its points request to
        // Tapjoy fails.
        mainHandler.post(() -> {
            int total;
            int newlyEarned;
            synchronized (TapjoyConnect.class) {
                total = balance;
                newlyEarned = earned;
                earned = 0;
            }
            notifier.getUpdatePoints(CURRENCY, total);
            if (newlyEarned > 0 && earnedNotifier != null) {
                earnedNotifier.earnedTapPoints(newlyEarned);
            }
        });
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        mainHandler.post(() -> {
            int total;
            synchronized (TapjoyConnect.class) {
                if (amount > balance) {
                    total = -1;
                } else {
                    balance -= amount;
                    total = balance;
                }
            }
            if (total < 0) {
                notifier.getSpendPointsResponseFailed("Balance too low to spend " + amount + " " + CURRENCY);
            } else {
                notifier.getSpendPointsResponse(CURRENCY, total);
            }
        });
    }

    /** The offer wall opens, and the player leaves it at once. */
    public void showOffers(TapjoyOffersNotifier notifier) {
        Log.i(TAG, "showOffers");
        mainHandler.post(() -> {
            notifier.getOffersResponse();
            TapjoyViewNotifier view = viewNotifier;
            if (view != null) {
                view.viewWillOpen(OFFER_WALL_VIEW);
                view.viewDidOpen(OFFER_WALL_VIEW);
                view.viewWillClose(OFFER_WALL_VIEW);
                view.viewDidClose(OFFER_WALL_VIEW);
            }
        });
    }

    public void appPause() {
        Log.i(TAG, "appPause");
    }

    public void appResume() {
        Log.i(TAG, "appResume");
    }

    public void sendShutDownEvent() {
        Log.i(TAG, "sendShutDownEvent");
    }
}
