package com.tapjoy;

/** Stand-in for Tapjoy's TapjoyViewNotifier, called on the main thread. */
public interface TapjoyViewNotifier {
    void viewWillClose(int viewType);

    void viewDidClose(int viewType);

    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);
}
