package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the Supersonic module's natives: records each report with its source. */
public class ShadowSupersonic {
    @Implements(com.ixvotix.supersonic.AndroidDelayedInit.class)
    public static class ShadowDelayedInit {
        @Implementation
        protected boolean nativeCanInit() {
            Engine.record("nativeCanInit");
            return Engine.answerFor("nativeCanInit", true);
        }
    }

    @Implements(com.ixvotix.supersonic.interstitial.SupersonicInterstitialProvider.class)
    public static class ShadowInterstitialProvider {
        @Implementation
        protected void notifyInterstitialRequestFailed() { Engine.record("interstitialRequestFailed"); }

        @Implementation
        protected void notifyInterstitialRequestSucceeded(com.ixvotix.supersonic.interstitial.SupersonicInterstitial ad) {
            Engine.record("interstitialRequestSucceeded", ad);
        }
    }

    @Implements(com.ixvotix.supersonic.interstitial.SupersonicVideoProvider.class)
    public static class ShadowVideoProvider {
        @Implementation
        protected void notifyInterstitialRequestFailed() { Engine.record("videoRequestFailed"); }

        @Implementation
        protected void notifyInterstitialRequestSucceeded(com.ixvotix.supersonic.interstitial.SupersonicVideo ad) {
            Engine.record("videoRequestSucceeded", ad);
        }
    }

    @Implements(com.ixvotix.supersonic.interstitial.SupersonicInterstitial.class)
    public static class ShadowInterstitial {
        @Implementation
        protected void notifyInterstitialError() { Engine.record("interstitialError"); }

        @Implementation
        protected void notifyInterstitialWasClosed(boolean rewarded) { Engine.record("interstitialWasClosed", rewarded); }

        @Implementation
        protected void notifyInterstitialWasPressed() { Engine.record("interstitialWasPressed"); }

        @Implementation
        protected void notifyInterstitialWillBeShown() { Engine.record("interstitialWillBeShown"); }
    }

    @Implements(com.ixvotix.supersonic.interstitial.SupersonicVideo.class)
    public static class ShadowVideo {
        @Implementation
        protected void notifyInterstitialError() { Engine.record("videoError"); }

        @Implementation
        protected void notifyInterstitialWasClosed(boolean rewarded) { Engine.record("videoWasClosed", rewarded); }

        @Implementation
        protected void notifyInterstitialWasPressed() { Engine.record("videoWasPressed"); }

        @Implementation
        protected void notifyInterstitialWillBeShown() { Engine.record("videoWillBeShown"); }
    }

    @Implements(com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource.class)
    public static class ShadowAdSource {
        @Implementation
        protected void onErrorNative(long delegate) { Engine.record("adSourceError", delegate); }

        @Implementation
        protected void onWasClosedNative(long delegate, boolean wasViewed) { Engine.record("adSourceWasClosed", delegate, wasViewed); }

        @Implementation
        protected void onWasPressedNative(long delegate) { Engine.record("adSourceWasPressed", delegate); }

        @Implementation
        protected void onWillBeShownNative(long delegate) { Engine.record("adSourceWillBeShown", delegate); }
    }
}
