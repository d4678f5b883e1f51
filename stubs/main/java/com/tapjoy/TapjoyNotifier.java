package com.tapjoy;

/** Stand-in for Tapjoy's TapjoyNotifier, called on the main thread. */
public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
