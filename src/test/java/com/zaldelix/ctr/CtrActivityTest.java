/*
 * Drives the game activity through GameScreen: surface creation, frames, touches, key presses,
 * interstitials, lifecycle steps, destroy and video playback. Engine records each native call by
 * name with its arguments and thread, and answers calls such as nativeBackPressed with the values
 * set by Engine.answer. running() creates an 800×480 surface and draws one frame so engine init
 * has happened, then clears the record. Work sent to the game thread is awaited with an empty
 * onGameThread task or with frames before any count is read.
 */
package com.zaldelix.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.platform.core.ServiceRegistry;
import com.zaldelix.zframework.ZVideoActivity;
import com.zaldelix.zframework.ZVideoPlayer;
import com.zf.ZPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.zaldelix.zframework.ZJNIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CtrActivityTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    @After
    public void tearDown() {
        GameScreen.closeAll();
    }

    @Test
    public void startsFullScreenAndInitsTheEngineOnTheFirstFrame() {
        GameScreen screen = new GameScreen();
        // The decor view must carry the fullscreen flag, and the game view must be the first child
        // of its parent.
        assertTrue((screen.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertSame(screen.view, ((android.view.ViewGroup) screen.view.getParent()).getChildAt(0));
        screen.surface(800, 480);
        // Creating the surface alone must not init the engine; the first frame does.
        assertEquals(0, Engine.calls("nativeInit").size());
        screen.frames(1);
        ZJNIManager managers = (ZJNIManager) Engine.last("nativeInit").arg(0);
        // Every one of these managers must be present in the ZJNIManager handed to nativeInit.
        for (String key : new String[] {"systemInfo", "preferences", "loader", "saveManager", "analytics",
                "pushLocalScheduler", "httpClient", "videoPlayer", "soundPlayer", "youtubeService", "webPlayer"}) {
            assertNotNull(key, managers.get(key));
        }
        assertEquals(800, Engine.last("nativeResize").arg(0));
        assertNotNull(Engine.last("nativeInitScorer").arg(0));
    }

    private static int count(String name) {
        return Engine.calls(name).size();
    }

    private static GameScreen running() {
        GameScreen screen = new GameScreen();
        screen.surface(800, 480);
        screen.frames(1);
        Engine.reset();
        return screen;
    }

    @Test
    public void framesTickAndRenderWithTwoTicksWhenPhysicsTrails() {
        GameScreen screen = running();
        screen.frames(1);
        assertEquals(1, count("nativeTick"));
        assertEquals(1, count("nativeRender"));
        assertEquals(1, count("nativeDrawFps"));
        // With the clock moved 40 ms ahead, the next frame ticks twice but renders once: ticks go
        // from 1 to 3, renders from 1 to 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        screen.frames(1);
        assertEquals(3, count("nativeTick"));
        assertEquals(2, count("nativeRender"));
    }

    private static List<String> touches() {
        List<String> result = new ArrayList<>();
        for (Engine.Call call : Engine.calls("nativePassTouch")) {
            // Formats each touch as finger:action@x, read from arguments 2, 3 and 0; in the
            // expectations action 0 is down, 1 move, 2 up and 3 cancel.
            result.add(call.arg(2) + ":" + call.arg(3) + "@" + call.arg(0));
        }
        return result;
    }

    @Test
    public void touchesReachTheEnginePerFinger() {
        GameScreen screen = running();
        screen.touch(MotionEvent.ACTION_DOWN, new float[] {0, 10, 10});
        screen.touch(MotionEvent.ACTION_MOVE, new float[] {0, 11, 10});
        // Two moves of finger 0 before a frame reach the engine as one move at the last x, 12.
        screen.touch(MotionEvent.ACTION_MOVE, new float[] {0, 12, 10});
        screen.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {0, 12, 10}, new float[] {1, 50, 50});
        screen.frames(1);
        // Touches arrive grouped by finger in the order of the finger IDs.
        assertEquals(List.of("0:0@10.0", "0:1@12.0", "1:0@50.0"), touches());

        Engine.reset();
        screen.touch(MotionEvent.ACTION_MOVE, new float[] {0, 13, 10}, new float[] {1, 51, 50});
        screen.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {0, 13, 10}, new float[] {1, 52, 50});
        screen.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {0, 13, 10}, new float[] {5, 9, 9});
        screen.touch(MotionEvent.ACTION_CANCEL, new float[] {0, 14, 10});
        screen.frames(1);
        assertEquals(List.of("0:1@13.0", "0:3@14.0", "1:1@51.0", "1:2@52.0"), touches());

        Engine.reset();
        screen.touch(MotionEvent.ACTION_DOWN, new float[] {0, 1, 1});
        screen.touch(MotionEvent.ACTION_UP, new float[] {0, 2, 1});
        screen.controller.pause().resume();
        MotionEvent stale = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 3, 0);
        // The view consumes this down after the pause and resume cycle, yet the expected list
        // shows it never reaches the engine.
        assertTrue(screen.view.dispatchTouchEvent(stale));
        screen.frames(2);
        assertEquals(List.of("0:0@1.0", "0:2@2.0"), touches());
    }

    /** Holds the game thread until the returned latch is counted down. */
    private static CountDownLatch holdGameThread(GameScreen screen) {
        CountDownLatch release = new CountDownLatch(1);
        // Queues a task that blocks the game thread, so events sent meanwhile wait in the queue
        // behind it.
        screen.view.queueEvent(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Rethrown as an AssertionError, as the Runnable cannot throw a checked exception.
                throw new AssertionError(e);
            }
        });
        return release;
    }

    @Test
    public void backFinishesWhenTheEngineDeclinesAndAQueuedPressDropsTheNext() throws InterruptedException {
        GameScreen screen = running();
        Engine.answer("nativeBackPressed", true);
        CountDownLatch release = holdGameThread(screen);
        screen.activity.onBackPressed();
        screen.activity.onBackPressed();
        // With the game thread held, only the first back press is handled: the second back press
        // and this menu key are dropped, and the engine's true answer keeps the activity open.
        screen.controller.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        release.countDown();
        screen.onGameThread(() -> { });
        assertEquals(1, count("nativeBackPressed"));
        assertEquals(0, count("nativeMenuPressed"));
        assertFalse(screen.activity.isFinishing());

        screen.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        screen.onGameThread(() -> { });
        assertEquals(1, count("nativeMenuPressed"));
        Engine.answer("nativeBackPressed", false);
        // With the engine declining the back press, the activity finishes.
        screen.activity.onBackPressed();
        screen.onGameThread(() -> { });
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void anInterstitialPausesTheGameAndItsHideResumesItOnTheGameThread() {
        GameScreen screen = running();
        CountDownLatch release = holdGameThread(screen);
        // Show and hide are both queued behind the held game thread; after release they must give
        // one pause and one resume.
        screen.view.onInterstitialShow();
        screen.view.onInterstitialHide();
        release.countDown();
        screen.frames(1);
        assertEquals(1, count("nativePause"));
        assertEquals(1, count("nativeResume"));
    }

    @Test
    public void pauseAndResumeFollowWindowFocus() {
        GameScreen screen = running();
        screen.controller.pause();
        screen.onGameThread(() -> { });
        assertEquals(1, count("nativePause"));
        screen.controller.resume();
        screen.frames(1);
        assertEquals(1, count("nativeResume"));

        Engine.reset();
        // Losing window focus pauses the engine on its own.
        screen.controller.windowFocusChanged(false);
        screen.onGameThread(() -> { });
        assertEquals(1, count("nativePause"));
        // A pause and resume cycle while the window is unfocused must not resume the engine; only
        // regaining focus does.
        screen.controller.pause().resume();
        screen.frames(1);
        assertEquals(0, count("nativeResume"));
        screen.controller.windowFocusChanged(true);
        screen.frames(1);
        assertEquals(1, count("nativeResume"));
    }

    @Test
    public void destroyBacksUpWaitsForTheRendererAndResetsTheRegistry() {
        // Destroying a screen that never drew a frame must not call nativeDestroy.
        new GameScreen().controller.pause().stop().destroy();
        assertEquals(0, count("nativeDestroy"));
        GameScreen screen = running();
        ZPreferences.instance.setIntForKey("level", 4, false);
        screen.controller.pause().stop().destroy();
        assertEquals(1, count("nativeDestroy"));
        // Destroy must flag backup data as changed and write the preference so that a new
        // ZPreferences instance reads back 4.
        assertTrue(shadowOf(new BackupManager(screen.activity)).isDataChanged());
        assertEquals(4, new ZPreferences(screen.activity).getIntForKey("level"));
        assertNull(ServiceRegistry.getInstance().getActivity());
    }

    @Test
    public void aVideoComesBackFinishedToTheEngineAndTheGameDrawsAgain() {
        GameScreen screen = running();
        // The video player is taken from the renderer's private jniManager field.
        ZVideoPlayer player = (ZVideoPlayer) ((ZJNIManager) ReflectionHelpers.getField(screen.renderer, "jniManager"))
                .get("videoPlayer");
        screen.onGameThread(() -> player.playVideo("intro.mp4", true, false));
        screen.idle();
        assertTrue(screen.renderer.isPlayback());
        ShadowActivity.IntentForResult started = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(ZVideoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("intro.mp4", started.intent.getStringExtra("path"));
        assertTrue(started.intent.getBooleanExtra("mute", false));
        assertFalse(started.intent.getBooleanExtra("portrait", true));
        screen.frames(1);
        // While playback is active, frames must render nothing.
        assertEquals(0, count("nativeRender"));

        // The video covers the game, and its result arrives before the game resumes.
        screen.controller.pause().windowFocusChanged(false).stop().restart();
        shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        screen.controller.resume().windowFocusChanged(true);
        screen.frames(3);
        // The playback result must reach the engine on the game thread, and playback must end
        // there.
        assertTrue(Engine.last("nativePlaybackFinished").thread.startsWith("GLThread"));
        assertFalse(screen.renderer.isPlayback());
        assertEquals(1, count("nativeResume"));
        assertEquals(2, count("nativeTick"));
        assertEquals(3, count("nativeRender"));

        Engine.reset();
        // Two pause and resume cycles before any frame must still give only one nativeResume.
        screen.controller.pause().resume().pause().resume();
        screen.frames(2);
        assertEquals(1, count("nativeResume"));
        assertEquals(2, count("nativeRender"));
    }
}
