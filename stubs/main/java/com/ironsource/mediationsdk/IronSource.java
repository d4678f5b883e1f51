package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;

/**
 * Stand-in for the IronSource mediation SDK (an ad service, not served). It writes what the app
 * sets to the log under "IronSource". After init a load fills one stand-in interstitial, and the
 * rewarded video fills by itself; a show plays the ad through the listener's callbacks. Before
 * init a load or show fails through the listener. Callbacks arrive on the main thread.
 */
public final class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        OFFERWALL
    }

    private static final String TAG = "IronSource";
    private static final int NOT_INITIALIZED = 508;
    private static final int NO_ADS_TO_SHOW = 509;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static LogListener logListener;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static boolean initialized = false;
    private static boolean videoUnit = false;
    private static boolean interstitialReady = false;
    private static boolean videoAvailable = false;

    private IronSource() {
    }

    private static void log(String message) {
        Log.i(TAG, message);
        LogListener listener = logListener;
        if (listener != null) {
            listener.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
        }
    }

    private static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static synchronized void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        log("init: appKey=" + appKey + ", adUnits=" + Arrays.toString(adUnits));
        initialized = true;
        videoUnit = Arrays.asList(adUnits).contains(AD_UNIT.REWARDED_VIDEO);
        if (videoUnit) {
            fillVideo();
        }
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setAdaptersDebug(boolean enabled) {
        log("setAdaptersDebug: " + enabled);
    }

    public static void setConsent(boolean consent) {
        log("setConsent: " + consent);
    }

    public static void setUserId(String userId) {
        log("setUserId: " + userId);
    }

    public static void setSegment(IronSourceSegment segment) {
        log("setSegment: " + segment);
    }

    public static void onPause(Activity activity) {
        log("onPause");
    }

    public static void onResume(Activity activity) {
        log("onResume");
    }

    // Interstitial

    public static synchronized void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static synchronized boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static synchronized void loadInterstitial() {
        log("loadInterstitial");
        final boolean fills = initialized;
        interstitialReady = interstitialReady || fills;
        post(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener == null) {
                return;
            }
            if (fills) {
                listener.onInterstitialAdReady();
            } else {
                listener.onInterstitialAdLoadFailed(new IronSourceError(NOT_INITIALIZED, "Init was not called"));
            }
        });
    }

    public static void showInterstitial() {
        showInterstitial("DefaultInterstitial");
    }

    public static synchronized void showInterstitial(String placement) {
        log("showInterstitial: " + placement);
        final boolean shows = interstitialReady;
        interstitialReady = false;
        post(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener == null) {
                return;
            }
            if (!shows) {
                listener.onInterstitialAdShowFailed(new IronSourceError(NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        });
    }

    // Rewarded video

    public static synchronized void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static synchronized boolean isRewardedVideoAvailable() {
        return videoAvailable;
    }

    private static void fillVideo() {
        post(() -> {
            RewardedVideoListener listener;
            synchronized (IronSource.class) {
                videoAvailable = true;
                listener = rewardedVideoListener;
            }
            if (listener != null) {
                listener.onRewardedVideoAvailabilityChanged(true);
            }
        });
    }

    public static void showRewardedVideo() {
        showRewardedVideo("DefaultRewardedVideo");
    }

    public static synchronized void showRewardedVideo(String placementName) {
        log("showRewardedVideo: " + placementName);
        final boolean shows = videoAvailable;
        videoAvailable = false;
        post(() -> {
            RewardedVideoListener listener = rewardedVideoListener;
            if (listener == null) {
                return;
            }
            if (!shows) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            Placement placement = new Placement(placementName);
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(placement);
            listener.onRewardedVideoAdClosed();
            listener.onRewardedVideoAvailabilityChanged(false);
        });
        if (shows) {
            fillVideo();
        }
    }
}
