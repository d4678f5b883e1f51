package com.tapjoy;

/** Stand-in for Tapjoy's TapjoySpendPointsNotifier, called on the main thread. */
public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
