/*
 * Exercises the IronSource integration: the initializer behind its delayed-init gate, segment and
 * consent handling, the interstitial and rewarded video providers and handles, request timeouts,
 * and the ad sources. SDK calls are observed as log lines under the tag "IronSource", read through
 * sdk(), while engine callbacks are read from Engine's recorded calls. Each test starts with a
 * fresh Engine record, a new GameScreen and a cleared initializer singleton, and most start the
 * SDK through started() before they act. The methods run in name order, for the reason given on
 * the class.
 */
package com.ixvotix.supersonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.adsource.SupersonicInterstitialAdSource;
import com.ixvotix.supersonic.adsource.SupersonicVideoAdSource;
import com.ixvotix.supersonic.interstitial.SupersonicInterstitial;
import com.ixvotix.supersonic.interstitial.SupersonicInterstitialProvider;
import com.ixvotix.supersonic.interstitial.SupersonicVideo;
import com.ixvotix.supersonic.interstitial.SupersonicVideoProvider;
import com.platform.core.ServiceRegistry;
import com.zaldelix.ctr.GameScreen;
import com.zf.ZPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;

/**
 * IronSource's stand-in holds one interstitial and one rewarded video listener for the process,
 * as the SDK does: the wrappers install theirs once, so the ad sources, which replace them, come
 * last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SupersonicTest {
    private GameScreen screen;
    private ZAdContext context;

    @Before
    public void setUp() throws InterruptedException {
        Engine.reset();
        screen = new GameScreen();
        context = ServiceRegistry.getInstance().get(ZAdContext.class);
        // Polls for at most 100 × 20 ms, about 2 s, for the advertising ID, which test a later
        // expects as the default user ID.
        for (int i = 0; i < 100 && context.getAdvertisingId() == null; i++) {
            Thread.sleep(20);
        }
        // Clearing the private singleton makes the next initialize() start from nothing, as if the
        // process were new.
        ReflectionHelpers.setStaticField(SupersonicInitializer.class, "s_instance", null);
    }

    @After
    public void tearDown() {
        GameScreen.closeAll();
    }

    /**
     * Returns the IronSource log messages that begin with prefix, in logging order; the assertions
     * read them as "call: argument", for example "setConsent: true".
     */
    private static List<String> sdk(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IronSource")) {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private void await(String sdkPrefix, int count) throws InterruptedException {
        // Up to 250 rounds of idling the main looper and sleeping 20 ms, about 5 s in all; the
        // count must then match exactly, so extra SDK calls fail as well as missing ones.
        for (int i = 0; i < 250 && sdk(sdkPrefix).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, sdk(sdkPrefix).size());
    }

    private void started() throws InterruptedException {
        new AndroidAdSettings();
        // No AndroidDelayedInit is alive here, and test b shows that initialize then reaches the
        // SDK's init without waiting for a gate.
        SupersonicInitializer.initialize();
        await("init:", 1);
        screen.settle();
        // Clears the engine calls made during start-up, so reports() shows only what the test does
        // afterwards.
        Engine.reset();
    }

    /** An interstitial handle, as its provider hands one to the engine. */
    private SupersonicInterstitial interstitial() {
        // Built directly through reflection, without a provider request, so a test can show a
        // handle that was never requested.
        return ReflectionHelpers.callConstructor(SupersonicInterstitial.class,
                ReflectionHelpers.ClassParameter.from(ZAdContext.class, context));
    }

    private List<String> reports() {
        // Engine call names in the order they were made.
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            names.add(call.name);
        }
        return names;
    }

    @Test
    public void a_initializeStartsIronSourceOnceBehindTheGateWithConsentAndLifecycle() throws InterruptedException {
        // Called before any AndroidAdSettings exists, so no consent call may reach the SDK.
        SupersonicInitializer.initialize();
        assertEquals(0, sdk("setConsent").size());

        AndroidAdSettings settings = new AndroidAdSettings();
        Engine.answer("nativeIsConsentGiven", true);
        AndroidDelayedInit gate = new AndroidDelayedInit();
        // With the engine refusing init, two initialize() calls must send consent once and must
        // not call init.
        Engine.answer("nativeCanInit", false);
        SupersonicInitializer.initialize();
        SupersonicInitializer.initialize();
        assertEquals(List.of("setConsent: true"), sdk("setConsent"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SupersonicInitializer.isInitialized());
        assertEquals(0, sdk("init:").size());

        Engine.answer("nativeCanInit", true);
        // Once nativeCanInit answers true, the gate's notification starts init exactly once, and
        // the user ID defaults to the advertising ID.
        gate.notifyTryInit();
        await("init:", 1);
        assertTrue(SupersonicInitializer.isInitialized());
        assertEquals(List.of("setUserId: " + context.getAdvertisingId()), sdk("setUserId"));
        // A repeated notification after init must not call init a second time.
        gate.notifyTryInit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sdk("init:").size());
        gate.cleanup();

        Engine.answer("nativeIsConsentGiven", false);
        // A consent change after init is sent to the SDK again, this time as false.
        settings.notifyGdprConsentStatusChanged();
        await("setConsent", 2);
        assertEquals("setConsent: false", sdk("setConsent").get(1));

        // Each lifecycle step is forwarded to the SDK exactly once.
        screen.controller.pause().resume();
        assertEquals(1, sdk("onPause").size());
        assertEquals(1, sdk("onResume").size());
    }

    @Test
    public void b_aUserIdSetFirstAndTheSegmentDefinitionFromPreferences() throws InterruptedException {
        // The expected segment shows the mapping: gender 1 becomes female, creation_date
        // 1500000000 in seconds becomes ucd 1500000000000 in milliseconds, iaps 4 becomes iapt
        // 4.0, custom level becomes custom_level, and the unknown array is dropped.
        ZPreferences.instance.setStringforKey("ironsource::segment_definition", "{\"name\":\"whales\",\"age\":30,"
                + "\"gender\":1,\"paying\":true,\"iaps\":4,\"creation_date\":1500000000,"
                + "\"custom\":{\"level\":\"12\"},\"unknown\":[1,2]}", true);
        new AndroidAdSettings();
        AndroidDelayedInit gate = new AndroidDelayedInit();
        Engine.answer("nativeCanInit", false);
        SupersonicInitializer.initialize();
        // Set before the gate opens, this ID must be the only setUserId the SDK sees, in place of
        // the advertising ID.
        SupersonicInitializer.setUserId("player-7");
        Engine.answer("nativeCanInit", true);
        gate.notifyTryInit();
        await("init:", 1);
        assertEquals(List.of("setUserId: player-7"), sdk("setUserId"));
        assertEquals(List.of("setSegment: {age=30, custom_level=12, gender=female, iapt=4.0, name=whales, "
                + "paying=true, ucd=1500000000000}"), sdk("setSegment"));
        gate.cleanup();

        // The gate was cleaned up above, so after clearing the singleton initialize() reaches init
        // directly.
        ReflectionHelpers.setStaticField(SupersonicInitializer.class, "s_instance", null);
        // Truncated JSON: the test expects the fields read before the break, age 12 and gender 0
        // as male, to still reach setSegment.
        ZPreferences.instance.setStringforKey("ironsource::segment_definition", "{\"gender\":0,\"age\":12,", true);
        SupersonicInitializer.initialize();
        await("init:", 2);
        assertEquals("setSegment: {age=12, gender=male}", sdk("setSegment").get(1));

        ReflectionHelpers.setStaticField(SupersonicInitializer.class, "s_instance", null);
        // A fractional iaps value is dropped while age is kept.
        ZPreferences.instance.setStringforKey("ironsource::segment_definition", "{\"age\":12,\"iaps\":1.5}", true);
        SupersonicInitializer.initialize();
        await("init:", 3);
        assertEquals("setSegment: {age=12}", sdk("setSegment").get(2));
    }

    @Test
    public void c_anInterstitialThroughItsProvider() throws InterruptedException {
        started();
        SupersonicInterstitialProvider provider = SupersonicInterstitialProvider.create();
        // Two requests queued together on the game thread must yield a single success report.
        screen.onGameThread(() -> {
            provider.request();
            provider.request();
        });
        screen.settle();
        assertEquals(List.of("interstitialRequestSucceeded"), reports());
        SupersonicInterstitial ad = (SupersonicInterstitial) Engine.last("interstitialRequestSucceeded").arg(0);

        Engine.reset();
        // Show returns true, and the close report carries true as its first argument; a second
        // show of the same handle returns false.
        assertTrue(ReflectionHelpers.callInstanceMethod(ad, "show"));
        screen.settle();
        assertEquals(List.of("interstitialWillBeShown", "interstitialWasClosed"), reports());
        assertEquals(true, Engine.last("interstitialWasClosed").arg(0));
        assertFalse(ReflectionHelpers.callInstanceMethod(ad, "show"));

        Engine.reset();
        provider.request();
        // A request cancelled before it is served is reported as failed, not as succeeded.
        provider.cancel();
        screen.settle();
        assertEquals(List.of("interstitialRequestFailed"), reports());

        Engine.reset();
        SupersonicInterstitial first = interstitial();
        SupersonicInterstitial second = interstitial();
        // While the first handle is showing, the second show still returns true, yet the test
        // expects one error and only one close in all.
        assertTrue(ReflectionHelpers.callInstanceMethod(first, "show"));
        provider.request();
        assertTrue(ReflectionHelpers.callInstanceMethod(second, "show"));
        screen.settle();
        assertEquals(1, Engine.calls("interstitialError").size());
        assertEquals(1, Engine.calls("interstitialWasClosed").size());

        Engine.reset();
        // The same pair of shows run back to back on the game thread must also give one error and
        // one close.
        screen.onGameThread(() -> {
            ReflectionHelpers.callInstanceMethod(first, "show");
            ReflectionHelpers.callInstanceMethod(second, "show");
        });
        screen.settle();
        assertEquals(1, Engine.calls("interstitialError").size());
        assertEquals(1, Engine.calls("interstitialWasClosed").size());
    }

    @Test
    public void d_aRewardedVideoThroughItsProvider() throws InterruptedException {
        started();
        SupersonicVideoProvider provider = SupersonicVideoProvider.create();
        // Two queued requests must yield one videoRequestSucceeded.
        screen.onGameThread(() -> {
            provider.request();
            provider.request();
        });
        screen.settle();
        assertEquals(List.of("videoRequestSucceeded"), reports());
        SupersonicVideo video = (SupersonicVideo) Engine.last("videoRequestSucceeded").arg(0);

        Engine.reset();
        assertTrue(ReflectionHelpers.callInstanceMethod(video, "show"));
        screen.settle();
        assertEquals(List.of("videoWillBeShown", "videoWasClosed"), reports());

        Engine.reset();
        screen.onGameThread(() -> {
            provider.request();
            provider.cancel();
        });
        screen.settle();
        assertEquals(List.of("videoRequestFailed"), reports());

        Engine.reset();
        // A second show of the same video in the same game-thread task is reported as videoError,
        // with a single close.
        screen.onGameThread(() -> {
            ReflectionHelpers.callInstanceMethod(video, "show");
            ReflectionHelpers.callInstanceMethod(video, "show");
        });
        screen.settle();
        assertEquals(1, Engine.calls("videoError").size());
        assertEquals(1, Engine.calls("videoWasClosed").size());

        SupersonicVideoWrapper wrapper = SupersonicVideoWrapper.getInstance();
        // The listener the wrapper installed in the IronSource class's static field, fired
        // directly here to simulate availability changes.
        RewardedVideoListener sdkListener = ReflectionHelpers.getStaticField(IronSource.class, "rewardedVideoListener");
        List<Boolean> readyWhenServed = new ArrayList<>();
        SupersonicRequestListener requester = new SupersonicRequestListener() {
            @Override public void onInterstitialRequestSucceeded() { readyWhenServed.add(wrapper.isReady()); }
            @Override public void onInterstitialRequestFailed(IronSourceError error) { }
        };
        // The request is made while no video is available and is served when availability turns
        // true; the wrapper must already report ready inside that success callback, so its ready
        // state is updated before requesters are told.
        screen.onGameThread(() -> {
            sdkListener.onRewardedVideoAvailabilityChanged(false);
            wrapper.requestInterstitial(requester);
            sdkListener.onRewardedVideoAvailabilityChanged(true);
        });
        assertEquals(List.of(true), readyWhenServed);
    }

    @Test
    public void e_aRequestThatTakesTooLongFailsOnce() throws InterruptedException {
        started();
        SupersonicInterstitial ad = interstitial();
        // Both handles are shown and settled before the providers are created and their requests
        // are timed.
        ReflectionHelpers.callInstanceMethod(ad, "show");
        SupersonicVideo video = ReflectionHelpers.callConstructor(SupersonicVideo.class,
                ReflectionHelpers.ClassParameter.from(ZAdContext.class, context));
        ReflectionHelpers.callInstanceMethod(video, "show");
        screen.settle();
        SupersonicInterstitialProvider interstitials = SupersonicInterstitialProvider.create();
        SupersonicVideoProvider videos = SupersonicVideoProvider.create();
        ReflectionHelpers.callInstanceMethod(video, "show");
        // Lets the work queued by the last show finish before Engine.reset, so its reports are
        // cleared rather than counted.
        screen.onGameThread(() -> { });
        Engine.reset();
        interstitials.request();
        videos.request();
        // 12.5 s outlasts the request timeout the test expects; each request must have failed by
        // then, and the settle that follows must not add a second failure.
        Thread.sleep(12500);
        screen.onGameThread(() -> { });
        assertEquals(List.of("interstitialRequestFailed", "videoRequestFailed"), reports());
        screen.settle();
        assertEquals(1, Engine.calls("interstitialRequestFailed").size());
        assertEquals(1, Engine.calls("videoRequestFailed").size());
    }

    @Test
    public void e_bAServedRequestsTimeoutSparesTheListenersNextRequest() throws InterruptedException {
        started();
        SupersonicInterstitial ad = interstitial();
        ReflectionHelpers.callInstanceMethod(ad, "show");
        screen.settle();
        SupersonicInterstitialProvider provider = SupersonicInterstitialProvider.create();
        // Marks the start of the first request, whose timeout window this test measures.
        long firstRequest = System.nanoTime();
        provider.request();
        screen.settle();
        // Shows the ad served by the first request, so the second request needs a fresh ad.
        ReflectionHelpers.callInstanceMethod(ad, "show");
        screen.settle();
        Thread.sleep(3000);
        Engine.reset();
        provider.request();
        // Sleeps until 12.5 s after the first request: past the first request's timeout but not
        // the second's, which began about 3 s later. The second must be reported as succeeded, so
        // the old timeout must not fail it.
        Thread.sleep(12500 - (System.nanoTime() - firstRequest) / 1000000);
        screen.settle();
        assertEquals(List.of("interstitialRequestSucceeded"), reports());
    }

    @Test
    public void f_adSourcesCacheShowAndReportToTheirDelegate() throws InterruptedException {
        started();
        SupersonicInterstitialAdSource interstitial = ReflectionHelpers.callConstructor(SupersonicInterstitialAdSource.class);
        interstitial.setDelegate(77L);
        // The delegate 77 is passed back as the first argument of each adSource report, with true
        // as the close flag.
        interstitial.cache();
        screen.settle();
        assertTrue(interstitial.isReady());
        interstitial.show();
        screen.settle();
        assertEquals(List.of("adSourceWillBeShown", "adSourceWasClosed"), reports());
        assertEquals(List.of(77L, true), Engine.last("adSourceWasClosed").args);
        interstitial.setPlacement("level_end");
        interstitial.cache();
        interstitial.show();
        screen.settle();
        // The placement set before this show appears in the second showInterstitial call.
        assertEquals("showInterstitial: level_end", sdk("showInterstitial").get(1));
        // Showing again without a new cache reports adSourceError with the delegate alone.
        interstitial.show();
        screen.settle();
        assertEquals(List.of(77L), Engine.last("adSourceError").args);
        interstitial.dealloc();

        Engine.reset();
        SupersonicVideoAdSource video = ReflectionHelpers.callConstructor(SupersonicVideoAdSource.class);
        video.setDelegate(88L);
        video.isReady();
        assertTrue(video.isReady());
        video.setPlacement("");
        video.show();
        screen.settle();
        assertEquals(List.of("adSourceWillBeShown", "adSourceWasClosed"), reports());
        assertEquals(List.of(88L, true), Engine.last("adSourceWasClosed").args);
        video.setPlacement("bonus");
        video.show();
        screen.settle();
        // The placement given before this show appears in the second showRewardedVideo call.
        assertEquals("showRewardedVideo: bonus", sdk("showRewardedVideo").get(1));
        video.dealloc();
    }
}
