package com.ixvotix.supersonic;

/**
 * Event with no payload: the native side asks for another try at starting the SDK.
 */
public class TryInitSupersonicSdk {
}
