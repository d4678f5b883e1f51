package com.tapjoy;

/** Stand-in for Tapjoy's TapjoyConnectNotifier, called on the main thread. */
public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}
