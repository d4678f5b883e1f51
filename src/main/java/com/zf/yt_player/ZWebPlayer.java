/*
 * Its constructor takes the activity and view but stores neither.
 */
package com.zf.yt_player;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * The engine's web video player handle.
 */
public class ZWebPlayer {
	public ZWebPlayer(Activity activity, GLSurfaceView view) {
	}
}
