/*
 * Keeps nothing from its constructor, and handleActivityResult ignores every result, so routing
 * results to it has no effect.
 */
package com.zf.youtube;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

/**
 * The engine's YouTube service. It starts no activity of its own, so no result is its.
 */
public class ZYoutube {
	public ZYoutube(Activity activity, GLSurfaceView view) {
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
