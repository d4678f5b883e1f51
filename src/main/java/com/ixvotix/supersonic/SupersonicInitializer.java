/*
 * Starts the IronSource SDK at most once per initializer instance, and only when an ad context, an
 * activity and an id are all present and, if an AndroidDelayedInit is registered, its native check
 * allows it. initialize() creates the single instance. Its constructor sets GDPR consent and debug
 * logging, subscribes to the ad event bus and the service event bus, and makes a first attempt if
 * an advertising id is already known. tryToInitSuperSonic is called again from setUserId, from
 * advertising id updates and from TryInitSupersonicSdk events. The first call that passes every
 * check sets m_initializationStarted and runs the user id, segment and SDK init on a new
 * background thread. Later consent changes and activity pause and resume are passed on to the SDK.
 */
package com.ixvotix.supersonic;

import android.app.Activity;
import android.util.JsonReader;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ixvotix.core.AdvertisingId;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.GdprConsentStatusChanged;
import com.ixvotix.core.ZAdContext;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;
import com.zf.ZPreferences;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SupersonicInitializer {
    private static final String TAG = "SupersonicInitializer";
    /**
     * Set only by initialize() and never cleared in this class; isInitialized and setUserId both
     * go through it.
     */
    private static SupersonicInitializer s_instance;

    /**
     * Preferences key whose string value is the JSON object parsed by setupSegmentDefinition.
     */
    private static final String SegmentDefinitionKey = "ironsource::segment_definition";

    /**
     * Set true only inside tryToInitSuperSonic, just before the background init is queued, and
     * never reset, so later attempts return early.
     */
    private boolean m_initializationStarted;
    /**
     * Id given by setUserId; when non-null it is used instead of the advertising id.
     */
    private String m_userId;

    private SupersonicInitializer(ZAdContext context) {
        ZLog.info(TAG, "Initializing Supersonic module...");
        m_initializationStarted = false;

        Activity activity = ServiceRegistry.getInstance().getActivity();

        // Returning here skips consent and both bus subscriptions, so only setUserId can still
        // trigger an attempt for this instance.
        if(activity == null) {
            ZLog.error(TAG, "SupersonicInitializer: activity is not set.");
            return;
        }

        // Debug contexts forward SDK log lines to ZLog under tags prefixed with Supersonic_, and
        // validate the integration against the activity.
        if (context.isDebug()) {
            IronSource.setLogListener(new LogListener() {
                @Override
                public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel) {
                    ZLog.debug("Supersonic_" + ironSourceTag.toString(), message);
                }
            });

            IronSource.setAdaptersDebug(true);

            IntegrationHelper.validateIntegration(activity);
        }

        // Consent is set before any attempt, so the SDK starts with the current answer;
        // initialize() has already checked that AndroidAdSettings is registered.
        IronSource.setConsent(ServiceRegistry.getInstance().get(AndroidAdSettings.class).nativeIsConsentGiven());

        // Registered before the first attempt, so handlers for ad events are in place whether or
        // not an id is known yet.
        context.getAdEventBus().register(this);
        if (context.getAdvertisingId() != null) {
            tryToInitSuperSonic();
        }

        // The service registry bus is the one AndroidDelayedInit.notifyTryInit posts to, so
        // delayed-init retries arrive through it.
        ServiceRegistry.getInstance().getEventBus().register(this);
    }

    /**
     * A second call only logs a warning. If the ad context or AndroidAdSettings is missing,
     * s_instance stays null, so a later call can still create it.
     */
    public static synchronized void initialize() {
        if (null != s_instance) {
            ZLog.warningMessage(TAG, "Supersonic SDK is already initialized.");
            return;
        }

        ZAdContext context = ServiceRegistry.getInstance().get(ZAdContext.class);
        if (context == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        AndroidAdSettings nativeBridge = ServiceRegistry.getInstance().get(AndroidAdSettings.class);
        if (nativeBridge == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because native part is not ready.");
            return;
        }

        s_instance = new SupersonicInitializer(context);
    }

    /**
     * Reports that an attempt passed all checks and was queued, not that the SDK has finished its
     * own init.
     */
    public static synchronized boolean isInitialized() {
        return s_instance != null && s_instance.m_initializationStarted;
    }

    /**
     * Needs initialize() to have created the instance. The id only reaches the SDK if it is set
     * before an attempt succeeds; after that the retry returns early.
     */
    public static synchronized void setUserId(final String id) {
        s_instance.m_userId = id;
        s_instance.tryToInitSuperSonic();
    }

    /**
     * Reads an optional JSON object from preferences. Unknown keys are skipped; on a JSON error,
     * malformed text or a value of the wrong type, the fields read so far are kept and the segment
     * is still applied.
     */
    private static void setupSegmentDefinition() {
        final ZPreferences prefs = ZPreferences.instance;
        // A missing key sets no segment at all, while a malformed value still sets a segment with
        // whatever fields were read.
        if (!prefs.hasKey(SegmentDefinitionKey)) {
            ZLog.debug(TAG, "No segment definition found");
            return;
        }

        final String definition = prefs.getStringForKey(SegmentDefinitionKey);
        final JsonReader reader = new JsonReader(new StringReader(definition));
        final IronSourceSegment segment = new IronSourceSegment();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                final String jsonName = reader.nextName();
                if (jsonName.equals("name")) {
                    final String name = reader.nextString();
                    ZLog.debug(TAG, String.format("Segment definition setup: [name:%s]", name));
                    segment.setSegmentName(name);
                } else if (jsonName.equals("age")) {
                    final int age = reader.nextInt();
                    ZLog.debug(TAG, String.format("Segment definition setup: [age:%d]", age));
                    segment.setAge(age);
                } else if (jsonName.equals("gender")) {
                    final int gender = reader.nextInt();
                    ZLog.debug(TAG, String.format("Segment definition setup: [gender:%d]", gender));
                    // Any positive number maps to female, zero or a negative number to male; for
                    // example 1 gives female and 0 gives male.
                    segment.setGender(gender > 0 ? "female" : "male");
                } else if (jsonName.equals("paying")) {
                    final boolean isPaying = reader.nextBoolean();
                    ZLog.debug(TAG, String.format("Segment definition setup: [paying:%b]", isPaying));
                    segment.setIsPaying(isPaying);
                } else if (jsonName.equals("iaps")) {
                    final int iaps = reader.nextInt();
                    ZLog.debug(TAG, String.format("Segment definition setup: [iaps:%d]", iaps));
                    segment.setIAPTotal(iaps);
                } else if (jsonName.equals("creation_date")) {
                    // For example, a stored 1500000000 seconds becomes 1500000000000 milliseconds.
                    final long epoch = reader.nextLong();
                    ZLog.debug(TAG, String.format("Segment definition setup: [creation_date:%d]", epoch));
                    // IronSource setup requires miliseconds
                    segment.setUserCreationDate(epoch * 1000L);
                } else if (jsonName.equals("custom")) {
                    reader.beginObject();
                    while(reader.hasNext()) {
                        final String key = reader.nextName();
                        final String value = reader.nextString();
                        ZLog.debug(TAG, String.format("Segment definition setup: [%s:%s]", key, value));
                        // Each pair inside the custom object is passed on as a string key and
                        // value.
                        segment.setCustom(key, value);
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException | RuntimeException ex) {
            ZLog.error(TAG, String.format("Segment definition setup: JSON error(s) encountered: %s", ex.getMessage()));
        }
        IronSource.setSegment(segment);
    }

    /**
     * Synchronized, so two triggers, such as a main-thread event and setUserId, cannot both pass
     * the started check. Each failed check returns without changing state, so a later trigger can
     * try again.
     */
    private synchronized void tryToInitSuperSonic() {
        ZLog.debug(TAG, "Trying to initialize Supersonic SDK.");

        if (m_initializationStarted) {
            ZLog.debug(TAG, "Already initializing.");
            return;
        }

        ZAdContext context = ServiceRegistry.getInstance().get(ZAdContext.class);
        if (context == null) {
            ZLog.warningMessage(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        Activity activity = ServiceRegistry.getInstance().getActivity();
        if (activity == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }

        // With m_userId null and an advertising id known, the advertising id is used; after
        // setUserId the user id always wins.
        String id = m_userId != null ? m_userId : context.getAdvertisingId();
        if (id == null) {
            ZLog.warningMessage(TAG, "Can't initialize Supersonic - aAdvertising id is empty!");
            return;
        }

        // A registered helper can veto this attempt through its native check; its notifyTryInit
        // then triggers a retry through onTryInitSupersonicSdk.
        AndroidDelayedInit delayedInitHelper = ServiceRegistry.getInstance().get(AndroidDelayedInit.class);
        if (delayedInitHelper != null) {
            ZLog.debug(TAG, "Delayed initialisation enabled.");
            if (!delayedInitHelper.nativeCanInit()) {
                return;
            }
        } else {
            ZLog.debug(TAG, "Delayed initialisation disabled.");
        }

        // Set inside the lock and before the task is queued, so a trigger arriving while the
        // background init runs returns early.
        m_initializationStarted = true;

        // A new single-thread executor runs the SDK setup off the calling thread. The activity is
        // read again there, so it may not be the one checked above.
        Executors.newSingleThreadExecutor().execute(() -> {
            IronSource.setUserId(id);
            // Runs before IronSource.init, so the user id and segment are in place when the SDK
            // starts.
            setupSegmentDefinition();
            // A single init call enables the offerwall, interstitial and rewarded video units.
            IronSource.init(
                ServiceRegistry.getInstance().getActivity(),
                "IRONSOURCE_APP_KEY",
                IronSource.AD_UNIT.OFFERWALL,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO);

            ZLog.debug(TAG, "Supersonic SDK initialized.");
        });
    }

    /**
     * Runs on the main thread; a newly known advertising id lets an attempt that was waiting for
     * an id go ahead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertisingIdUpdated(AdvertisingId.Updated event){
        tryToInitSuperSonic();
    }

    /**
     * Delivered on a bus background thread; it passes the current consent answer to the SDK on
     * every change.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGdprConsentStatusChanged(GdprConsentStatusChanged event) {
        AndroidAdSettings nativeBridge = ServiceRegistry.getInstance().get(AndroidAdSettings.class);
        if (nativeBridge == null) {
            ZLog.error(TAG, "Couldn't set GDPR consent status: missing AndroidAdSettings.");
            return;
        }

        IronSource.setConsent(nativeBridge.nativeIsConsentGiven());
    }

    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        // Only the service registry bus subscription is removed; the ad event bus registration
        // made in the constructor is left as it is.
        ServiceRegistry.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onMainActivityPaused(GameActivityOnPauseCalled event) {
        // Pause and resume are passed to the SDK only while an activity is registered.
        Activity activity = ServiceRegistry.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        IronSource.onPause(activity);
    }

    @Subscribe
    public void onMainActivityResumed(GameActivityOnResumeCalled event) {
        Activity activity = ServiceRegistry.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        IronSource.onResume(activity);
    }

    /**
     * The retry path for delayed init, triggered by AndroidDelayedInit.notifyTryInit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTryInitSupersonicSdk(TryInitSupersonicSdk event) {
        tryToInitSuperSonic();
    }
}
