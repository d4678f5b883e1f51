package engine;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for AndroidAdSettings' natives: answers a test may set, false and empty unless set. */
@Implements(com.ixvotix.core.AndroidAdSettings.class)
public class ShadowAndroidAdSettings {
    @Implementation
    protected boolean nativeIsConsentGiven() {
        Engine.record("nativeIsConsentGiven");
        return Engine.answerFor("nativeIsConsentGiven", false);
    }

    @Implementation
    protected Map<String, String> nativeGetTargetParameters() {
        Engine.record("nativeGetTargetParameters");
        return Engine.answerFor("nativeGetTargetParameters", new HashMap<String, String>());
    }

    @Implementation
    protected boolean nativeIsCoppaRestricted() {
        Engine.record("nativeIsCoppaRestricted");
        return Engine.answerFor("nativeIsCoppaRestricted", false);
    }

    @Implementation
    protected boolean nativeIsLocationAllowed() {
        Engine.record("nativeIsLocationAllowed");
        return Engine.answerFor("nativeIsLocationAllowed", false);
    }
}
