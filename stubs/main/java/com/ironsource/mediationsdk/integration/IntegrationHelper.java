package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

/** Stand-in for IronSource's integration check: the stand-in SDK needs nothing more, and says so. */
public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        // Only logs one line; IronSource's helper checks the app's adapters and setup and logs
        // what it finds.
        Log.i("IronSource", "Integration of " + activity.getPackageName() + ": stand-in SDK, nothing to verify");
    }
}
