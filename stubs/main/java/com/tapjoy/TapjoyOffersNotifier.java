package com.tapjoy;

/** Stand-in for Tapjoy's TapjoyOffersNotifier, called on the main thread. */
public interface TapjoyOffersNotifier {
    void getOffersResponse();

    void getOffersResponseFailed(String error);
}
