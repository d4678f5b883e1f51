/*
 * Registers itself in the service registry so the initializer consults nativeCanInit before
 * starting the SDK; notifyTryInit posts the event that makes the initializer try again, and
 * cleanup registers null under its class.
 */
package com.ixvotix.supersonic;

import com.platform.core.ServiceRegistry;

public class AndroidDelayedInit {
    public AndroidDelayedInit() {
        ServiceRegistry.getInstance().registerInstance(this);
    }

    public void cleanup() {
        ServiceRegistry.getInstance().registerWithClass(AndroidDelayedInit.class, null);
    }

    public void notifyTryInit() {
        ServiceRegistry.getInstance().getEventBus().post(new TryInitSupersonicSdk());
    }

    public native boolean nativeCanInit();
}
