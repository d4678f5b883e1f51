package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent (served only as an AAR whose work is sending to Flurry's
 * servers): it writes each event to the log under the tag "FlurryAgent" instead of sending it.
 * Events logged before init are dropped.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static volatile String apiKey;

    private FlurryAgent() {
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        if (apiKey == null) {
            Log.w(TAG, "Not initialized, event dropped: " + eventName);
            return;
        }
        Log.i(TAG, "Event: " + eventName + " " + parameters);
    }
}
