/*
 * Drives the game activity from a cleared Engine record to destroy, printing a trace instead of
 * asserting. GameScreen supplies a 1280x720 surface, three frames, a one-pointer press and release
 * 10 px apart, and one more frame, all before the back key, so input lands on a drawn screen. The
 * controller is then paused, stopped and destroyed, and only after that are the recorded engine
 * calls printed with their arguments and threads.
 */
package com.zaldelix.ctr;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;

/**
 * The start run (see the README): starts CtrActivity under Robolectric, plays the GL thread's part
 * (surface created and changed, a few frames, a touch, the back key) and prints what the engine
 * stand-in received, then lets the activity be destroyed. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CtrStart {
    @Test
    public void start() {
        Engine.reset();
        GameScreen screen = new GameScreen();
        screen.surface(1280, 720);
        screen.frames(3);
        screen.touch(MotionEvent.ACTION_DOWN, new float[] {0, 640, 360});
        screen.touch(MotionEvent.ACTION_UP, new float[] {0, 650, 360});
        screen.frames(1);
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Blocks until the game thread has run everything queued before it, so the finishing state
        // is read after that work.
        screen.onGameThread(() -> { });
        System.out.println("Activity finishing after back: " + screen.activity.isFinishing());
        screen.controller.pause().stop().destroy();
        System.out.println("The engine stand-in received:");
        for (Engine.Call call : Engine.calls()) {
            System.out.println("  " + call.name + call.args + " on " + call.thread);
        }
    }
}
