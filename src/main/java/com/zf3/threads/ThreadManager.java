/*
 * Looks up its targets on every call rather than caching them, so it follows whatever view and
 * activity the registry holds at that moment; when one is missing it logs an error and the
 * runnable never runs.
 */
package com.zf3.threads;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.platform.core.ServiceRegistry;
import com.platform.core.ZLog;

/**
 * The game thread is the GL thread of the GLSurfaceView in ServiceRegistry; the UI thread is the
 * registered activity's. Without them the runnable is logged and dropped.
 */
public class ThreadManager {
    private static final String TAG = "ThreadManager";

    public void runOnGameThread(Runnable runnable) {
        GLSurfaceView view = ServiceRegistry.getInstance().get(GLSurfaceView.class);
        if (view == null) {
            ZLog.error(TAG, "No game thread: the runnable is dropped.");
            return;
        }
        // queueEvent runs the runnable later on the GL thread; this method returns without
        // waiting.
        view.queueEvent(runnable);
    }

    public void runOnUIThread(Runnable runnable) {
        Activity activity = ServiceRegistry.getInstance().getActivity();
        if (activity == null) {
            ZLog.error(TAG, "No UI thread: the runnable is dropped.");
            return;
        }
        activity.runOnUiThread(runnable);
    }
}
