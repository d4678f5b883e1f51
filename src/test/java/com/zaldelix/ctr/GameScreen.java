/*
 * Builds the started game activity and hands tests its controller, view and renderer, the last two
 * read from private fields. surface and frames queue renderer callbacks onto the view's game
 * thread and block until they are done, while touch dispatches a MotionEvent on the caller's
 * thread. Each screen is kept in one static list so closeAll can destroy leftovers between tests,
 * and settle alternates main-looper idling with game-thread drains.
 */
package com.zaldelix.ctr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zaldelix.zframework.ZRenderer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game screen as the program starts it, with the host's part played: Robolectric's GL thread
 * runs queued events but never calls the Renderer, so this calls ZRenderer's Renderer callbacks on
 * that thread.
 */
public class GameScreen {
    public final ActivityController<CtrActivity> controller;
    public final CtrActivity activity;
    public final CtrView view;
    public final ZRenderer renderer;

    /**
     * Shared by every screen in the JVM; only closeAll empties it.
     */
    private static final java.util.List<GameScreen> open = new java.util.ArrayList<>();

    public GameScreen() {
        open.add(this);
        // A fresh process: the renderer's static draw switch starts cleared.
        ReflectionHelpers.setStaticField(ZRenderer.class, "DRAW_NOTHING", false);
        // setup runs create, start, post-create, resume and visible, and focus is given after, so
        // the activity is fully in front before its fields are read.
        controller = Robolectric.buildActivity(CtrActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Both lookups are by field name, so renaming those fields breaks them at run time, not at
        // compile time.
        view = ReflectionHelpers.getField(activity, "view");
        renderer = ReflectionHelpers.getField(view, "renderer");
    }

    /** Runs the task on the game thread and waits for it and for all queued before it. */
    public void onGameThread(Runnable task) {
        // If the task throws, countDown is skipped and the caller gets the 10-second
        // AssertionError instead of the task's exception.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            task.run();
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the game thread did not run the task");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The surface appears with the given size, as the GL thread reports it. */
    public void surface(int width, int height) {
        // The holder callback runs on the calling thread; the renderer's created and changed
        // callbacks then run together in one game-thread event, in that order.
        view.surfaceCreated(view.getHolder());
        onGameThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        });
    }

    /**
     * All count draws run inside one queued event, so nothing else queued runs between them; a
     * count of 0 only drains the queue.
     */
    public void frames(int count) {
        onGameThread(() -> {
            for (int i = 0; i < count; i++) {
                renderer.onDrawFrame(null);
            }
        });
    }

    /**
     * Each pointer is {id, x, y} with the id cast to int, so {0, 640, 360} is pointer 0 at x 640,
     * y 360; the action is passed through unchanged.
     */
    public void touch(int action, float[]... pointers) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    /** Destroys every screen still open, so that none of them hears a later test's events. */
    public static void closeAll() {
        // Screens the test already destroyed are skipped; the rest are closed by their controller.
        for (GameScreen screen : open) {
            if (!screen.activity.isDestroyed()) {
                screen.controller.close();
            }
        }
        open.clear();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's due work and the game thread's queue, in turns, until both are quiet. */
    public void settle() {
        // Four rounds cover main-thread work that queues game-thread work and the reverse, up to
        // four hand-offs; a longer chain is left unfinished.
        for (int i = 0; i < 4; i++) {
            idle();
            onGameThread(() -> { });
        }
    }
}
