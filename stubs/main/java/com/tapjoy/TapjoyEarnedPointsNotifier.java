package com.tapjoy;

/** Stand-in for Tapjoy's TapjoyEarnedPointsNotifier, called on the main thread. */
public interface TapjoyEarnedPointsNotifier {
    void earnedTapPoints(int amount);
}
