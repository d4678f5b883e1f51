package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the Play Games natives: the accessor's sign-in result and the cloud storage's. */
public class ShadowPlayGames {
    @Implements(com.zf3.googleplayservices.PlayGamesAccessPointAccessor.class)
    public static class ShadowAccessor {
        @Implementation
        protected void onSignInCompleted(long nativeHandle, boolean succeeded) {
            Engine.record("onSignInCompleted", nativeHandle, succeeded);
        }
    }

    @Implements(com.zf3.cloud.GoogleSaveGamesBridge.class)
    public static class ShadowBridge {
        @Implementation
        protected static void onBool(long nativeVisitor, String key, boolean value) { Engine.record("onBool", key, value); }

        @Implementation
        protected static void onDouble(long nativeVisitor, String key, double value) { Engine.record("onDouble", key, value); }

        @Implementation
        protected static void onFloat(long nativeVisitor, String key, float value) { Engine.record("onFloat", key, value); }

        @Implementation
        protected static void onInt(long nativeVisitor, String key, int value) { Engine.record("onInt", key, value); }

        @Implementation
        protected static void onLong(long nativeVisitor, String key, long value) { Engine.record("onLong", key, value); }

        @Implementation
        protected static void onReady(long nativeHandle) { Engine.record("onReady", nativeHandle); }

        @Implementation
        protected static void onString(long nativeVisitor, String key, String value) { Engine.record("onString", key, value); }
    }
}
