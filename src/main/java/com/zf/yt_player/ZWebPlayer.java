package com.zf.yt_player;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * The engine's web video player handle.
 */
public class ZWebPlayer {
	protected final Activity activity;
	protected final GLSurfaceView view;

	public ZWebPlayer(Activity activity, GLSurfaceView view) {
		this.activity = activity;
		this.view = view;
	}
}
