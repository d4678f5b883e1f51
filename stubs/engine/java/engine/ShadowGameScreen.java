package engine;

import com.zaldelix.ctr.scorer.CtrScorer;
import com.zaldelix.zframework.ZJNIManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the game screen's natives: ZRenderer's and CtrView's. */
public class ShadowGameScreen {
    @Implements(com.zaldelix.zframework.ZRenderer.class)
    public static class ShadowZRenderer {
        @Implementation
        protected static void nativeResize(int width, int height) { Engine.record("nativeResize", width, height); }

        @Implementation
        protected static void nativeInit(ZJNIManager jniManager) { Engine.record("nativeInit", jniManager); }

        @Implementation
        protected boolean nativeBackPressed() {
            Engine.record("nativeBackPressed");
            return Engine.answerFor("nativeBackPressed", false);
        }

        @Implementation
        protected boolean nativeMenuPressed() {
            Engine.record("nativeMenuPressed");
            return Engine.answerFor("nativeMenuPressed", false);
        }

        @Implementation
        protected static void nativeDestroy() { Engine.record("nativeDestroy"); }

        @Implementation
        protected static void nativeTick(float dt) { Engine.record("nativeTick", dt); }

        @Implementation
        protected static void nativeRender() { Engine.record("nativeRender"); }

        @Implementation
        protected void nativePassTouch(float x, float y, int fingerId, int type) {
            Engine.record("nativePassTouch", x, y, fingerId, type);
        }

        @Implementation
        protected void nativeDrawFps(int fps) { Engine.record("nativeDrawFps", fps); }

        @Implementation
        protected static void nativePause() { Engine.record("nativePause"); }

        @Implementation
        protected static void nativeResume() { Engine.record("nativeResume"); }

        @Implementation
        protected static void nativeSurfaceCreated() { Engine.record("nativeSurfaceCreated"); }

        @Implementation
        protected void nativePlaybackFinished() { Engine.record("nativePlaybackFinished"); }
    }

    @Implements(com.zaldelix.ctr.CtrView.class)
    public static class ShadowCtrView extends org.robolectric.shadows.ShadowGLSurfaceView {
        @Implementation
        protected void nativeInitScorer(CtrScorer scorer) { Engine.record("nativeInitScorer", scorer); }
    }
}
