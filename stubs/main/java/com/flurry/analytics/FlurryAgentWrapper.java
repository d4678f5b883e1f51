package com.flurry.analytics;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Stand-in for Flurry's mediation wrapper: init starts the stand-in agent with the API key.
 */
public final class FlurryAgentWrapper {
    private static final FlurryAgentWrapper instance = new FlurryAgentWrapper();

    private FlurryAgentWrapper() {
    }

    public static FlurryAgentWrapper getInstance() {
        return instance;
    }

    public void init(Activity activity, String apiKey, boolean logEnabled, String origin, String originVersion) {
        FlurryAgent.init(activity.getApplicationContext(), apiKey);
    }
}
