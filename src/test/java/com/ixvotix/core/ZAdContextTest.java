/*
 * Robolectric tests of ZAdContext as a GameScreen sets it up. They cover startup clearing the ad
 * cache and learning the advertising id, facts about the app and device, settings answered through
 * Engine.answer, location gating, and the consent event. Each test starts from Engine.reset and a
 * new GameScreen, and tearDown closes all screens.
 */
package com.ixvotix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import com.platform.core.ServiceRegistry;
import com.zaldelix.ctr.GameScreen;
import com.zf3.threads.ThreadManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import engine.Engine;

/**
 * The qualifiers fix a 360dp-wide screen at xxhdpi, which the width assertion relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ZAdContextTest {
    /**
     * Filled by the two subscribers below, whichever bus delivers to this object.
     */
    private final List<Object> events = new ArrayList<>();
    private GameScreen screen;
    private ZAdContext context;

    @Subscribe
    public void on(AdvertisingId.Updated event) {
        events.add(event);
    }

    @Subscribe
    public void on(GdprConsentStatusChanged event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // A stale file planted before the screen starts, so a test can check that startup removes
        // the ads_cache directory.
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ads_cache/old.ad");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        screen = new GameScreen();
        context = ServiceRegistry.getInstance().get(ZAdContext.class);
    }

    @After
    public void tearDown() {
        GameScreen.closeAll();
    }

    @Test
    public void startsWithTheProgramEmptiesTheCacheAndLearnsTheAdvertisingId() throws InterruptedException {
        assertNotNull(context);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ads_cache").exists());
        // Polls up to 100 times at 20 ms, about two seconds, because the id arrives from the ad
        // thread.
        for (int i = 0; i < 100 && context.getAdvertisingId() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(context.getAdvertisingId());

        context.getAdEventBus().register(this);
        // A second lookup must post exactly one Updated on the ad bus and find the same id.
        AdvertisingId again = new AdvertisingId(context);
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, events.size());
        assertEquals(context.getAdvertisingId(), again.get());
    }

    @Test
    public void describesTheAppAndTheDevice() {
        assertEquals("1.13.0", context.getAppVersion());
        assertEquals(360, context.getScreenWidthInDip());
        assertEquals(ZAdContext.Orientation.Landscape, context.getPreferredDeviceOrientation());
        assertTrue(context.hasInternetConnection());
        // hasInternetConnection is read live: clearing the active network changes the next answer.
        ConnectivityManager cm = (ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(context.hasInternetConnection());

        DisplayMetrics metrics = screen.activity.getResources().getDisplayMetrics();
        // Three metric sets pin the tablet boundary: 599 px wide is not a tablet even at 4000 px
        // tall, 600 by 1000 px at 200 dpi is not one, and the same pixels at 150 dpi are.
        metrics.widthPixels = 599;
        metrics.heightPixels = 4000;
        metrics.xdpi = metrics.ydpi = 100;
        assertFalse(context.isTablet());
        metrics.widthPixels = 600;
        metrics.heightPixels = 1000;
        metrics.xdpi = metrics.ydpi = 200;
        assertFalse(context.isTablet());
        metrics.xdpi = metrics.ydpi = 150;
        assertTrue(context.isTablet());
    }

    @Test
    public void targetParametersDirectlyThroughTheGameThreadOrEmpty() {
        // With no AndroidAdSettings registered yet, the parameters come back empty.
        assertTrue(context.getTargetParameters().isEmpty());
        new AndroidAdSettings();
        Engine.answer("nativeGetTargetParameters", Collections.singletonMap("age", "12"));
        assertEquals("12", context.getTargetParameters().get("age"));
        Map<String, String> onGameThread = context.getTargetParametersOnGlThread();
        assertEquals("12", onGameThread.get("age"));
        // Engine.last records the calling thread, which shows the GlThread variant really crossed
        // to the GL thread.
        assertTrue(Engine.last("nativeGetTargetParameters").thread.startsWith("GLThread"));

        // With the ThreadManager unregistered, the GL-thread call is expected to wait at least 2.9
        // seconds and then return an empty map.
        ServiceRegistry.getInstance().registerWithClass(ThreadManager.class, null);
        long started = System.currentTimeMillis();
        assertTrue(context.getTargetParametersOnGlThread().isEmpty());
        assertTrue(System.currentTimeMillis() - started >= 2900);
    }

    @Test
    public void coppaLocationAndGeolocationFollowSettingsAndPermissions() {
        // With no settings registered, COPPA restriction defaults to true and location to false; a
        // registered settings object with no answer gives false.
        assertTrue(context.isCoppaRestricted());
        assertFalse(context.isLocationAllowed());
        new AndroidAdSettings();
        assertFalse(context.isCoppaRestricted());
        Engine.answer("nativeIsCoppaRestricted", true);
        assertTrue(context.isCoppaRestricted());

        Engine.answer("nativeIsLocationAllowed", true);
        // The engine's yes alone is not enough: location also needs the coarse location
        // permission, and without either the last known location comes back null.
        assertFalse(context.isLocationAllowed());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5);
        LocationManager locations = (LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        assertNull(context.getCurrentGeoLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(context.isLocationAllowed());
        assertEquals(52.5, context.getCurrentGeoLocation().getLatitude(), 0);
        Engine.answer("nativeIsLocationAllowed", false);
        assertNull(context.getCurrentGeoLocation());
    }

    @Test
    public void theConsentNoticeReachesTheBus() {
        // Registered on the default EventBus to show that notifyGdprConsentStatusChanged reaches
        // it; it is unregistered in finally so later tests start without it.
        EventBus.getDefault().register(this);
        try {
            new AndroidAdSettings().notifyGdprConsentStatusChanged();
            assertEquals(1, events.size());
            assertTrue(events.get(0) instanceof GdprConsentStatusChanged);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
