package com.zf.youtube;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

/**
 * The engine's YouTube service. It starts no activity of its own, so no result is its.
 */
public class ZYoutube {
	protected final Activity activity;
	protected final GLSurfaceView view;

	public ZYoutube(Activity activity, GLSurfaceView view) {
		this.activity = activity;
		this.view = view;
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
