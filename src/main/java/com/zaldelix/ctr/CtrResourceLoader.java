package com.zaldelix.ctr;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.zaldelix.ctr.mappicker.MapPicker;
import com.zf.ZResourceLoader;

/**
 * The game's resource loader, beside the map picker of its screen.
 */
public class CtrResourceLoader extends ZResourceLoader {
	protected final Activity activity;
	protected final GLSurfaceView view;
	protected final MapPicker mapPicker;

	public CtrResourceLoader(Activity activity, GLSurfaceView view, MapPicker mapPicker) {
		this.activity = activity;
		this.view = view;
		this.mapPicker = mapPicker;
	}
}
